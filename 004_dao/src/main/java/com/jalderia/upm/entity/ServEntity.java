/*
 * Models a service: its order, a list of sub-services, a list of tasks, a name, creation data and
 * a success flag. The lists are held and returned as the same objects the caller passed, so adding
 * to getSubServs() changes this entity directly.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ServEntity implements Serializable {
    /**
     * Boxed flag: null means it was never set, and unboxing it in a condition throws
     * NullPointerException.
     */
    private Boolean createSuccessFlg;
    private OrderEntity order;
    private Date createDateTime;
    private String createUserLoginName;
    /**
     * Each SubServEntity also points back through its serv field; setting this list does not
     * update those back-references. Both a null list and an empty list are possible.
     */
    private List<SubServEntity> subServs;
    private String id;
    private String servName;
    private List<TaskEntity> tasks;

    public Boolean getCreateSuccessFlg() {
        return createSuccessFlg;
    }

    public void setCreateSuccessFlg(Boolean createSuccessFlg) {
        this.createSuccessFlg = createSuccessFlg;
    }

    public OrderEntity getOrder() {
        return order;
    }

    public void setOrder(OrderEntity order) {
        this.order = order;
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

    public List<SubServEntity> getSubServs() {
        return subServs;
    }

    public void setSubServs(List<SubServEntity> subServs) {
        this.subServs = subServs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public List<TaskEntity> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskEntity> tasks) {
        this.tasks = tasks;
    }
}
