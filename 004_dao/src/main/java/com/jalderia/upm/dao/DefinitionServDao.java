/*
 * Adds to CrudDao a listing of service definitions that fills only id and name.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionServEntity;

import java.util.List;

public interface DefinitionServDao extends CrudDao<DefinitionServEntity> {
    // 获取所有实体的id和name的list
    List<DefinitionServEntity> listName();
}
