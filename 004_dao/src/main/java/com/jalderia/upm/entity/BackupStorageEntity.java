/*
 * Serializable record of a backup storage target: type, ip, dir, mountDir and mountOpts strings,
 * plus an enabled flag, name, description, creation data and a link to its SiteEntity. No member
 * checks or combines values, so the paths and options are stored exactly as set.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class BackupStorageEntity implements Serializable {
    private String id;
    /**
     * Boolean wrapper, so null is possible, and unboxing it throws NullPointerException.
     */
    private Boolean enabled;
    private String name;
    private String type;
    /**
     * ip is a plain String, and no address format is checked.
     */
    private String ip;
    /**
     * dir and mountDir are two separate path strings. Nothing relates one to the other or
     * normalizes them.
     */
    private String dir;
    private String mountDir;
    /**
     * mountOpts is kept as a single String and is not parsed into parts.
     */
    private String mountOpts;
    private String description;
    /**
     * Date is mutable and is held by reference in both directions, so a caller that changes the
     * returned Date changes this entity.
     */
    private Date createDateTime;
    private String createUserLoginName;
    /**
     * Serializing this entity also serializes the referenced SiteEntity.
     */
    private SiteEntity site;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getMountDir() {
        return mountDir;
    }

    public void setMountDir(String mountDir) {
        this.mountDir = mountDir;
    }

    public String getMountOpts() {
        return mountOpts;
    }

    public void setMountOpts(String mountOpts) {
        this.mountOpts = mountOpts;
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
}
