/*
 * Holds a SAN vendor's id, name, version and code as a serializable bean. Version is free text, so
 * comparing versions as stored means comparing strings, where "10" sorts before "9".
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class SanVendorEntity implements Serializable {
    private String id;
    private String name;
    private String version;
    private String code;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
