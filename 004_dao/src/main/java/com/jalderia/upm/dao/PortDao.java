/*
 * Manages ports within a site: lists ports by site and value array or unused ports, batch-inserts
 * entities, counts by site or by port range, and toggles the enabled and is_used flags.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.PortEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * countPort includes both ends, so startPort 8000 and endPort 8009 cover ten port values.
 */
public interface PortDao extends CrudDao<PortEntity> {
    // 根据site_id和port_values获取实体列表
    List<PortEntity> listBySiteIdAndPortValues(@Param("siteId")String siteId, @Param("portValues")int[] portValues);

    // 根据site获取未使用的数据列表
    List<PortEntity> listUnused(String siteId);

    // 批量插入数据
    int batchInsert(List<PortEntity> portEntities);

    // 根据site_id获取数据数量
    int countBySiteId(String siteId);

    // 根据site_id,startPort,endPort获取实际数据数量 startPort小于等于port的值小于等于endPort
    int countPort(@Param("siteId")String siteId, @Param("startPort")int startPort, @Param("endPort")int endPort);

    // 修改enabled
    int updateEnabled(PortEntity portEntity);

    // 修改is_used为true
    int updatePortToUsed(PortEntity portEntity);

    // 修改is_used为false
    int updatePortToUnused(PortEntity portEntity);
}
