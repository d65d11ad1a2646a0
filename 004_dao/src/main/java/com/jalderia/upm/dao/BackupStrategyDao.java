/*
 * Extends CrudDao for backup strategies with an enabled-only listing, a per-service listing and
 * removal, and an enabled-flag update.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.BackupStrategyEntity;

import java.util.List;

public interface BackupStrategyDao extends CrudDao<BackupStrategyEntity> {
    // 获取所有enabled是true的实体列表
    List<BackupStrategyEntity> listEnabled();

    // 根据serv_id获取实体列表，只查询id,name和enabled
    List<BackupStrategyEntity> listByServId(String servId);

    // 修改enabled
    int updateEnabled(BackupStrategyEntity backupStrategyEntity);

    // 根据serv_id删除关系表数据
    int removeByServId(String servId);
}
