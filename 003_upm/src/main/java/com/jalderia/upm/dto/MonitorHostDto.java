/*
 * Holds a monitoring summary for one host: service status strings, container, CPU, memory and
 * bandwidth totals and usage, three disk lists, and the host's site, area and cluster. Unlike
 * HostDto and MonitorHostDetailDto, its eight counters start at zero rather than null, so a
 * freshly built object reads as 0 of 0 until real numbers are set. Each setter stores its argument
 * as is, so passing null still turns a counter back to null.
 */
package com.jalderia.upm.dto;

import java.util.List;
import java.util.Map;

public class MonitorHostDto {
    /**
     * The four status fields are independent Strings; nothing here combines them into one overall
     * state.
     */
    private String hostStatus;
    private String dockerPluginStatus;
    private String dockerStatus;
    private String swarmAgentStatus;
    /**
     * Counters default to 0 and 0L, so a reader can add or compare them without a null check, but
     * only while no setter has put null in.
     */
    private Integer maxContainer = 0;
    /**
     * usedContainer is not bounded by maxContainer; for example 12 used of 10 can be stored.
     */
    private Integer usedContainer = 0;
    private Integer cpuCount = 0;
    private Integer cpuUsed = 0;
    /**
     * Memory and bandwidth use Long, CPU and containers use Integer; a share such as memUsed /
     * memCount is left to the caller, and as long division it throws ArithmeticException while
     * memCount is still its default 0L.
     */
    private Long memCount = 0L;
    private Long memUsed = 0L;
    private Long bandwithCount = 0L;
    private Long bandwithUsed = 0L;
    private String name;
    private String areaName;
    private String clusterName;
    private String sshIp;
    /**
     * Disk lists, unlike the counters, start null; each is a list of String-to-Long maps with no
     * fixed keys and is shared by reference through its getter and setter.
     */
    private List<Map<String,Long>> localHdds;
    private List<Map<String,Long>> localSsds;
    private List<Map<String,Long>> otherdisks;
    /**
     * Ids sit apart from the matching names declared above, so an id and its name are only paired
     * by the code that fills them.
     */
    private String areaId;
    private String clusterId;
    private String siteId;
    private String siteName;
    private String id;

    public String getHostStatus() {
        return hostStatus;
    }

    public void setHostStatus(String hostStatus) {
        this.hostStatus = hostStatus;
    }

    public String getDockerPluginStatus() {
        return dockerPluginStatus;
    }

    public void setDockerPluginStatus(String dockerPluginStatus) {
        this.dockerPluginStatus = dockerPluginStatus;
    }

    public String getDockerStatus() {
        return dockerStatus;
    }

    public void setDockerStatus(String dockerStatus) {
        this.dockerStatus = dockerStatus;
    }

    public String getSwarmAgentStatus() {
        return swarmAgentStatus;
    }

    public void setSwarmAgentStatus(String swarmAgentStatus) {
        this.swarmAgentStatus = swarmAgentStatus;
    }

    public Integer getMaxContainer() {
        return maxContainer;
    }

    public void setMaxContainer(Integer maxContainer) {
        this.maxContainer = maxContainer;
    }

    public Integer getUsedContainer() {
        return usedContainer;
    }

    public void setUsedContainer(Integer usedContainer) {
        this.usedContainer = usedContainer;
    }

    public Integer getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

    public Integer getCpuUsed() {
        return cpuUsed;
    }

    public void setCpuUsed(Integer cpuUsed) {
        this.cpuUsed = cpuUsed;
    }

    public Long getMemCount() {
        return memCount;
    }

    public void setMemCount(Long memCount) {
        this.memCount = memCount;
    }

    public Long getMemUsed() {
        return memUsed;
    }

    public void setMemUsed(Long memUsed) {
        this.memUsed = memUsed;
    }

    public Long getBandwithCount() {
        return bandwithCount;
    }

    public void setBandwithCount(Long bandwithCount) {
        this.bandwithCount = bandwithCount;
    }

    public Long getBandwithUsed() {
        return bandwithUsed;
    }

    public void setBandwithUsed(Long bandwithUsed) {
        this.bandwithUsed = bandwithUsed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getSshIp() {
        return sshIp;
    }

    public void setSshIp(String sshIp) {
        this.sshIp = sshIp;
    }

    public List<Map<String,Long>> getLocalHdds() {
        return localHdds;
    }

    public void setLocalHdds(List<Map<String,Long>> localHdds) {
        this.localHdds = localHdds;
    }

    public List<Map<String,Long>> getLocalSsds() {
        return localSsds;
    }

    public void setLocalSsds(List<Map<String,Long>> localSsds) {
        this.localSsds = localSsds;
    }

    public List<Map<String,Long>> getOtherdisks() {
        return otherdisks;
    }

    public void setOtherdisks(List<Map<String,Long>> otherdisks) {
        this.otherdisks = otherdisks;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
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
}
