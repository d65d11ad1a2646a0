/*
 * Describes one IP address range as a serializable bean: start and end addresses, a prefix length,
 * gateway, VLAN id, name, description, an enabled flag, creation time and user, and links to a
 * SiteEntity and a ClusterEntity. Addresses are plain strings and setters only assign, so no
 * format or order check happens here.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class NetworkingEntity implements Serializable {
    private String id;
    /**
     * A boxed Boolean that may be null; unboxing it in a condition then throws
     * NullPointerException.
     */
    private Boolean enabled;
    private SiteEntity site;
    private String name;
    private String startIp;
    private String endIp;
    /**
     * The prefix length as a boxed Integer that accepts any value. For IPv4, a prefix of 24 leaves
     * 32 minus 24 = 8 host bits, which covers 256 addresses.
     */
    private Integer prefix;
    private String gateway;
    /**
     * Any Integer, including null, is stored unchanged.
     */
    private Integer vlanId;
    private String description;
    private Date createDateTime;
    private String createUserLoginName;
    private ClusterEntity cluster;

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

    public SiteEntity getSite() {
        return site;
    }

    public void setSite(SiteEntity site) {
        this.site = site;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Integer getPrefix() {
        return prefix;
    }

    public void setPrefix(Integer prefix) {
        this.prefix = prefix;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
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

    public ClusterEntity getCluster() {
        return cluster;
    }

    public void setCluster(ClusterEntity cluster) {
        this.cluster = cluster;
    }
}
