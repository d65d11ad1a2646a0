/*
 * Reads and writes backup storage records, adding site-scoped name listings and counts and an
 * enabled-flag update to the generic operations that CrudDao supplies.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.BackupStorageEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BackupStorageDao extends CrudDao<BackupStorageEntity> {
    // 根据site_id和enabled获取数据列表，只需要id和name
    List<BackupStorageEntity> listName(@Param("siteId")String siteId, @Param("enabled")Boolean enabled);

    // 根据site_id获取数据数量
    int countBySiteId(String siteId);

    // 根据site_id,name获取数据数量
    int countBySiteIdAndName(@Param("siteId")String siteId, @Param("name")String name);

    // 根据site_id,ip,dir,mount_dir获取数据数量
    int countBySiteIdAndIpAndDirAndMountDir(@Param("siteId")String siteId, @Param("ip")String ip, @Param("dir")String dir, @Param("mountDir")String mountDir);

    // 修改enabled
    int updateEnabled(BackupStorageEntity backupStorageEntity);
}
