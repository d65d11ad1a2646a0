/*
 * Tracks one task: the object it targets (objType, objId, objName and an untyped obj), action,
 * status and message, start and end times, owner and creator names, a site, an operate-log entry
 * and the ordered list of its subtasks. Services, units and software images each keep lists of
 * these, and each SubTaskEntity points back here through its task field.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TaskEntity implements Serializable {
    private String msg;
    private String status;
    /**
     * Start and end times are independent nullable Dates; nothing checks their order.
     */
    private Date endDateTime;
    private String objType;
    /**
     * Any object can be stored; serializing the task throws NotSerializableException if that
     * object is not Serializable.
     */
    private Object obj;
    private String actionType;
    private OperateLogEntity operateLog;
    private String createUserLoginName;
    /**
     * A List keeps insertion order; it is stored and returned as passed, and adding a subtask here
     * does not set that subtask's task field.
     */
    private List<SubTaskEntity> subTasks;
    /**
     * A plain string; nothing here ties owner to createUserLoginName or requires them to match.
     */
    private String owner;
    private String objName;
    private SiteEntity site;
    private Date startDateTime;
    private String id;
    private String objId;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public OperateLogEntity getOperateLog() {
        return operateLog;
    }

    public void setOperateLog(OperateLogEntity operateLog) {
        this.operateLog = operateLog;
    }

    public String getCreateUserLoginName() {
        return createUserLoginName;
    }

    public void setCreateUserLoginName(String createUserLoginName) {
        this.createUserLoginName = createUserLoginName;
    }

    public List<SubTaskEntity> getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(List<SubTaskEntity> subTasks) {
        this.subTasks = subTasks;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public SiteEntity getSite() {
        return site;
    }

    public void setSite(SiteEntity site) {
        this.site = site;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }
}
