/*
 * Overloads the inherited get(id) with a second get that looks up a sub-task configuration by
 * module and action.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionSubTaskConfigEntity;

import org.apache.ibatis.annotations.Param;

public interface DefinitionSubTaskConfigDao extends CrudDao<DefinitionSubTaskConfigEntity> {
    // 根据module和action获取实体
    DefinitionSubTaskConfigEntity get(@Param("module")String module, @Param("action")String action);
}
