/*
 * Ties a software version, split into major and minor integers, to a sub service named by
 * definitionSubServName, plus its own id, in a serializable bean.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionSubServSoftwareEntity implements Serializable {
    private String id;
    private String definitionSubServName;
    /**
     * Major and minor are separate boxed Integers, so version 5.7 is stored as 5 and 7. Either may
     * be null, and ordering versions means comparing major first, then minor.
     */
    private Integer majorVersion;
    private Integer minorVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefinitionSubServName() {
        return definitionSubServName;
    }

    public void setDefinitionSubServName(String definitionSubServName) {
        this.definitionSubServName = definitionSubServName;
    }

    public Integer getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(Integer majorVersion) {
        this.majorVersion = majorVersion;
    }

    public Integer getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(Integer minorVersion) {
        this.minorVersion = minorVersion;
    }
}
