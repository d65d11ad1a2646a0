/*
 * One dictionary entry: a code, its display name and a sequence number, held as plain mutable
 * properties.
 */
package com.jalderia.upm.dto;

public class DictDto {
    private String code;
    private String name;
    /**
     * Integer, so an entry may have no sequence at all (null).
     */
    private Integer sequence;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}
