/*
 * Holds one site's fields: two pairs of status code and text, an id and name, a region code and
 * text, an IP string with a port, and creation details. All fields are set and read through plain
 * getters and setters. None of the text fields is derived from its code, so whoever fills the
 * object must set each pair together.
 */
package com.jalderia.upm.dto;

public class SiteDto {
    private String mgmStatusCode;
    private String mgmStatusText;
    private String hsStatusCode;
    private String hsStatusText;
    private String id;
    private String name;
    private String regionCode;
    private String regionText;
    /**
     * A single String rather than a list. Any separator between several addresses is not parsed or
     * checked here.
     */
    private String consulIps;
    /**
     * Boxed Integer, null until set. No port range is enforced, so values outside 0 to 65535 are
     * stored unchanged.
     */
    private Integer consulPort;
    private String createLoginUserName;
    /**
     * Like the other date fields in these classes, this is a plain String with no format enforced.
     */
    private String createDateTime;

    public String getMgmStatusCode() {
        return mgmStatusCode;
    }

    public void setMgmStatusCode(String mgmStatusCode) {
        this.mgmStatusCode = mgmStatusCode;
    }

    public String getMgmStatusText() {
        return mgmStatusText;
    }

    public void setMgmStatusText(String mgmStatusText) {
        this.mgmStatusText = mgmStatusText;
    }

    public String getHsStatusCode() {
        return hsStatusCode;
    }

    public void setHsStatusCode(String hsStatusCode) {
        this.hsStatusCode = hsStatusCode;
    }

    public String getHsStatusText() {
        return hsStatusText;
    }

    public void setHsStatusText(String hsStatusText) {
        this.hsStatusText = hsStatusText;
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

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getRegionText() {
        return regionText;
    }

    public void setRegionText(String regionText) {
        this.regionText = regionText;
    }

    public String getConsulIps() {
        return consulIps;
    }

    public void setConsulIps(String consulIps) {
        this.consulIps = consulIps;
    }

    public Integer getConsulPort() {
        return consulPort;
    }

    public void setConsulPort(Integer consulPort) {
        this.consulPort = consulPort;
    }

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
