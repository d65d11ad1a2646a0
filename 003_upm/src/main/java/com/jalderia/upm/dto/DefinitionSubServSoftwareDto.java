/*
 * Names one software item with its id and its major and minor version, as plain get/set
 * properties.
 */
package com.jalderia.upm.dto;

public class DefinitionSubServSoftwareDto {
    private String id;
    private String name;
    /**
     * Both version parts are Strings and are neither parsed nor checked, so non-numeric text is
     * accepted.
     */
    private String majorVersion;
    private String minorVersion;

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

    public String getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }
}
