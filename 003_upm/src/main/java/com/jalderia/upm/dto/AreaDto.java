/*
 * Carries one record's id, name, description and enabled flag, together with the id and name of a
 * site and of a backup storage, the creating user's login name and a creation time, all as
 * independent bean properties with no checks. Setters store exactly what they are given and
 * getters return it, so any agreement between paired fields is left to whoever fills the object.
 */
package com.jalderia.upm.dto;

public class AreaDto {
    /**
     * enabledText is stored apart from enabled; setting one never updates the other, so both must
     * be set together for them to agree.
     */
    private String enabledText;
    private String siteId;
    private String siteName;
    private String id;
    private String name;
    private String description;
    private Boolean enabled;
    private String createLoginUserName;
    private String backupStorageId;
    private String backupStorageName;
    /**
     * The creation time is a String, so whatever format the filler chose is passed through
     * unchanged, with no parsing here.
     */
    private String createDateTime;

    public String getEnabledText() {
        return enabledText;
    }

    public void setEnabledText(String enabledText) {
        this.enabledText = enabledText;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
    }

    public String getBackupStorageId() {
        return backupStorageId;
    }

    public void setBackupStorageId(String backupStorageId) {
        this.backupStorageId = backupStorageId;
    }

    public String getBackupStorageName() {
        return backupStorageName;
    }

    public void setBackupStorageName(String backupStorageName) {
        this.backupStorageName = backupStorageName;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
