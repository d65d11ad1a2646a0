/*
 * Handles business subsystems, each placed under a parent business system, by adding name listings
 * per parent, unlinked listings, and lookups and counts keyed on name and parent to CrudDao's
 * operations.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.BusinessSubSystemEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BusinessSubSystemDao extends CrudDao<BusinessSubSystemEntity> {
    // 根据business_system_id获取实体列表，只查询id和name
    List<BusinessSubSystemEntity> listNameByBusinessSystemId(String businessSystemId);

    // 获取未关联订单的实体列表
    List<BusinessSubSystemEntity> listWithoutAssociation();

    // 根据name和business_system_id获取实体
    BusinessSubSystemEntity getByNameAndBusinessSystemId(@Param("name")String name, @Param("businessSystemId")String businessSystemId);

    // 根据name和business_system_id获取数据数量
    int countByNameAndBusinessSystemId(@Param("name")String name, @Param("businessSystemId")String businessSystemId);

    // 根据business_system_id获取数据数量
    int countByBusinessSystemId(String businessSystemId);
}
