/*
 * Describes one SAN record: name, description, vendor, site, creation data and two string keys, id
 * and relateId. Accessors store and return references directly, so a Date passed to
 * setCreateDateTime and changed later changes this entity too.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class SanEntity implements Serializable {
    /**
     * Kept as a bare string key rather than an object reference, so nothing here loads or checks
     * the record it names.
     */
    private String relateId;
    private SiteEntity site;
    private String name;
    /**
     * Points to a vendor object that may be shared; edits made through getSanVendor() show in
     * every entity holding the same instance.
     */
    private SanVendorEntity sanVendor;
    private String description;
    private Date createDateTime;
    private String createUserLoginName;
    private String id;

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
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

    public SanVendorEntity getSanVendor() {
        return sanVendor;
    }

    public void setSanVendor(SanVendorEntity sanVendor) {
        this.sanVendor = sanVendor;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
