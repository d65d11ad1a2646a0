/*
 * Describes one host as a serializable bean: identity and status strings, a container limit, SSH
 * address, user, password and port, location strings, HDD and SSD device names, links to a
 * ClusterEntity and a SanEntity, creation time and user, and a list of TaskEntity objects. Setters
 * store exactly what they receive and getters hand back the same objects, so Date and List values
 * stay shared with whoever passed them in. Serializing a host also writes the referenced cluster,
 * SAN and tasks.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class HostEntity implements Serializable {
    /**
     * Separate from id; nothing here relates the two values.
     */
    private String relateId;
    private String status;
    /**
     * A boxed Integer that is null until set. Zero or negative values are accepted as they are.
     */
    private Integer maxContainer;
    private String description;
    private ClusterEntity cluster;
    private String name;
    private String sshIp;
    private String sshUser;
    private String sshPassword;
    /**
     * Paired with sshIp and sshUser. Any Integer, including null, is stored unchanged.
     */
    private Integer port;
    private String room;
    private String seat;
    private String hddDev;
    private String ssdDev;
    /**
     * Serializing this host also serializes the SanEntity, so that class must be Serializable as
     * well.
     */
    private SanEntity san;
    /**
     * java.util.Date is mutable and the getter returns this same object, so changing it through
     * the getter changes the host's creation time.
     */
    private Date createDateTime;
    private String createUserLoginName;
    private String id;
    /**
     * The same list reference goes in and out, so adding to the returned list adds to this host.
     * The field is null until set.
     */
    private List<TaskEntity> tasks;

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getMaxContainer() {
        return maxContainer;
    }

    public void setMaxContainer(Integer maxContainer) {
        this.maxContainer = maxContainer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ClusterEntity getCluster() {
        return cluster;
    }

    public void setCluster(ClusterEntity cluster) {
        this.cluster = cluster;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSshIp() {
        return sshIp;
    }

    public void setSshIp(String sshIp) {
        this.sshIp = sshIp;
    }

    public String getSshUser() {
        return sshUser;
    }

    public void setSshUser(String sshUser) {
        this.sshUser = sshUser;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    public void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getHddDev() {
        return hddDev;
    }

    public void setHddDev(String hddDev) {
        this.hddDev = hddDev;
    }

    public String getSsdDev() {
        return ssdDev;
    }

    public void setSsdDev(String ssdDev) {
        this.ssdDev = ssdDev;
    }

    public SanEntity getSan() {
        return san;
    }

    public void setSan(SanEntity san) {
        this.san = san;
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

    public List<TaskEntity> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskEntity> tasks) {
        this.tasks = tasks;
    }
}
