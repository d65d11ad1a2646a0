/*
 * Adds to CrudDao a listing of sub-service relation definitions for one definition service code.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionSubServRelationEntity;

import java.util.List;

public interface DefinitionSubServRelationDao extends CrudDao<DefinitionSubServRelationEntity> {
    // 根据definition_serv_code获取数据列表
    List<DefinitionSubServRelationEntity> listByDefinitionServCode(String definitionServCode);
}
