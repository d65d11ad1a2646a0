/*
 * Represents one unit of a sub-service, with an id, a relateId, a relateName and the tasks run
 * against it. The subServ field is the back-reference for SubServEntity.units; setting one side
 * does not set the other, so callers keep both in step.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.List;

public class UnitEntity implements Serializable {
    private String relateId;
    private String relateName;
    private SubServEntity subServ;
    private String id;
    /**
     * Stored as passed with no copy; null and empty are both possible.
     */
    private List<TaskEntity> tasks;

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public String getRelateName() {
        return relateName;
    }

    public void setRelateName(String relateName) {
        this.relateName = relateName;
    }

    public SubServEntity getSubServ() {
        return subServ;
    }

    public void setSubServ(SubServEntity subServ) {
        this.subServ = subServ;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<TaskEntity> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskEntity> tasks) {
        this.tasks = tasks;
    }
}
