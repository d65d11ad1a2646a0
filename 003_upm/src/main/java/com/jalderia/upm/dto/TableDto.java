/*
 * Pairs a name with a Long size. A null size means no value, and unboxing it throws
 * NullPointerException.
 */
package com.jalderia.upm.dto;

public class TableDto {
    private String name;
    private Long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
