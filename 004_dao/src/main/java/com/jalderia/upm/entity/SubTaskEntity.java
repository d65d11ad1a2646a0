/*
 * Records one step of a task: what it acts on (objType, objId, objName and an untyped obj), the
 * action, a url, method type and param for the call, priority, timeout, async flag, start and end
 * times, a status string, and a related task's id, status and message. Each subtask points back to
 * its TaskEntity, whose subTasks list holds it; setters change only their own side.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class SubTaskEntity implements Serializable {
    /**
     * Start and end times are independent; nothing checks that end follows start, and the Date
     * objects are stored without copying.
     */
    private Date startDateTime;
    /**
     * A String, while relateTaskStatus below is an Integer, so the two cannot be compared
     * directly.
     */
    private String status;
    private Date endDateTime;
    private String relateTaskId;
    private Integer relateTaskStatus;
    private String relateTaskMsg;
    private String objType;
    /**
     * Declared as Object, so any value fits; Java serialization of this entity throws
     * NotSerializableException if that value is not Serializable.
     */
    private Object obj;
    private String actionType;
    /**
     * Boxed and read via isAsync(); an unset value returns null, and testing it in an if unboxes
     * and throws NullPointerException.
     */
    private Boolean async;
    private String url;
    private String methodType;
    private String param;
    /**
     * No unit, range or default is enforced for priority or timeout; an unset value is null, not
     * zero.
     */
    private Integer priority;
    private Integer timeout;
    private String objName;
    private String id;
    private TaskEntity task;
    private String objId;

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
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

    public String getRelateTaskId() {
        return relateTaskId;
    }

    public void setRelateTaskId(String relateTaskId) {
        this.relateTaskId = relateTaskId;
    }

    public Integer getRelateTaskStatus() {
        return relateTaskStatus;
    }

    public void setRelateTaskStatus(Integer relateTaskStatus) {
        this.relateTaskStatus = relateTaskStatus;
    }

    public String getRelateTaskMsg() {
        return relateTaskMsg;
    }

    public void setRelateTaskMsg(String relateTaskMsg) {
        this.relateTaskMsg = relateTaskMsg;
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

    public Boolean isAsync() {
        return async;
    }

    public void setAsync(Boolean async) {
        this.async = async;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TaskEntity getTask() {
        return task;
    }

    public void setTask(TaskEntity task) {
        this.task = task;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }
}
