/*
 * Describes a software image held at a site: the software definition it belongs to, patch and
 * build numbers, an enabled flag, description, creation data, a relateId and the tasks run against
 * it. SubOrderEntity picks an image by holding a reference to one of these objects.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SubServSoftwareImageEntity implements Serializable {
    private String relateId;
    /**
     * Read through isEnabled() yet typed Boolean, so callers get null when unset, and unboxing
     * that null throws NullPointerException.
     */
    private Boolean enabled;
    private String id;
    private DefinitionSubServSoftwareEntity definitionSubServSoftware;
    /**
     * Patch and build numbers are separate nullable Integers; no comparison between images is
     * defined here, so a caller ordering them must decide which number counts first.
     */
    private Integer patchVersion;
    private Integer buildVersion;
    private SiteEntity site;
    private String description;
    private Date createDateTime;
    private String createUserLoginName;
    /**
     * Stored and returned without copying; serializing an image also serializes each task and,
     * through each task, its subtasks.
     */
    private List<TaskEntity> tasks;

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DefinitionSubServSoftwareEntity getDefinitionSubServSoftware() {
        return definitionSubServSoftware;
    }

    public void setDefinitionSubServSoftware(DefinitionSubServSoftwareEntity definitionSubServSoftware) {
        this.definitionSubServSoftware = definitionSubServSoftware;
    }

    public Integer getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(Integer patchVersion) {
        this.patchVersion = patchVersion;
    }

    public Integer getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(Integer buildVersion) {
        this.buildVersion = buildVersion;
    }

    public SiteEntity getSite() {
        return site;
    }

    public void setSite(SiteEntity site) {
        this.site = site;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getCreateUserLoginName() {
        return createUserLoginName;
    }

    public void setCreateUserLoginName(String createUserLoginName) {
        this.createUserLoginName = createUserLoginName;
    }

    public List<TaskEntity> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskEntity> tasks) {
        this.tasks = tasks;
    }
}
