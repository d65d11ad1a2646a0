/*
 * Records a snapshot of host, container and service counts for one site, stamped with both a
 * numeric timestamp and a Date, as a serializable bean.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class MonitorResourceEntity implements Serializable {
    private String id;
    /**
     * A boxed Long kept separately from datetime. Nothing here keeps the two equal, and this class
     * fixes no unit for it.
     */
    private Long timestamp;
    private String siteId;
    private Integer hostCnt;
    private Integer containerCnt;
    private Integer servCnt;
    /**
     * A mutable Date returned as the same object, so callers who change it change this record.
     */
    private Date datetime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public Integer getHostCnt() {
        return hostCnt;
    }

    public void setHostCnt(Integer hostCnt) {
        this.hostCnt = hostCnt;
    }

    public Integer getContainerCnt() {
        return containerCnt;
    }

    public void setContainerCnt(Integer containerCnt) {
        this.containerCnt = containerCnt;
    }

    public Integer getServCnt() {
        return servCnt;
    }

    public void setServCnt(Integer servCnt) {
        this.servCnt = servCnt;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
}
