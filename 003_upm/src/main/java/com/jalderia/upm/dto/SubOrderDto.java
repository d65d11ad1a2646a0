/*
 * Holds one sub-order's settings: a type, archId and scaleId with their names, a softwareImageId
 * with its name, data and log directory types with display texts and sizes, a network bandwidth,
 * and the mixed and highAvailable flags. OrderDto holds a list of these. Setters store values
 * unchanged and no field is derived from another, so the caller must set each id with its name,
 * and each type with its text.
 */
package com.jalderia.upm.dto;

public class SubOrderDto {
    /**
     * Declared first but paired with softwareImageId further down. The two are set separately and
     * nothing checks that they match.
     */
    private String softwareImageName;
    private String id;
    private String type;
    private String archId;
    private String archName;
    private String scaleId;
    private String scaleName;
    private String softwareImageId;
    /**
     * Integer, null when unset. Any int is accepted, including zero.
     */
    private Integer networkBandwidth;
    private String dataDirType;
    private String dataDirTypeText;
    /**
     * dataDirSize and logDirSize are boxed Long with no unit, bound or ratio enforced, so null,
     * zero or negative values are kept.
     */
    private Long dataDirSize;
    private String logDirType;
    private String logDirTypeText;
    private Long logDirSize;
    private Boolean mixed;
    /**
     * Boxed, so it is null until set, and the getter then returns null rather than false.
     */
    private Boolean highAvailable;

    public String getSoftwareImageName() {
        return softwareImageName;
    }

    public void setSoftwareImageName(String softwareImageName) {
        this.softwareImageName = softwareImageName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArchId() {
        return archId;
    }

    public void setArchId(String archId) {
        this.archId = archId;
    }

    public String getArchName() {
        return archName;
    }

    public void setArchName(String archName) {
        this.archName = archName;
    }

    public String getScaleId() {
        return scaleId;
    }

    public void setScaleId(String scaleId) {
        this.scaleId = scaleId;
    }

    public String getScaleName() {
        return scaleName;
    }

    public void setScaleName(String scaleName) {
        this.scaleName = scaleName;
    }

    public String getSoftwareImageId() {
        return softwareImageId;
    }

    public void setSoftwareImageId(String softwareImageId) {
        this.softwareImageId = softwareImageId;
    }

    public Integer getNetworkBandwidth() {
        return networkBandwidth;
    }

    public void setNetworkBandwidth(Integer networkBandwidth) {
        this.networkBandwidth = networkBandwidth;
    }

    public String getDataDirType() {
        return dataDirType;
    }

    public void setDataDirType(String dataDirType) {
        this.dataDirType = dataDirType;
    }

    public String getDataDirTypeText() {
        return dataDirTypeText;
    }

    public void setDataDirTypeText(String dataDirTypeText) {
        this.dataDirTypeText = dataDirTypeText;
    }

    public Long getDataDirSize() {
        return dataDirSize;
    }

    public void setDataDirSize(Long dataDirSize) {
        this.dataDirSize = dataDirSize;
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

    public Long getLogDirSize() {
        return logDirSize;
    }

    public void setLogDirSize(Long logDirSize) {
        this.logDirSize = logDirSize;
    }

    public Boolean getMixed() {
        return mixed;
    }

    public void setMixed(Boolean mixed) {
        this.mixed = mixed;
    }

    public Boolean getHighAvailable() {
        return highAvailable;
    }

    public void setHighAvailable(Boolean highAvailable) {
        this.highAvailable = highAvailable;
    }
}
