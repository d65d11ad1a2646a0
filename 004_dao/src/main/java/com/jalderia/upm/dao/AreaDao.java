/*
 * Declares MyBatis queries for area records on top of CrudDao's generic operations: id-and-name
 * listings per site, listings of unlinked areas, name and backup storage counts, and an
 * enabled-flag update, with @Param names binding the multi-argument calls.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.AreaEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AreaDao extends CrudDao<AreaEntity> {
    // 根据site_id和enabled获取实体列表，只查询id和name
    List<AreaEntity> listName(@Param("siteId")String siteId, @Param("enabled")Boolean enabled);

    // 获取未关联后端在线资源和tacker资源的实体列表
    List<AreaEntity> listWithoutAssociation();

    // 根据site_id和name获取数据数量
    int countBySiteIdAndName(@Param("siteId")String siteId, @Param("name")String name);

    // 根据backup_storage_id获取数据数量
    int countByBackupStorageId(@Param("backupStorageId")String backupStorageId);

    // 修改enabled
    int updateEnabled(AreaEntity areaEntity);
}
