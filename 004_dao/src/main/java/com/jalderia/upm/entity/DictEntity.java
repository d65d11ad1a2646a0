/*
 * Holds one dictionary entry as a serializable bean: a name and code, the code of its dictionary
 * type, and a sequence number.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DictEntity implements Serializable {
    private String name;
    private String dictTypeCode;
    private String code;
    /**
     * A boxed ordering value. Sorting entries by natural order throws NullPointerException if any
     * sequence is null, and equal sequences are allowed.
     */
    private Integer sequence;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDictTypeCode() {
        return dictTypeCode;
    }

    public void setDictTypeCode(String dictTypeCode) {
        this.dictTypeCode = dictTypeCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}
