/*
 * Holds one configuration text for a sub-service type within a service, under its own id. The
 * service is named only by the servId string, not a ServEntity reference, so the link is neither
 * checked nor followed here, and content is stored unparsed.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class SubServConfigEntity implements Serializable {
    private String content;
    private String servId;
    private String subServType;
    private String id;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getServId() {
        return servId;
    }

    public void setServId(String servId) {
        this.servId = servId;
    }

    public String getSubServType() {
        return subServType;
    }

    public void setSubServType(String subServType) {
        this.subServType = subServType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
