/*
 * Serializable record of a business system with an owner, name, description, creation time and its
 * list of BusinessSubSystemEntity objects.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class BusinessSystemEntity implements Serializable {
    private Date createDateTime;
    /**
     * owner is a free String, not a link to a user object.
     */
    private String owner;
    private String name;
    private String description;
    private String id;
    /**
     * The list is stored and returned by reference. setBusinessSubSystems does not set each
     * subsystem's businessSystem back-link. Java serialization handles the resulting cycle between
     * system and subsystems because it writes each object once.
     */
    private List<BusinessSubSystemEntity> businessSubSystems;

    public Date getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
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

    public List<BusinessSubSystemEntity> getBusinessSubSystems() {
        return businessSubSystems;
    }

    public void setBusinessSubSystems(List<BusinessSubSystemEntity> businessSubSystems) {
        this.businessSubSystems = businessSubSystems;
    }
}
