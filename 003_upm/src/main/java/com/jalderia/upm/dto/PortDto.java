/*
 * Holds one port record as a mutable bean: a numeric portValue tied to a site, enabled and used
 * flags, and creation details. Each value is read and written through a plain getter and setter
 * with no checks.
 */
package com.jalderia.upm.dto;

public class PortDto {
    /**
     * Not computed from enabled, so a caller that changes one must update the other itself.
     */
    private String enabledText;
    private String siteId;
    private String siteName;
    private String id;
    /**
     * Boxed Integer, so null means unset. No range check is made, so any int is accepted,
     * including zero and negative values.
     */
    private Integer portValue;
    private Boolean enabled;
    private String servName;
    private String createLoginUserName;
    /**
     * Boxed like enabled, so it is null until set rather than false.
     */
    private Boolean used;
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

    public Integer getPortValue() {
        return portValue;
    }

    public void setPortValue(Integer portValue) {
        this.portValue = portValue;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
    }

    public Boolean getUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
