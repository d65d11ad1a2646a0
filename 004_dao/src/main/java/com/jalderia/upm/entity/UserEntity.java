/*
 * Holds a user account: username, password, display name, contact data, company, an alternate
 * contact, an auth type, enabled and auto-approve flags, creation time, a role and a group. It has
 * no id field, and every accessor stores and returns values exactly as given.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class UserEntity implements Serializable {
    /**
     * Boxed: null, true and false are three distinct states, and unboxing null in a condition
     * throws NullPointerException; autoApprove behaves the same.
     */
    private Boolean enabled;
    private String username;
    private String name;
    private String telephone;
    private String email;
    private String company;
    private String alternateContact;
    private String alternateContactTel;
    private Boolean autoApprove;
    /**
     * Free string; no fixed set of values is enforced here.
     */
    private String authType;
    /**
     * Spelled createDatetime with a lower-case t, so its bean property is createDatetime, unlike
     * createDateTime in SiteEntity and SanEntity; name-based mapping must use this spelling.
     */
    private Date createDatetime;
    /**
     * Role and group are single references, so a user holds one of each or null.
     */
    private UserRoleEntity userRole;
    private UserGroupEntity userGroup;
    /**
     * Stored and returned exactly as set; no hashing or other transformation happens in this
     * class.
     */
    private String password;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAlternateContact() {
        return alternateContact;
    }

    public void setAlternateContact(String alternateContact) {
        this.alternateContact = alternateContact;
    }

    public String getAlternateContactTel() {
        return alternateContactTel;
    }

    public void setAlternateContactTel(String alternateContactTel) {
        this.alternateContactTel = alternateContactTel;
    }

    public Boolean getAutoApprove() {
        return autoApprove;
    }

    public void setAutoApprove(Boolean autoApprove) {
        this.autoApprove = autoApprove;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Date getCreateDatetime() {
        return createDatetime;
    }

    public void setCreateDatetime(Date createDatetime) {
        this.createDatetime = createDatetime;
    }

    public UserRoleEntity getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRoleEntity userRole) {
        this.userRole = userRole;
    }

    public UserGroupEntity getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroupEntity userGroup) {
        this.userGroup = userGroup;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
