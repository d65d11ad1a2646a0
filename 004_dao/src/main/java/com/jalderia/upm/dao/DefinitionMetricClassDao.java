/*
 * Gives metric class definitions CrudDao's generic operations and adds nothing more.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionMetricClassEntity;

public interface DefinitionMetricClassDao extends CrudDao<DefinitionMetricClassEntity> {
}
