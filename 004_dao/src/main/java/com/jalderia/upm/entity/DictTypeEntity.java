/*
 * Groups DictEntity entries under one dictionary type code and name in a serializable bean.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.List;

public class DictTypeEntity implements Serializable {
    private String code;
    /**
     * Returned as the same list object. Nothing checks that each entry's dictTypeCode equals this
     * type's code.
     */
    private List<DictEntity> dicts;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<DictEntity> getDicts() {
        return dicts;
    }

    public void setDicts(List<DictEntity> dicts) {
        this.dicts = dicts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
