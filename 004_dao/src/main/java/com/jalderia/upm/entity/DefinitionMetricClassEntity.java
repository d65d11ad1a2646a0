/*
 * Carries one metric class record as a serializable bean of four strings, metricClass, name,
 * description and type, each passed in and out by a plain getter and setter.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionMetricClassEntity implements Serializable {
    private String metricClass;
    private String name;
    private String description;
    /**
     * Free text with no validation: any value, including null, is accepted and returned unchanged.
     */
    private String type;

    public String getMetricClass() {
        return metricClass;
    }

    public void setMetricClass(String metricClass) {
        this.metricClass = metricClass;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
