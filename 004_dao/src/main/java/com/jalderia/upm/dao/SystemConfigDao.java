/*
 * Returns the single system configuration entity; unlike most DAOs here it does not extend
 * CrudDao.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.SystemConfigEntity;

public interface SystemConfigDao {
    // 获取系统配置
    SystemConfigEntity getSysConfig();
}
