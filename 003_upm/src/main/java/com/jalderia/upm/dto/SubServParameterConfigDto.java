/*
 * Holds one configuration parameter as a name and value pair of strings, plus a Boolean restart
 * flag and a description, each with a plain getter and setter.
 */
package com.jalderia.upm.dto;

public class SubServParameterConfigDto {
    private String name;
    private String value;
    /**
     * Boolean wrapper, so null is a third state besides true and false. A test like if
     * (getMustRestart()) throws NullPointerException when it is unset.
     */
    private Boolean mustRestart;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getMustRestart() {
        return mustRestart;
    }

    public void setMustRestart(Boolean mustRestart) {
        this.mustRestart = mustRestart;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
