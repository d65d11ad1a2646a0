/*
 * Serializable record of a business subsystem: id, name, description, creation time and a link
 * back to its BusinessSystemEntity.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class BusinessSubSystemEntity implements Serializable {
    private Date createDateTime;
    /**
     * BusinessSystemEntity holds a list of these subsystems, so the two can reference each other.
     * setBusinessSystem does not add this subsystem to that list, so callers must update both
     * sides.
     */
    private BusinessSystemEntity businessSystem;
    private String name;
    private String description;
    private String id;

    public Date getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public BusinessSystemEntity getBusinessSystem() {
        return businessSystem;
    }

    public void setBusinessSystem(BusinessSystemEntity businessSystem) {
        this.businessSystem = businessSystem;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
