/*
 * Carries one metric definition as a serializable bean: four strings for name, type, metric and
 * description, plus a nullable flag for event display.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionMetricEntity implements Serializable {
    private String name;
    private String type;
    private String metric;
    private String description;
    /**
     * A boxed Boolean, so it has three states: true, false, and null when never set.
     */
    private Boolean eventShowEnabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the boxed flag as stored. Unboxing it in a condition such as if
     * (e.isEventShowEnabled()) throws NullPointerException when it was never set.
     */
    public Boolean isEventShowEnabled() {
        return eventShowEnabled;
    }

    public void setEventShowEnabled(Boolean eventShowEnabled) {
        this.eventShowEnabled = eventShowEnabled;
    }
}
