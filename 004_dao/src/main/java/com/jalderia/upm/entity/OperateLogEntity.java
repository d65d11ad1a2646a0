/*
 * Records one user operation as a serializable bean: the model name, the action, the id and name
 * of the affected object, and who performed it and when. The object is held only as id and name
 * strings, so a log entry keeps its text even if that object later changes.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class OperateLogEntity implements Serializable {
    private String modelName;
    private String action;
    /**
     * objId and objName are stored independently; nothing checks that they belong to the same
     * object.
     */
    private String objId;
    private String objName;
    /**
     * A mutable Date shared with the caller through the getter and setter.
     */
    private Date createDateTime;
    private String createUserLoginName;
    private String id;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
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
