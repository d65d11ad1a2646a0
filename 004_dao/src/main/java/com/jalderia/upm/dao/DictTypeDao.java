package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DictTypeEntity;

/**
 * Dictionary types use only the inherited CrudDao operations.
 */
public interface DictTypeDao extends CrudDao<DictTypeEntity> {
}
