/*
 * Gives definition records CrudDao's generic operations and adds nothing more.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionEntity;

public interface DefinitionDao extends CrudDao<DefinitionEntity> {
}
