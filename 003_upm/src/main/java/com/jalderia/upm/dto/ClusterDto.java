/*
 * Describes one cluster for transfer: its identity, site and area, capacity limits, enabled state,
 * the networks attached to it and a list of name maps for definition sub-services. Every member is
 * a plain field with a getter and setter; nothing is computed, validated or kept in step across
 * fields, and all fields start null.
 */
package com.jalderia.upm.dto;

import java.util.List;
import java.util.Map;

public class ClusterDto {
    /**
     * The list reference is stored and returned as is, so callers share one list with this object.
     */
    private List<NetworkingDto> networkings;
    /**
     * Both limits are Integer rather than int, so null means no value was given; the class puts no
     * range on them.
     */
    private Integer maxHostCount;
    private Integer maxUsage;
    private String haNetworkTag;
    /**
     * Each entry is a String-to-String map; the class fixes no keys, so the code that fills it and
     * the code that reads it must agree on them.
     */
    private List<Map<String,String>> definitionSubServNames;
    /**
     * Site and area each appear as an id and a name; the class does not check that a name matches
     * its id.
     */
    private String siteId;
    private String siteName;
    private String areaId;
    private String areaName;
    private String id;
    private String name;
    /**
     * Boolean, not boolean, so mixed and enabled may be null as well as true or false.
     */
    private Boolean mixed;
    private Boolean enabled;
    /**
     * Kept independently of enabled; callers fill both.
     */
    private String enabledText;
    private String description;
    private String createLoginUserName;
    private String createDateTime;

    public List<NetworkingDto> getNetworkings() {
        return networkings;
    }

    public void setNetworkings(List<NetworkingDto> networkings) {
        this.networkings = networkings;
    }

    public Integer getMaxHostCount() {
        return maxHostCount;
    }

    public void setMaxHostCount(Integer maxHostCount) {
        this.maxHostCount = maxHostCount;
    }

    public Integer getMaxUsage() {
        return maxUsage;
    }

    public void setMaxUsage(Integer maxUsage) {
        this.maxUsage = maxUsage;
    }

    public String getHaNetworkTag() {
        return haNetworkTag;
    }

    public void setHaNetworkTag(String haNetworkTag) {
        this.haNetworkTag = haNetworkTag;
    }

    public List<Map<String,String>> getDefinitionSubServNames() {
        return definitionSubServNames;
    }

    public void setDefinitionSubServNames(List<Map<String,String>> definitionSubServNames) {
        this.definitionSubServNames = definitionSubServNames;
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

    public Boolean getMixed() {
        return mixed;
    }

    public void setMixed(Boolean mixed) {
        this.mixed = mixed;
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
