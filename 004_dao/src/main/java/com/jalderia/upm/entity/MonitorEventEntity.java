/*
 * Holds one monitoring event as a serializable bean: its level, value and metric, send and alarm
 * flags, creation and send times, and the ids of the host, object, owner, system, subsystem,
 * service, cluster, area and site it concerns. Every link is a plain id string rather than an
 * object reference, so serializing an event writes no other entities.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class MonitorEventEntity implements Serializable {
    private String id;
    private String level;
    /**
     * Kept as a string, not a number, so comparing values numerically requires parsing first, and
     * a non-numeric string would fail to parse.
     */
    private String value;
    private String metric;
    /**
     * send and alarm are boxed Booleans. Either may be null, and unboxing a null one in a
     * condition throws NullPointerException.
     */
    private Boolean send;
    private Boolean alarm;
    /**
     * A mutable Date shared with the caller through the getter and setter, as is sendTimestap.
     */
    private Date createTimestamp;
    private String hostRelateId;
    private String obj;
    private String objType;
    private String owner;
    private String subSystemId;
    private String systemId;
    /**
     * Null until a send time is set. Nothing ties it to the send flag, so the two can disagree.
     */
    private Date sendTimestap;
    private String servId;
    /**
     * clusterId, areaId and siteId are independent strings; nothing checks that they describe one
     * consistent location.
     */
    private String clusterId;
    private String areaId;
    private String siteId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public Boolean getSend() {
        return send;
    }

    public void setSend(Boolean send) {
        this.send = send;
    }

    public Boolean getAlarm() {
        return alarm;
    }

    public void setAlarm(Boolean alarm) {
        this.alarm = alarm;
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public String getHostRelateId() {
        return hostRelateId;
    }

    public void setHostRelateId(String hostRelateId) {
        this.hostRelateId = hostRelateId;
    }

    public String getObj() {
        return obj;
    }

    public void setObj(String obj) {
        this.obj = obj;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSubSystemId() {
        return subSystemId;
    }

    public void setSubSystemId(String subSystemId) {
        this.subSystemId = subSystemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Date getSendTimestap() {
        return sendTimestap;
    }

    public void setSendTimestap(Date sendTimestap) {
        this.sendTimestap = sendTimestap;
    }

    public String getServId() {
        return servId;
    }

    public void setServId(String servId) {
        this.servId = servId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
