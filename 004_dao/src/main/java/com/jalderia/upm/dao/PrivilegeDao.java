/*
 * Gives privilege records CrudDao's generic operations and adds nothing more.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.PrivilegeEntity;

public interface PrivilegeDao extends CrudDao<PrivilegeEntity> {
}
