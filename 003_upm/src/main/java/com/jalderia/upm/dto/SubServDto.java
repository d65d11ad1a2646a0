/*
 * Mutable carrier for one sub-service's settings and state: twenty-one private fields, each read
 * and written only through its own getter and setter, with no validation, defaults or logic
 * between fields. A newly built instance has every field null, including the two lists and the
 * numeric wrappers, so readers must check for null before unboxing or iterating. The units list
 * links it to UnitDto records. The setter stores the caller's list reference as it is, so later
 * changes to that list show through getUnits.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class SubServDto {
    private String status;
    private List<UnitDto> units;
    private String softwareVersion;
    /**
     * Long rather than long, so null means no value. dateSize, logSize and backupFileSumSize are
     * all Long wrappers, and auto-unboxing any of them while null into a primitive throws
     * NullPointerException.
     */
    private Long dateSize;
    private Long logSize;
    private Integer networkBandwidth;
    /**
     * Held as a plain list of strings. Nothing here checks the format of each entry or removes
     * duplicates.
     */
    private List<String> endPointIps;
    private Long backupFileSumSize;
    /**
     * Only an id string is kept here, not a SubServDto-side image object, so finding the matching
     * SubServSoftwareImageDto is up to the caller.
     */
    private String softwareImageId;
    private String type;
    /**
     * archName and archId, like scaleName and scaleId, are independent fields. Setting one never
     * updates the other, so callers must keep each pair consistent.
     */
    private String archName;
    private String scaleName;
    private String id;
    private String relateId;
    /**
     * dateDirType and dateDirTypeText are stored separately and nothing derives the text from the
     * type. Calling setDateDirType leaves the old text in place until setDateDirTypeText is called
     * as well.
     */
    private String dateDirType;
    private String dateDirTypeText;
    /**
     * The same rule holds for logDirType and logDirTypeText: each has its own setter and they can
     * drift apart.
     */
    private String logDirType;
    private String logDirTypeText;
    /**
     * Integer, so an unset port is null rather than 0. No range check is made, so any int value is
     * accepted.
     */
    private Integer port;
    private String archId;
    private String scaleId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<UnitDto> getUnits() {
        return units;
    }

    public void setUnits(List<UnitDto> units) {
        this.units = units;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public Long getDateSize() {
        return dateSize;
    }

    public void setDateSize(Long dateSize) {
        this.dateSize = dateSize;
    }

    public Long getLogSize() {
        return logSize;
    }

    public void setLogSize(Long logSize) {
        this.logSize = logSize;
    }

    public Integer getNetworkBandwidth() {
        return networkBandwidth;
    }

    public void setNetworkBandwidth(Integer networkBandwidth) {
        this.networkBandwidth = networkBandwidth;
    }

    public List<String> getEndPointIps() {
        return endPointIps;
    }

    public void setEndPointIps(List<String> endPointIps) {
        this.endPointIps = endPointIps;
    }

    public Long getBackupFileSumSize() {
        return backupFileSumSize;
    }

    public void setBackupFileSumSize(Long backupFileSumSize) {
        this.backupFileSumSize = backupFileSumSize;
    }

    public String getSoftwareImageId() {
        return softwareImageId;
    }

    public void setSoftwareImageId(String softwareImageId) {
        this.softwareImageId = softwareImageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArchName() {
        return archName;
    }

    public void setArchName(String archName) {
        this.archName = archName;
    }

    public String getScaleName() {
        return scaleName;
    }

    public void setScaleName(String scaleName) {
        this.scaleName = scaleName;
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

    public String getDateDirType() {
        return dateDirType;
    }

    public void setDateDirType(String dateDirType) {
        this.dateDirType = dateDirType;
    }

    public String getDateDirTypeText() {
        return dateDirTypeText;
    }

    public void setDateDirTypeText(String dateDirTypeText) {
        this.dateDirTypeText = dateDirTypeText;
    }

    public String getLogDirType() {
        return logDirType;
    }

    public void setLogDirType(String logDirType) {
        this.logDirType = logDirType;
    }

    public String getLogDirTypeText() {
        return logDirTypeText;
    }

    public void setLogDirTypeText(String logDirTypeText) {
        this.logDirTypeText = logDirTypeText;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getArchId() {
        return archId;
    }

    public void setArchId(String archId) {
        this.archId = archId;
    }

    public String getScaleId() {
        return scaleId;
    }

    public void setScaleId(String scaleId) {
        this.scaleId = scaleId;
    }
}
