/*
 * Mutable record of one unit with thirty-two fields: replication state, load counters, server
 * address, CPU, memory and directory sizes, container and software state, placement by host,
 * cluster and site, and an attached task. Every member is a plain getter or setter. Nothing is
 * computed or validated, and a new instance has all fields null. SubServDto groups these records
 * through its units list.
 */
package com.jalderia.upm.dto;

public class UnitDto {
    /**
     * status, availableStatus and containerStatus are three separate strings. Setting one does not
     * touch the others.
     */
    private String status;
    private String replicationMasterIp;
    /**
     * The four replication fields are plain strings holding whatever the caller sets. No enum or
     * allowed set of values is enforced.
     */
    private String replicationSlaveIoStatus;
    private String replicationSlaveSqlStatus;
    private String replicationMasterLinkStatus;
    /**
     * qps and connectionCnt are Integer wrappers, so null means no value. Unboxing null into an
     * int throws NullPointerException.
     */
    private Integer qps;
    private Integer connectionCnt;
    private String role;
    private String availableStatus;
    /**
     * serverIp and serverPrefix are separate fields. Nothing combines them or range-checks the
     * prefix.
     */
    private String serverIp;
    private Integer serverPrefix;
    /**
     * cpuCount is an Integer and may be null, like the other numeric fields here.
     */
    private Integer cpuCount;
    /**
     * memSize, dataDirSize and logDirSize are Long wrappers with no unit conversion here. Null
     * means unset.
     */
    private Long memSize;
    private Long dataDirSize;
    private Long logDirSize;
    private String containerStatus;
    /**
     * softwareVersion is a free String, unlike the four Integer version parts in
     * SubServSoftwareImageDto. No conversion between the two forms exists here.
     */
    private String softwareVersion;
    private String relateName;
    private String type;
    /**
     * The port is named portValue here, while SubServDto names its port field port. Code copying
     * between the two must map the names by hand.
     */
    private Integer portValue;
    /**
     * hostName, hostIp and hostId, like clusterName and clusterId, are independent. Nothing keeps
     * a name consistent with its id.
     */
    private String hostName;
    private String hostIp;
    private String clusterName;
    private String taskStatus;
    /**
     * siteId and siteName form another unlinked pair.
     */
    private String siteId;
    private String siteName;
    private String id;
    /**
     * relateId and relateName are a separate pair, stored with no link between them.
     */
    private String relateId;
    private String taskId;
    /**
     * taskStatusText is set apart from taskStatus and taskId, so a caller must update all three
     * together to keep them in step.
     */
    private String taskStatusText;
    private String clusterId;
    private String hostId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReplicationMasterIp() {
        return replicationMasterIp;
    }

    public void setReplicationMasterIp(String replicationMasterIp) {
        this.replicationMasterIp = replicationMasterIp;
    }

    public String getReplicationSlaveIoStatus() {
        return replicationSlaveIoStatus;
    }

    public void setReplicationSlaveIoStatus(String replicationSlaveIoStatus) {
        this.replicationSlaveIoStatus = replicationSlaveIoStatus;
    }

    public String getReplicationSlaveSqlStatus() {
        return replicationSlaveSqlStatus;
    }

    public void setReplicationSlaveSqlStatus(String replicationSlaveSqlStatus) {
        this.replicationSlaveSqlStatus = replicationSlaveSqlStatus;
    }

    public String getReplicationMasterLinkStatus() {
        return replicationMasterLinkStatus;
    }

    public void setReplicationMasterLinkStatus(String replicationMasterLinkStatus) {
        this.replicationMasterLinkStatus = replicationMasterLinkStatus;
    }

    public Integer getQps() {
        return qps;
    }

    public void setQps(Integer qps) {
        this.qps = qps;
    }

    public Integer getConnectionCnt() {
        return connectionCnt;
    }

    public void setConnectionCnt(Integer connectionCnt) {
        this.connectionCnt = connectionCnt;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(String availableStatus) {
        this.availableStatus = availableStatus;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public Integer getServerPrefix() {
        return serverPrefix;
    }

    public void setServerPrefix(Integer serverPrefix) {
        this.serverPrefix = serverPrefix;
    }

    public Integer getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

    public Long getMemSize() {
        return memSize;
    }

    public void setMemSize(Long memSize) {
        this.memSize = memSize;
    }

    public Long getDataDirSize() {
        return dataDirSize;
    }

    public void setDataDirSize(Long dataDirSize) {
        this.dataDirSize = dataDirSize;
    }

    public Long getLogDirSize() {
        return logDirSize;
    }

    public void setLogDirSize(Long logDirSize) {
        this.logDirSize = logDirSize;
    }

    public String getContainerStatus() {
        return containerStatus;
    }

    public void setContainerStatus(String containerStatus) {
        this.containerStatus = containerStatus;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getRelateName() {
        return relateName;
    }

    public void setRelateName(String relateName) {
        this.relateName = relateName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getPortValue() {
        return portValue;
    }

    public void setPortValue(Integer portValue) {
        this.portValue = portValue;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStatusText() {
        return taskStatusText;
    }

    public void setTaskStatusText(String taskStatusText) {
        this.taskStatusText = taskStatusText;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }
}
