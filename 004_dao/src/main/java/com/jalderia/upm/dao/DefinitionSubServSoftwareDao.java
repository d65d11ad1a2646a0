/*
 * Adds a per-sub-service listing whose entities carry the specified main and minor version ids.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DefinitionSubServSoftwareEntity;

import java.util.List;

public interface DefinitionSubServSoftwareDao extends CrudDao<DefinitionSubServSoftwareEntity> {
    // 获取specified_mainversion_id, specified_minorversion_id字段
    List<DefinitionSubServSoftwareEntity> listMainAndMinorVersion(String definitionSubServId);
}
