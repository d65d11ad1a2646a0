/*
 * Pairs a metric type code with its display typeName in a serializable bean; both strings are
 * stored and returned unchanged.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionMetricTypeEntity implements Serializable {
    private String type;
    private String typeName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
