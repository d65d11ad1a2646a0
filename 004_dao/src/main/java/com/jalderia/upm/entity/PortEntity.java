/*
 * Holds one port record as a serializable bean: an integer value tied to a site and a sub-service,
 * with used and enabled flags and creation data. Every accessor reads or writes its field
 * directly, with no checks and no copies.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class PortEntity implements Serializable {
    /**
     * Back-reference to a sub-service whose port field can point here; each setter changes only
     * its own side, so callers set both to keep the link consistent.
     */
    private SubServEntity subServ;
    /**
     * Boxed, so null is a third state besides true and false; unboxing an unset value in a
     * condition throws NullPointerException.
     */
    private Boolean used;
    private Boolean enabled;
    private SiteEntity site;
    /**
     * No range check is made here: any Integer, negatives and null included, is stored as given.
     */
    private Integer portValue;
    private String createUserLoginName;
    private Date createDateTime;
    private String id;

    public SubServEntity getSubServ() {
        return subServ;
    }

    public void setSubServ(SubServEntity subServ) {
        this.subServ = subServ;
    }

    public Boolean isUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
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

    public Integer getPortValue() {
        return portValue;
    }

    public void setPortValue(Integer portValue) {
        this.portValue = portValue;
    }

    public String getCreateUserLoginName() {
        return createUserLoginName;
    }

    public void setCreateUserLoginName(String createUserLoginName) {
        this.createUserLoginName = createUserLoginName;
    }

    public Date getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
