/*
 * Holds one entry's settings: a subServType, archId and scaleId with their names, data and log
 * directory device types with display texts and sizes, a network bandwidth and two flags. Setters
 * store values unchanged, so ids and their names, and types and their texts, stay in step only if
 * the caller sets both. The fields mirror SubOrderDto, with dataDirDeviceType in place of
 * dataDirType, subServType in place of type, and no software image fields.
 */
package com.jalderia.upm.dto;

public class SubComboDto {
    private String id;
    private String subServType;
    private String archId;
    private String archName;
    private String scaleId;
    private String scaleName;
    private String dataDirDeviceType;
    private String dataDirDeviceTypeText;
    /**
     * Boxed Long, null until set. No unit or lower bound is applied, so zero or negative sizes are
     * stored as given.
     */
    private Long dataDirSize;
    private String logDirDeviceType;
    private String logDirDeviceTypeText;
    private Long logDirSize;
    /**
     * Integer with no range check, and null means unset.
     */
    private Integer networkBandwidth;
    /**
     * mixed and highAvailable are boxed Booleans and may be null, which throws
     * NullPointerException if unboxed to a primitive boolean.
     */
    private Boolean mixed;
    private Boolean highAvailable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubServType() {
        return subServType;
    }

    public void setSubServType(String subServType) {
        this.subServType = subServType;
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

    public String getDataDirDeviceType() {
        return dataDirDeviceType;
    }

    public void setDataDirDeviceType(String dataDirDeviceType) {
        this.dataDirDeviceType = dataDirDeviceType;
    }

    public String getDataDirDeviceTypeText() {
        return dataDirDeviceTypeText;
    }

    public void setDataDirDeviceTypeText(String dataDirDeviceTypeText) {
        this.dataDirDeviceTypeText = dataDirDeviceTypeText;
    }

    public Long getDataDirSize() {
        return dataDirSize;
    }

    public void setDataDirSize(Long dataDirSize) {
        this.dataDirSize = dataDirSize;
    }

    public String getLogDirDeviceType() {
        return logDirDeviceType;
    }

    public void setLogDirDeviceType(String logDirDeviceType) {
        this.logDirDeviceType = logDirDeviceType;
    }

    public String getLogDirDeviceTypeText() {
        return logDirDeviceTypeText;
    }

    public void setLogDirDeviceTypeText(String logDirDeviceTypeText) {
        this.logDirDeviceTypeText = logDirDeviceTypeText;
    }

    public Long getLogDirSize() {
        return logDirSize;
    }

    public void setLogDirSize(Long logDirSize) {
        this.logDirSize = logDirSize;
    }

    public Integer getNetworkBandwidth() {
        return networkBandwidth;
    }

    public void setNetworkBandwidth(Integer networkBandwidth) {
        this.networkBandwidth = networkBandwidth;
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
