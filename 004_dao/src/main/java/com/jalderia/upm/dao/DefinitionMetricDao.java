/*
 * Gives metric definitions CrudDao's generic operations and adds nothing more.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionMetricEntity;

public interface DefinitionMetricDao extends CrudDao<DefinitionMetricEntity> {
}
