/*
 * Serves business system records by owner, adding per-owner name listings, unlinked listings, and
 * counts and lookups on the name and owner pair to the generic CRUD set.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.BusinessSystemEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BusinessSystemDao extends CrudDao<BusinessSystemEntity> {
    // 根据owner获取实体列表，只查询id和name
    List<BusinessSystemEntity> listNameByOwner(String owner);

    // 获取未关联订单的实体列表
    List<BusinessSystemEntity> listWithoutAssociation();

    // 根据name和owner获取数据数量
    int countByNameAndOwner(@Param("name")String name, @Param("owner")String owner);

    // 根据name和owner获取实体
    BusinessSystemEntity getByNameAndOwner(@Param("name")String name, @Param("owner")String owner);
}
