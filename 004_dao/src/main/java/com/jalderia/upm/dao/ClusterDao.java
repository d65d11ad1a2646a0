/*
 * Covers clusters within areas: besides CrudDao's operations it lists and counts clusters by area,
 * stores and drops cluster-to-network relation rows, and updates the relate_id and enabled
 * columns.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.ClusterEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * saveRelativeNetworking takes a whole ClusterEntity, but removeRelativeNetworking takes only a
 * networking id, so a relation is written from cluster data and removed by network.
 */
public interface ClusterDao extends CrudDao<ClusterEntity> {
    // 根据area_id和enabled获取数据列表，只查询id和name
    List<ClusterEntity> listName(@Param("areaId")String areaId, @Param("enabled")Boolean enabled);

    // 根据area_id,mixed和enabled获取数据列表
    List<ClusterEntity> listByAreaIdAndMixedAndEnabled(@Param("areaId")String areaId, @Param("mixed")Boolean mixed, @Param("enabled")Boolean enabled);

    // 获取未关联网络的集群列表和tacker集群列表
    List<ClusterEntity> listWithoutAssociation();

    // 根据area_id获取数据数量
    int countByAreaId(String areaId);

    // 根据area_id和name获取数据数量
    int countByAreaIdAndName(@Param("areaId")String areaId, @Param("name")String name);

    // 保存集群和网络的关系记录
    int saveRelativeNetworking(ClusterEntity clusterEntity);

    // 修改relate_id
    int updateRelateId(ClusterEntity clusterEntity);

    // 修改enabled
    int updateEnabled(ClusterEntity clusterEntity);

    // 移除关系记录
    int removeRelativeNetworking(String networkingId);
}
