/*
 * Serializable record of an area: id, enabled flag, name, description, creation time and creator
 * login, plus links to a SiteEntity and a BackupStorageEntity. Because it implements Serializable,
 * Java serialization also writes the linked site and backup storage objects. Those types must
 * therefore be serializable too for serialization to succeed.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class AreaEntity implements Serializable {
    private String id;
    private Boolean enabled;
    private String name;
    private String description;
    /**
     * The getter returns the stored Date itself and the setter keeps the given one. Mutating that
     * Date later changes this entity's creation time.
     */
    private Date createDateTime;
    private String createUserLoginName;
    /**
     * site and backupStorage are object references. BackupStorageEntity holds its own site, and
     * nothing here requires it to be the same SiteEntity as this one.
     */
    private SiteEntity site;
    private BackupStorageEntity backupStorage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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

    public SiteEntity getSite() {
        return site;
    }

    public void setSite(SiteEntity site) {
        this.site = site;
    }

    public BackupStorageEntity getBackupStorage() {
        return backupStorage;
    }

    public void setBackupStorage(BackupStorageEntity backupStorage) {
        this.backupStorage = backupStorage;
    }
}
