/*
 * Looks up dictionary entries within a type code by code or by name.
 */
package com.jalderia.upm.dao;

import com.jalderia.upm.entity.DictEntity;

import org.apache.ibatis.annotations.Param;

public interface DictDao extends CrudDao<DictEntity> {
    // 根据code获取实体
    DictEntity getByDictTypeCodeAndDictCode(@Param("dictTypeCode")String dictTypeCode, @Param("dictCode")String dictCode);

    // 根据name获取实体
    DictEntity getByDictTypeCodeAndDictName(@Param("dictTypeCode")String dictTypeCode, @Param("dictName")String dictName);

    /**
     * Takes a whole DictEntity, unlike the inherited remove(String id).
     */
    int removeDict(DictEntity dictEntity);
}
