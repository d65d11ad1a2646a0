/*
 * Holds one task record: id, site id and name, the object's id, type and name, action type, status
 * with its text, message, owner, and start and end times, each with a plain getter and setter. All
 * thirteen fields are Strings, so no field is parsed or checked. A new instance has every field
 * null.
 */
package com.jalderia.upm.dto;

public class TaskDto {
    private String id;
    private String siteId;
    private String siteName;
    /**
     * objId, objType and objName are three separate strings. Nothing here checks that they
     * describe the same object.
     */
    private String objId;
    private String objType;
    private String objName;
    private String actionType;
    /**
     * status and statusText are set separately, and nothing derives one from the other.
     */
    private String status;
    private String statusText;
    private String msg;
    private String owner;
    /**
     * Start and end times are Strings with no ordering check. An endDateTime earlier than
     * startDateTime, or an end set while start is null, is accepted as it is.
     */
    private String startDateTime;
    private String endDateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }
}
