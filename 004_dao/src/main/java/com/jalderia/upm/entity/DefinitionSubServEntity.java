/*
 * Describes one sub service as a serializable bean: its name, default arch and unit scale choices,
 * default device types and sizes for data and log directories, a port key, a compose string, a
 * priority, a backup flag, a type, its parent service code and a descriptive name. The default
 * arch and unit scale objects each hold a reference back to a sub service, so this type sits in a
 * two-way graph that the setters don't keep consistent. All fields are nullable and unchecked.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionSubServEntity implements Serializable {
    private String name;
    /**
     * Only a reference: setting it does not set the arch's definitionSubServ, so callers must wire
     * both sides themselves.
     */
    private DefinitionSubServArchEntity defaultDefinitionSubServArch;
    /**
     * Set one way, like the default arch: the unit scale's own definitionSubServ field keeps
     * whatever value it had.
     */
    private DefinitionSubServUnitScaleEntity defaultDefinitionSubServUnitScale;
    private String defaultDataDirDeviceType;
    /**
     * A size held as a boxed Long and paired with defaultDataDirDeviceType. This class fixes no
     * unit, and null means not set.
     */
    private Long defaultDataDirSize;
    private String defaultLogDirDeviceType;
    private Long defaultLogDirSize;
    private String portKey;
    private String compose;
    /**
     * A boxed Integer, so comparing the priorities of two entities by unboxing or compareTo fails
     * with NullPointerException when either is null.
     */
    private Integer priority;
    private Boolean canBackup;
    private String type;
    /**
     * A plain string, not an object reference; nothing here checks that it matches the code of any
     * DefinitionServEntity.
     */
    private String definitionServCode;
    private String nameDes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DefinitionSubServArchEntity getDefaultDefinitionSubServArch() {
        return defaultDefinitionSubServArch;
    }

    public void setDefaultDefinitionSubServArch(DefinitionSubServArchEntity defaultDefinitionSubServArch) {
        this.defaultDefinitionSubServArch = defaultDefinitionSubServArch;
    }

    public DefinitionSubServUnitScaleEntity getDefaultDefinitionSubServUnitScale() {
        return defaultDefinitionSubServUnitScale;
    }

    public void setDefaultDefinitionSubServUnitScale(DefinitionSubServUnitScaleEntity defaultDefinitionSubServUnitScale) {
        this.defaultDefinitionSubServUnitScale = defaultDefinitionSubServUnitScale;
    }

    public String getDefaultDataDirDeviceType() {
        return defaultDataDirDeviceType;
    }

    public void setDefaultDataDirDeviceType(String defaultDataDirDeviceType) {
        this.defaultDataDirDeviceType = defaultDataDirDeviceType;
    }

    public Long getDefaultDataDirSize() {
        return defaultDataDirSize;
    }

    public void setDefaultDataDirSize(Long defaultDataDirSize) {
        this.defaultDataDirSize = defaultDataDirSize;
    }

    public String getDefaultLogDirDeviceType() {
        return defaultLogDirDeviceType;
    }

    public void setDefaultLogDirDeviceType(String defaultLogDirDeviceType) {
        this.defaultLogDirDeviceType = defaultLogDirDeviceType;
    }

    public Long getDefaultLogDirSize() {
        return defaultLogDirSize;
    }

    public void setDefaultLogDirSize(Long defaultLogDirSize) {
        this.defaultLogDirSize = defaultLogDirSize;
    }

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    public String getCompose() {
        return compose;
    }

    public void setCompose(String compose) {
        this.compose = compose;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Boolean getCanBackup() {
        return canBackup;
    }

    public void setCanBackup(Boolean canBackup) {
        this.canBackup = canBackup;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefinitionServCode() {
        return definitionServCode;
    }

    public void setDefinitionServCode(String definitionServCode) {
        this.definitionServCode = definitionServCode;
    }

    public String getNameDes() {
        return nameDes;
    }

    public void setNameDes(String nameDes) {
        this.nameDes = nameDes;
    }
}
