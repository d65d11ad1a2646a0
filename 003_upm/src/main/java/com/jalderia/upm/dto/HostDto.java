/*
 * Carries what is known about one host: SSH access details, its site, area, cluster, room and
 * seat, total and used CPU, memory, bandwidth and disk figures, status and task state, and a list
 * of unit maps. It is a flat bag of fields: each setter stores its value unchanged and each getter
 * returns it, so no totals, ratios or status texts are derived here. All fields start null, the
 * numeric ones too, since they use boxed types. Pairs such as status and statusText, or each id
 * and name, match only if the code filling them makes them match.
 */
package com.jalderia.upm.dto;

import java.util.List;
import java.util.Map;

public class HostDto {
    /**
     * Held as a plain String and returned by getSshPassword exactly as stored; this class does not
     * mask or encode it.
     */
    private String sshPassword;
    /**
     * Stored count; it is not worked out from the size of units, so the two can differ.
     */
    private Integer unitCnt;
    /**
     * Timestamps here, like createDateTime, are Strings with no format enforced.
     */
    private String inputDateTime;
    /**
     * CPU counts use Integer while memory and disk sizes use Long; a used figure is never checked
     * against its total, so used greater than total is accepted.
     */
    private Integer cpuCnt;
    private Integer usedCpuCnt;
    /**
     * Long lets sizes exceed the int maximum of 2147483647; a value such as 8589934592 fits here
     * but not in the Integer fields.
     */
    private Long memCnt;
    private Long usedMemCnt;
    /**
     * Bandwidth figures use Integer, unlike memory and disk, so they are limited to the int range.
     */
    private Integer bandwidth;
    private Integer usedBandwidth;
    private String kernelVersion;
    private String os;
    private String osType;
    private String architecture;
    /**
     * HDD and SSD totals and used amounts are four separate Long fields; the device names for each
     * kind sit apart in hddDev and ssdDev.
     */
    private Long hddCnt;
    private Long usedHddCnt;
    private Long ssdCnt;
    private Long usedSsdCnt;
    /**
     * Raw status code; statusText and taskStatusText are separate display strings that this class
     * does not fill.
     */
    private String status;
    private String taskStatus;
    /**
     * Each unit is a String-to-Object map with no fixed keys, so readers must cast values
     * themselves; the list is shared, not copied, by its getter and setter.
     */
    private List<Map<String,Object>> units;
    /**
     * Location is kept as id and name pairs for site, cluster and area; a name is not looked up
     * from its id here.
     */
    private String siteId;
    private String siteName;
    private String clusterId;
    private String clusterName;
    private String areaId;
    private String areaName;
    private String id;
    private String name;
    /**
     * SSH address, user and port are independent fields; port is Integer, so it may be null, and
     * no range such as 1 to 65535 is checked.
     */
    private String sshIp;
    private String sshUser;
    private Integer port;
    /**
     * Held with no minimum or maximum enforced; null when not given.
     */
    private Integer maxContainer;
    private String room;
    private String seat;
    private String hddDev;
    private String ssdDev;
    private String sanId;
    private String sanName;
    private String statusText;
    private String description;
    /**
     * taskId and taskStatus are set independently, so a status may be present with no id or the
     * reverse.
     */
    private String taskId;
    private String taskStatusText;
    /**
     * relateId is stored as an opaque String; nothing here resolves it.
     */
    private String relateId;
    /**
     * createLoginUserName and createDateTime are set by the caller, not captured when the object
     * is made.
     */
    private String createLoginUserName;
    private String createDateTime;

    public String getSshPassword() {
        return sshPassword;
    }

    public void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }

    public Integer getUnitCnt() {
        return unitCnt;
    }

    public void setUnitCnt(Integer unitCnt) {
        this.unitCnt = unitCnt;
    }

    public String getInputDateTime() {
        return inputDateTime;
    }

    public void setInputDateTime(String inputDateTime) {
        this.inputDateTime = inputDateTime;
    }

    public Integer getCpuCnt() {
        return cpuCnt;
    }

    public void setCpuCnt(Integer cpuCnt) {
        this.cpuCnt = cpuCnt;
    }

    public Integer getUsedCpuCnt() {
        return usedCpuCnt;
    }

    public void setUsedCpuCnt(Integer usedCpuCnt) {
        this.usedCpuCnt = usedCpuCnt;
    }

    public Long getMemCnt() {
        return memCnt;
    }

    public void setMemCnt(Long memCnt) {
        this.memCnt = memCnt;
    }

    public Long getUsedMemCnt() {
        return usedMemCnt;
    }

    public void setUsedMemCnt(Long usedMemCnt) {
        this.usedMemCnt = usedMemCnt;
    }

    public Integer getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(Integer bandwidth) {
        this.bandwidth = bandwidth;
    }

    public Integer getUsedBandwidth() {
        return usedBandwidth;
    }

    public void setUsedBandwidth(Integer usedBandwidth) {
        this.usedBandwidth = usedBandwidth;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public Long getHddCnt() {
        return hddCnt;
    }

    public void setHddCnt(Long hddCnt) {
        this.hddCnt = hddCnt;
    }

    public Long getUsedHddCnt() {
        return usedHddCnt;
    }

    public void setUsedHddCnt(Long usedHddCnt) {
        this.usedHddCnt = usedHddCnt;
    }

    public Long getSsdCnt() {
        return ssdCnt;
    }

    public void setSsdCnt(Long ssdCnt) {
        this.ssdCnt = ssdCnt;
    }

    public Long getUsedSsdCnt() {
        return usedSsdCnt;
    }

    public void setUsedSsdCnt(Long usedSsdCnt) {
        this.usedSsdCnt = usedSsdCnt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public List<Map<String,Object>> getUnits() {
        return units;
    }

    public void setUnits(List<Map<String,Object>> units) {
        this.units = units;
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

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getMaxContainer() {
        return maxContainer;
    }

    public void setMaxContainer(Integer maxContainer) {
        this.maxContainer = maxContainer;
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

    public String getSanId() {
        return sanId;
    }

    public void setSanId(String sanId) {
        this.sanId = sanId;
    }

    public String getSanName() {
        return sanName;
    }

    public void setSanName(String sanName) {
        this.sanName = sanName;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
