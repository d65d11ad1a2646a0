/*
 * Holds one named entry with an id, description and a list of SubComboDto children, as plain
 * mutable properties.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class ComboDto {
    /**
     * The children list is stored and returned by reference and is null until set.
     */
    private List<SubComboDto> subCombos;
    private String id;
    private String name;
    private String description;

    public List<SubComboDto> getSubCombos() {
        return subCombos;
    }

    public void setSubCombos(List<SubComboDto> subCombos) {
        this.subCombos = subCombos;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
