/*
 * Queries sub-service definitions: listName returns plain strings rather than entities, two
 * listings filter by service code or sub-service name, and one lookup returns a single name_des
 * string.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionSubServEntity;

import java.util.List;

public interface DefinitionSubServDao extends CrudDao<DefinitionSubServEntity> {
    // 获取所有实体name列表
    List<String> listName();

    // 根据definition_serv_code获取数据列表
    List<DefinitionSubServEntity> listByDefinitionServCode(String definitionServCode);

    // 根据definition_sub_serv_name获取数据列表
    List<DefinitionSubServEntity> listByDefinitionSubServName(String definitionSubServName);

    // 根据definition_sub_serv_name获取name_des
    String getNameDesByDefinitionSubServName(String definitionSubServName);
}
