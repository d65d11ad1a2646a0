/*
 * Describes one network range for transfer: its address bounds, VLAN id, prefix and gateway, how
 * many addresses it has and how many are in use, whether it is enabled, and the site, cluster and
 * area it belongs to. All fields are plain properties with no defaults, so each starts null, and
 * every address value is a String that this class neither parses nor checks.
 */
package com.jalderia.upm.dto;

public class NetworkingDto {
    /**
     * ipCount is stored, not computed from startIp and endIp, so the two can disagree; likewise
     * ipUsedCount is not capped by ipCount.
     */
    private Integer ipCount;
    private Integer ipUsedCount;
    private String id;
    private String name;
    private String siteId;
    private String siteName;
    /**
     * startIp and endIp are kept as text; the class does not check that start comes before end or
     * that gateway falls inside the range.
     */
    private String startIp;
    private String endIp;
    /**
     * vlanId is text as well, with no numeric range check.
     */
    private String vlanId;
    /**
     * prefix is a String, not a number, so a value like 24 arrives as text and no range is
     * enforced.
     */
    private String prefix;
    private String gateway;
    private Boolean enabled;
    /**
     * enabledText is held apart from enabled and is not updated when enabled changes.
     */
    private String enabledText;
    /**
     * Owning cluster, area and site each come as an id and a name, set one by one, so a network
     * can carry a clusterId with no clusterName.
     */
    private String clusterId;
    private String clusterName;
    private String areaId;
    private String areaName;
    private String description;
    private String createLoginUserName;
    private String createDateTime;

    public Integer getIpCount() {
        return ipCount;
    }

    public void setIpCount(Integer ipCount) {
        this.ipCount = ipCount;
    }

    public Integer getIpUsedCount() {
        return ipUsedCount;
    }

    public void setIpUsedCount(Integer ipUsedCount) {
        this.ipUsedCount = ipUsedCount;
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

    public String getStartIp() {
        return startIp;
    }

    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    public String getEndIp() {
        return endIp;
    }

    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }

    public String getVlanId() {
        return vlanId;
    }

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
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

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
