/*
 * Holds one combo record as a mutable serializable bean: an id, a name, a description, a
 * dfServCode string and a list of SubComboEntity children. Each field is read and replaced only
 * through its getter and setter pair, with no checks.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.List;

public class ComboEntity implements Serializable {
    private String id;
    private String name;
    private String description;
    /**
     * The list is stored and returned as the same reference, so edits made through getSubCombos
     * change this entity. It stays null until set.
     */
    private List<SubComboEntity> subCombos;
    private String dfServCode;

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

    public List<SubComboEntity> getSubCombos() {
        return subCombos;
    }

    public void setSubCombos(List<SubComboEntity> subCombos) {
        this.subCombos = subCombos;
    }

    public String getDfServCode() {
        return dfServCode;
    }

    public void setDfServCode(String dfServCode) {
        this.dfServCode = dfServCode;
    }
}
