/*
 * Describes one user: login name, display name, contact details, flags, authentication type and
 * registration time, plus the role and group the user belongs to. UserRoleDto and UserGroupDto
 * each hold a List<UserDto>, so these three classes can form a cycle of references when a user
 * also appears in its own role's or group's users list. Code that walks from a user to its group
 * and back to its users has to allow for that.
 */
package com.jalderia.upm.dto;

public class UserDto {
    /**
     * Role and group are held as whole objects, not as ids. The setters store the given
     * references, so one UserRoleDto instance can be shared by many users, and a change to it is
     * seen by all of them.
     */
    private UserRoleDto role;
    private UserGroupDto group;
    private String username;
    private String name;
    private String telephone;
    private String email;
    private String company;
    /**
     * enabled and autoApprove are Boolean wrappers, so each can be null. Unboxing null in a
     * condition throws NullPointerException.
     */
    private Boolean enabled;
    private String authType;
    private Boolean autoApprove;
    /**
     * alternateContact and alternateContactTel are separate, and either may be set without the
     * other.
     */
    private String alternateContact;
    private String alternateContactTel;
    /**
     * A String with no enforced format. It is not parsed here.
     */
    private String registerDatetime;

    public UserRoleDto getRole() {
        return role;
    }

    public void setRole(UserRoleDto role) {
        this.role = role;
    }

    public UserGroupDto getGroup() {
        return group;
    }

    public void setGroup(UserGroupDto group) {
        this.group = group;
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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Boolean getAutoApprove() {
        return autoApprove;
    }

    public void setAutoApprove(Boolean autoApprove) {
        this.autoApprove = autoApprove;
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

    public String getRegisterDatetime() {
        return registerDatetime;
    }

    public void setRegisterDatetime(String registerDatetime) {
        this.registerDatetime = registerDatetime;
    }
}
