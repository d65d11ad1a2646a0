/*
 * Adds one unit scale listing keyed on a service code and a sub-service name, both bound by @Param
 * so the mapped statement sees each by name.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionSubServUnitScaleEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DefinitionSubServUnitScaleDao extends CrudDao<DefinitionSubServUnitScaleEntity> {
    // 根据definition_serv_code,definition_sub_serv_name获取数据列表
    List<DefinitionSubServUnitScaleEntity> listScaleName(@Param("definitionServCode")String definitionServCode, @Param("definitionSubServName")String definitionSubServName);
}
