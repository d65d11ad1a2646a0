/*
 * Groups the sizing choices for a sub-service combination: an architecture, a unit scale, data and
 * log directory device types and sizes, network bandwidth, and mixed and high-available flags.
 * SubOrderEntity carries the same sizing fields with the same types, so values can be copied
 * between the two one field at a time.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class SubComboEntity implements Serializable {
    private String id;
    /**
     * Same DefinitionSubServArchEntity type as SubOrderEntity's definitionSubServArch, and scale
     * below matches its definitionSubServUnitScale.
     */
    private DefinitionSubServArchEntity arch;
    private DefinitionSubServUnitScaleEntity scale;
    private String dataDirDeviceType;
    /**
     * Long, so sizes above 2,147,483,647 fit, unlike the Integer networkBandwidth; no unit or
     * minimum is enforced, so zero, negatives and null are accepted.
     */
    private Long dataDirSize;
    private String logDirDeviceType;
    private Long logDirSize;
    /**
     * Nullable Integer with no range check.
     */
    private Integer networkBandwidth;
    /**
     * Both flags are boxed; null means unset, and unboxing null throws NullPointerException.
     */
    private Boolean mixed;
    private Boolean highAvailable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DefinitionSubServArchEntity getArch() {
        return arch;
    }

    public void setArch(DefinitionSubServArchEntity arch) {
        this.arch = arch;
    }

    public DefinitionSubServUnitScaleEntity getScale() {
        return scale;
    }

    public void setScale(DefinitionSubServUnitScaleEntity scale) {
        this.scale = scale;
    }

    public String getDataDirDeviceType() {
        return dataDirDeviceType;
    }

    public void setDataDirDeviceType(String dataDirDeviceType) {
        this.dataDirDeviceType = dataDirDeviceType;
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
