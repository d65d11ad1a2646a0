/*
 * Holds one user group as a serializable bean: id, name, description, its area and its member
 * users, each kept through a getter and setter pair with no checks.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.List;

public class UserGroupEntity implements Serializable {
    private String id;
    private String name;
    private String description;
    private AreaEntity area;
    private List<UserEntity> users;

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

    public AreaEntity getArea() {
        return area;
    }

    public void setArea(AreaEntity area) {
        this.area = area;
    }

    public List<UserEntity> getUsers() {
        return users;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getUsers; null is kept as is.
     */
    public void setUsers(List<UserEntity> users) {
        this.users = users;
    }
}
