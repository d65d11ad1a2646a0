/*
 * Holds a user group with its id, name and description, the site and area it is tied to by id and
 * name, and a list of member users. The users list is stored by reference: setUsers keeps the
 * caller's list and getUsers returns that same list, so adding to the returned list changes this
 * group.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class UserGroupDto {
    private List<UserDto> users;
    private String id;
    private String name;
    private String description;
    /**
     * siteId and siteName, and areaId and areaName, are two independent pairs. Nothing checks that
     * a name matches its id.
     */
    private String siteId;
    private String siteName;
    private String areaId;
    private String areaName;

    public List<UserDto> getUsers() {
        return users;
    }

    public void setUsers(List<UserDto> users) {
        this.users = users;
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
}
