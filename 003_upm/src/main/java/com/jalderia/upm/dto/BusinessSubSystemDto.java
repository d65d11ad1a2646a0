/*
 * Holds one subsystem with its id, name, description and creation time, plus a link back to its
 * parent business system.
 */
package com.jalderia.upm.dto;

public class BusinessSubSystemDto {
    /**
     * Setting this does not add the subsystem to the parent's businessSubSystems list; both sides
     * of the link must be set separately.
     */
    private BusinessSystemDto businessSystem;
    private String id;
    private String name;
    private String description;
    private String createDateTime;

    public BusinessSystemDto getBusinessSystem() {
        return businessSystem;
    }

    public void setBusinessSystem(BusinessSystemDto businessSystem) {
        this.businessSystem = businessSystem;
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

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
