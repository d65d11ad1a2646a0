/*
 * Holds a role: its code, name, Integer level, a data scope with a separately set display text, a
 * description, and the list of users with that role.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class UserRoleDto {
    /**
     * Stored by reference through setUsers and returned as it is by getUsers. If no list was set,
     * getUsers returns null rather than an empty list.
     */
    private List<UserDto> users;
    private String code;
    private String name;
    /**
     * Integer, so null is possible. No range or ordering of levels is enforced here.
     */
    private Integer level;
    /**
     * dataScope and dataScopeText are independent, so changing the scope leaves the text
     * unchanged.
     */
    private String dataScope;
    private String dataScopeText;
    private String description;

    public List<UserDto> getUsers() {
        return users;
    }

    public void setUsers(List<UserDto> users) {
        this.users = users;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public String getDataScopeText() {
        return dataScopeText;
    }

    public void setDataScopeText(String dataScopeText) {
        this.dataScopeText = dataScopeText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
