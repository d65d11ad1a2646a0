/*
 * Gives operation log records CrudDao's generic operations and adds nothing more.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.OperateLogEntity;

public interface OperateLogDao extends CrudDao<OperateLogEntity> {
}
