/*
 * Holds one record with a vendor object, total and free amounts, a site reference, a name and
 * description, and creation details. Plain getters and setters store whatever they are given. The
 * vendor is a separate SanVendorDto held by reference rather than as flattened fields.
 */
package com.jalderia.upm.dto;

public class SanDto {
    /**
     * The setter stores the given vendor object itself, so edits made to it afterwards show
     * through getVendor. A null is kept as is.
     */
    private SanVendorDto vendor;
    private Long total;
    /**
     * Not checked against total. Both are boxed Long values and are null until set.
     */
    private Long free;
    private String siteId;
    private String siteName;
    private String id;
    private String name;
    private String description;
    private String createLoginUserName;
    private String createDateTime;

    public SanVendorDto getVendor() {
        return vendor;
    }

    public void setVendor(SanVendorDto vendor) {
        this.vendor = vendor;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getFree() {
        return free;
    }

    public void setFree(Long free) {
        this.free = free;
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
