/*
 * Describes one backup storage as a flat bean: its identity, type and enabled state each with a
 * text form, the owning site's id and name, a network address with directory and mount settings,
 * space figures, and who created it and when. Every property has one setter that stores the value
 * and one getter that returns it, with no validation, defaults or derived values, so a fresh
 * instance has every field null.
 */
package com.jalderia.upm.dto;

public class BackupStorageDto {
    private String createDateTime;
    private String createLoginUserName;
    /**
     * totalSpace and freeSpace are Long and set separately; nothing here keeps freeSpace at or
     * below totalSpace or computes used space, so a caller working out usage must handle null and
     * check the two itself.
     */
    private Long totalSpace;
    private Long freeSpace;
    private String siteId;
    private String siteName;
    private String id;
    private String name;
    private String type;
    /**
     * typeText, like enabledText, is a separate String filled beside its coded value, so updating
     * type alone leaves the old text in place.
     */
    private String typeText;
    private Boolean enabled;
    private String enabledText;
    private String ip;
    private String dir;
    private String mountDir;
    /**
     * mountOpts is held as one String rather than a list, so any splitting of options is up to its
     * reader.
     */
    private String mountOpts;
    private String description;

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
    }

    public Long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(Long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeText() {
        return typeText;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getEnabledText() {
        return enabledText;
    }

    public void setEnabledText(String enabledText) {
        this.enabledText = enabledText;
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
}
