/*
 * Reads sub-service architecture definitions; both extra listings take the same @Param-named pair,
 * a service code and a sub-service name, and return entities rather than bare values.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionSubServArchEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DefinitionSubServArchDao extends CrudDao<DefinitionSubServArchEntity> {
    // 获取arch_name列表
    List<DefinitionSubServArchEntity> listArchName(@Param("definitionServCode")String definitionServCode, @Param("definitionSubServName")String definitionSubServName);

    // 获取unit_num列表
    List<DefinitionSubServArchEntity> listUnitNum(@Param("definitionServCode")String definitionServCode, @Param("definitionSubServName")String definitionSubServName);
}
