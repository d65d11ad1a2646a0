/*
 * Holds one user role as a serializable bean: code, name, level, data scope, description and the
 * users holding the role, each set and read through getters and setters that store values
 * unchecked, nulls included.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.List;

public class UserRoleEntity implements Serializable {
    private String code;
    private String name;
    /**
     * Boxed Integer, so the level stays null until set and getLevel can return null; unboxing that
     * into an int would throw.
     */
    private Integer level;
    private String dataScope;
    private String description;
    private List<UserEntity> users;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<UserEntity> getUsers() {
        return users;
    }

    public void setUsers(List<UserEntity> users) {
        this.users = users;
    }
}
