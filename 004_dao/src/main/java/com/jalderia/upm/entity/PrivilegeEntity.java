/*
 * Carries a privilege's code, description and enabled flag as a serializable bean with plain
 * accessors. Equality comes from Object, so two instances with the same code are not equal and can
 * both sit in a HashSet.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class PrivilegeEntity implements Serializable {
    private String code;
    private String description;
    private Boolean enabled;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
