/*
 * Holds one business system with its owner, description, creation time and the list of its
 * subsystems, as plain get/set properties with no logic.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class BusinessSystemDto {
    /**
     * The getter hands back the stored list itself, not a copy, so changes made through it show in
     * this object; it is null until set, and nothing fills each subsystem's businessSystem
     * back-link.
     */
    private List<BusinessSubSystemDto> businessSubSystems;
    private String id;
    private String name;
    private String description;
    private String owner;
    private String createDateTime;

    public List<BusinessSubSystemDto> getBusinessSubSystems() {
        return businessSubSystems;
    }

    public void setBusinessSubSystems(List<BusinessSubSystemDto> businessSubSystems) {
        this.businessSubSystems = businessSubSystems;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
