/*
 * Lists units by site or sub-service, looks one up by relate_id or relate name, and updates
 * relate_id together with name.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.UnitEntity;

import java.util.List;

public interface UnitDao extends CrudDao<UnitEntity> {
    // 根据site_id查询实体列表
    List<UnitEntity> listBySiteId(String siteId);

    // 根据子服务ID查询主机
    List<UnitEntity> listBySubServId(String subServId);

    // 根据relate_id获取实体
    UnitEntity getByRelateId(String relateId);

    // 根据name获取实体
    UnitEntity getByRelateName(String relateName);

    // 根据id修改relate_id和name
    int updateRelateIdAndName(UnitEntity unitEntity);
}
