/*
 * Holds a site's id, name and region code together with consul connection fields, two CA strings,
 * two prefix strings and creation data. Ports, SANs, tasks and software images refer to a site by
 * holding this object, so a change through one of them is seen by all that share the instance.
 * Accessors are plain field reads and writes with no validation.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class SiteEntity implements Serializable {
    private String id;
    private String name;
    private String regionCode;
    /**
     * One String; if it carries several addresses they share this single value, and no splitting
     * or format check happens in this class.
     */
    private String consulIps;
    /**
     * Boxed Integer with no range check; null is stored as given.
     */
    private Integer consulPort;
    private String consulToken;
    /**
     * The two CA fields and the two prefix fields are opaque strings to this class; it neither
     * parses nor checks them.
     */
    private String mgmCa;
    private String horusServerCa;
    private String mgmPrefix;
    private String horusServerPrefix;
    private Date createDateTime;
    /**
     * A plain login name rather than a UserEntity reference, so no object link to the creating
     * user is kept.
     */
    private String createUserLoginName;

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

    public String getConsulToken() {
        return consulToken;
    }

    public void setConsulToken(String consulToken) {
        this.consulToken = consulToken;
    }

    public String getMgmCa() {
        return mgmCa;
    }

    public void setMgmCa(String mgmCa) {
        this.mgmCa = mgmCa;
    }

    public String getHorusServerCa() {
        return horusServerCa;
    }

    public void setHorusServerCa(String horusServerCa) {
        this.horusServerCa = horusServerCa;
    }

    public String getMgmPrefix() {
        return mgmPrefix;
    }

    public void setMgmPrefix(String mgmPrefix) {
        this.mgmPrefix = mgmPrefix;
    }

    public String getHorusServerPrefix() {
        return horusServerPrefix;
    }

    public void setHorusServerPrefix(String horusServerPrefix) {
        this.horusServerPrefix = horusServerPrefix;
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
}
