/*
 * Holds a service's fields as a mutable bean: several status strings, a list of SubServDto
 * children, site, area, owner and business-system names, task details and flags. Each field has
 * one getter and one setter that store and return values unchanged. Nothing runs on construction,
 * so every field starts as null. Unlike OrderDto, it keeps only the names of the business system
 * and subsystem, without their ids.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class ServDto {
    /**
     * status, availableStatus, replicationStatus and taskStatus are separate strings, so setting
     * one leaves the others untouched.
     */
    private String status;
    private String availableStatus;
    private String replicationStatus;
    /**
     * Stored by reference, so the caller's list and this getter's result are the same object.
     */
    private List<SubServDto> subServs;
    private String siteName;
    private String owner;
    private String businessSystemName;
    private String businessSubSystemName;
    private String servName;
    private String type;
    /**
     * This flag and createSuccessFlg are boxed, so they may be null. Reading an unset one into a
     * primitive boolean throws NullPointerException.
     */
    private Boolean sharding;
    /**
     * A plain String, with no date parsing or format check.
     */
    private String createDateTime;
    private String taskStatus;
    private String id;
    private String siteId;
    private String areaName;
    /**
     * ownerName and ownerCompany sit beside owner with no link enforced between them, so any of
     * the three may be null while the others are set.
     */
    private String ownerName;
    private String ownerCompany;
    /**
     * Nothing in this class sets it from taskStatus or any other field.
     */
    private Boolean createSuccessFlg;
    private String taskId;
    /**
     * Not derived from taskStatus here, so whoever fills this object must keep the two in step.
     */
    private String taskStatusText;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(String availableStatus) {
        this.availableStatus = availableStatus;
    }

    public String getReplicationStatus() {
        return replicationStatus;
    }

    public void setReplicationStatus(String replicationStatus) {
        this.replicationStatus = replicationStatus;
    }

    public List<SubServDto> getSubServs() {
        return subServs;
    }

    public void setSubServs(List<SubServDto> subServs) {
        this.subServs = subServs;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getBusinessSystemName() {
        return businessSystemName;
    }

    public void setBusinessSystemName(String businessSystemName) {
        this.businessSystemName = businessSystemName;
    }

    public String getBusinessSubSystemName() {
        return businessSubSystemName;
    }

    public void setBusinessSubSystemName(String businessSubSystemName) {
        this.businessSubSystemName = businessSubSystemName;
    }

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getSharding() {
        return sharding;
    }

    public void setSharding(Boolean sharding) {
        this.sharding = sharding;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerCompany() {
        return ownerCompany;
    }

    public void setOwnerCompany(String ownerCompany) {
        this.ownerCompany = ownerCompany;
    }

    public Boolean getCreateSuccessFlg() {
        return createSuccessFlg;
    }

    public void setCreateSuccessFlg(Boolean createSuccessFlg) {
        this.createSuccessFlg = createSuccessFlg;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStatusText() {
        return taskStatusText;
    }

    public void setTaskStatusText(String taskStatusText) {
        this.taskStatusText = taskStatusText;
    }
}
