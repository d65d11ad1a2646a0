/*
 * Manages hosts: listings by site and cluster, lookup by relate_id, name and IP counts within an
 * area, plain and input counts by area or cluster, and updates of relate_id and status.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.HostEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Each count pair, such as countByClusterId and countInputByClusterId, takes the same key but maps
 * to a separate statement, so their results can differ.
 */
public interface HostDao extends CrudDao<HostEntity> {
    // 根据site_id,cluster_id获取数据列表，只查询id,name
    List<HostEntity> listName(@Param("siteId")String siteId, @Param("clusterId")String clusterId);

    // 获取没有关联tacker数据的实体列表
    List<HostEntity> listWithoutAssociation();

    // 根据relate_id获取实体
    HostEntity getByRelateId(String relateId);

    // 根据area_id,name获取数据数量
    int countByAreaIdAndName(@Param("areaId")String areaId, @Param("name")String name);

    // 根据area_id,ip获取数据数量
    int countByAreaIdAndIp(@Param("areaId")String areaId, @Param("ip")String ip);

    // 根据area_id获取实际数据数量
    int countInputByAreaId(String areaId);

    // 根据cluster_id获取数据数量
    int countByClusterId(String clusterId);

    // 根据cluster_id获取实际数据数量
    int countInputByClusterId(String clusterId);

    // 修改relate_id
    int updateRelateId(HostEntity hostEntity);

    // 修改主机状态
    int updateStatus(HostEntity hostEntity);
}
