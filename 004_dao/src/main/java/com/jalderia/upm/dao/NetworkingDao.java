/*
 * Handles networks within a site: lists their IP ranges and unused names, counts them by site or
 * by site and name, and updates the enabled flag.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.NetworkingEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NetworkingDao extends CrudDao<NetworkingEntity> {
    // 根据site_id获取实体列表，只查询id,start_ip,end_ip
    List<NetworkingEntity> listStartAndEndIpBySiteId(String siteId);

    // 根据site_id，enabled获取数据列表，查询id,name
    List<NetworkingEntity> listUnusedName(@Param("siteId")String siteId, @Param("enabled")Boolean enabled);

    // 根据site_id获取数据数量
    int countBySiteId(String siteId);

    // 根据site_id,name获取数据数量
    int countBySiteIdAndName(@Param("siteId")String siteId, @Param("name")String name);

    // 修改enabled
    int updateEnabled(NetworkingEntity networkingEntity);
}
