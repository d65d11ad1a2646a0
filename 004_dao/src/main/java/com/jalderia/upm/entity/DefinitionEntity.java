/*
 * Carries a definition record as a serializable bean of four strings: an id, a dict type code, a
 * dict code and a code, each stored exactly as given.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionEntity implements Serializable {
    /**
     * All four fields start null, and no setter rejects null or empty values, so callers must
     * check before use.
     */
    private String id;
    private String dictTypeCode;
    private String dictCode;
    private String code;

    public String getDictTypeCode() {
        return dictTypeCode;
    }

    public void setDictTypeCode(String dictTypeCode) {
        this.dictTypeCode = dictTypeCode;
    }

    public String getDictCode() {
        return dictCode;
    }

    public void setDictCode(String dictCode) {
        this.dictCode = dictCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
