/*
 * Holds a detailed monitoring view of one host: CPU and memory totals and usage, an enabled flag
 * with its text, a join time, three lists of disk maps, and where the host sits by area, cluster,
 * room and seat. All fields are plain properties with getters and setters and none has a default,
 * so every field is null until set, unlike MonitorHostDto whose counters start at zero.
 */
package com.jalderia.upm.dto;

import java.util.List;
import java.util.Map;

public class MonitorHostDetailDto {
    /**
     * cpuCount is Integer while memCount and memUsed are Long; used values are not checked against
     * totals, so 10 used of 8 is accepted as given.
     */
    private Integer cpuCount;
    private Integer cpuUsed;
    private Long memCount;
    private Long memUsed;
    /**
     * enabled and enabledText are kept apart; setting one leaves the other as it was.
     */
    private Boolean enabled;
    /**
     * joinTime is a String, so its format is whatever the caller supplies.
     */
    private String joinTime;
    /**
     * Each disk list holds String-to-Long maps with no fixed keys; localHdds, localSsds and
     * otherdisks are separate lists and nothing stops one disk from appearing in more than one.
     */
    private List<Map<String,Long>> localHdds;
    private List<Map<String,Long>> localSsds;
    private List<Map<String,Long>> otherdisks;
    private String areaId;
    private String areaName;
    private String clusterId;
    private String clusterName;
    private String name;
    private String id;
    /**
     * relateId is an opaque String that nothing here resolves.
     */
    private String relateId;
    /**
     * sshIp is held as text with no address check.
     */
    private String sshIp;
    private String room;
    private String seat;
    private String enabledText;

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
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

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getSshIp() {
        return sshIp;
    }

    public void setSshIp(String sshIp) {
        this.sshIp = sshIp;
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

    public String getEnabledText() {
        return enabledText;
    }

    public void setEnabledText(String enabledText) {
        this.enabledText = enabledText;
    }
}
