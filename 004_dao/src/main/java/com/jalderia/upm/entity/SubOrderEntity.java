/*
 * Describes one sub-order within an order: the sub-service definition, architecture, unit scale
 * and software image it uses, the data and log directory device types and sizes, network
 * bandwidth, and mixed and high-available flags. The sizing fields match SubComboEntity's in name
 * and type, with definitionSubServArch and definitionSubServUnitScale in place of arch and scale.
 * SubServEntity reaches a sub-order through its subOrder field, and this class holds no reference
 * back to it.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class SubOrderEntity implements Serializable {
    /**
     * Object reference, not a copy; changes made through the getter show wherever the same
     * instance is held.
     */
    private DefinitionSubServUnitScaleEntity definitionSubServUnitScale;
    /**
     * Long allows values above Integer's 2,147,483,647 limit; no minimum is enforced, so zero,
     * negatives and null are accepted, as for logDirSize.
     */
    private Long dataDirSize;
    private Integer networkBandwidth;
    /**
     * Serializing a sub-order also serializes this image and, through it, the image's site and
     * tasks list.
     */
    private SubServSoftwareImageEntity subServSoftwareImage;
    private DefinitionSubServEntity definitionSubServ;
    private DefinitionSubServArchEntity definitionSubServArch;
    private String dataDirDeviceType;
    private String logDirDeviceType;
    private Long logDirSize;
    /**
     * Boxed flags, like highAvailable below: null is a distinct unset state and unboxing it throws
     * NullPointerException.
     */
    private Boolean mixed;
    private Boolean highAvailable;
    private String id;
    /**
     * Another sub-order is named only by its id string, so following the link needs a separate
     * lookup and a stale id goes undetected here.
     */
    private String associateSubOrderId;
    /**
     * Serializing a sub-order also serializes the order object referenced here, with whatever that
     * object references.
     */
    private OrderEntity order;

    public DefinitionSubServUnitScaleEntity getDefinitionSubServUnitScale() {
        return definitionSubServUnitScale;
    }

    public void setDefinitionSubServUnitScale(DefinitionSubServUnitScaleEntity definitionSubServUnitScale) {
        this.definitionSubServUnitScale = definitionSubServUnitScale;
    }

    public Long getDataDirSize() {
        return dataDirSize;
    }

    public void setDataDirSize(Long dataDirSize) {
        this.dataDirSize = dataDirSize;
    }

    public Integer getNetworkBandwidth() {
        return networkBandwidth;
    }

    public void setNetworkBandwidth(Integer networkBandwidth) {
        this.networkBandwidth = networkBandwidth;
    }

    public SubServSoftwareImageEntity getSubServSoftwareImage() {
        return subServSoftwareImage;
    }

    public void setSubServSoftwareImage(SubServSoftwareImageEntity subServSoftwareImage) {
        this.subServSoftwareImage = subServSoftwareImage;
    }

    public DefinitionSubServEntity getDefinitionSubServ() {
        return definitionSubServ;
    }

    public void setDefinitionSubServ(DefinitionSubServEntity definitionSubServ) {
        this.definitionSubServ = definitionSubServ;
    }

    public DefinitionSubServArchEntity getDefinitionSubServArch() {
        return definitionSubServArch;
    }

    public void setDefinitionSubServArch(DefinitionSubServArchEntity definitionSubServArch) {
        this.definitionSubServArch = definitionSubServArch;
    }

    public String getDataDirDeviceType() {
        return dataDirDeviceType;
    }

    public void setDataDirDeviceType(String dataDirDeviceType) {
        this.dataDirDeviceType = dataDirDeviceType;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssociateSubOrderId() {
        return associateSubOrderId;
    }

    public void setAssociateSubOrderId(String associateSubOrderId) {
        this.associateSubOrderId = associateSubOrderId;
    }

    public OrderEntity getOrder() {
        return order;
    }

    public void setOrder(OrderEntity order) {
        this.order = order;
    }
}
