/*
 * Mutable record of a software image with site, task and creator details attached, all exposed as
 * plain getter and setter pairs with no logic between them. The version is split into four
 * separate Integer parts, and no combined version string is built here. The task status and the
 * enabled flag each come with a separate text field that is set on its own.
 */
package com.jalderia.upm.dto;

public class SubServSoftwareImageDto {
    /**
     * taskStatus and taskStatusText are not linked, so updating one leaves the other unchanged.
     */
    private String taskStatus;
    /**
     * siteId and siteName are stored side by side, with nothing tying the name to the id.
     */
    private String siteId;
    private String siteName;
    private String id;
    private String name;
    /**
     * majorVersion, minorVersion, patchVersion and buildVersion are independent and each may be
     * null. For example, parts 5, 7, 22 and null must be joined by the caller, and unboxing the
     * null build part throws NullPointerException.
     */
    private Integer majorVersion;
    private Integer minorVersion;
    private Integer patchVersion;
    private Integer buildVersion;
    private String description;
    private String taskId;
    private String taskStatusText;
    private String createLoginUserName;
    /**
     * enabled and enabledText are independent. setEnabled(false) does not change enabledText, and
     * enabled may also be null.
     */
    private Boolean enabled;
    private String enabledText;
    /**
     * Kept as a String, so its date format is whatever the code that fills it chooses. No parsing
     * or checking happens here.
     */
    private String createDateTime;

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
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

    public Integer getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(Integer majorVersion) {
        this.majorVersion = majorVersion;
    }

    public Integer getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(Integer minorVersion) {
        this.minorVersion = minorVersion;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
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

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
