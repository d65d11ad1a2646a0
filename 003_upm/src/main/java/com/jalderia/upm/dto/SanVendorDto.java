/*
 * Holds a vendor's id, code, name and version strings as a mutable bean. SanDto refers to one of
 * these through its vendor field.
 */
package com.jalderia.upm.dto;

public class SanVendorDto {
    private String id;
    private String code;
    private String name;
    /**
     * Stored as a free-form String, and no version format is parsed here.
     */
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
