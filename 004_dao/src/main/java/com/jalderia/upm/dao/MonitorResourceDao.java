/*
 * Fetches monitor resource snapshots by a Long timestamp and a site id, offering both a
 * single-entity lookup and a list lookup on that same key pair.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.MonitorResourceEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MonitorResourceDao extends CrudDao<MonitorResourceEntity> {
    // 根据timestamp,site_id获取实体
    MonitorResourceEntity getByTimestampAndSiteId(@Param("timestamp") Long timestamp, @Param("siteId")String siteId);

    // 根据timestamp,site_id获取数据列表
    List<MonitorResourceEntity> listByTimestampAndSiteId(@Param("timestamp") Long timestamp, @Param("siteId")String siteId);
}
