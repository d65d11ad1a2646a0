/*
 * Describes one architecture option of a sub service as a serializable bean: identity and labels,
 * a unit count, an ordering number and several nullable flags. It links back to its
 * DefinitionSubServEntity, which in turn can name one arch as its default, so the two types can
 * form a cycle. Setters only assign, so nothing keeps the two ends of that link in agreement.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;

public class DefinitionSubServArchEntity implements Serializable {
    private String id;
    /**
     * Back reference to the owning sub service. Java serialization writes the referenced object
     * too and handles the cycle through shared references.
     */
    private DefinitionSubServEntity definitionSubServ;
    private String code;
    private String type;
    private String name;
    /**
     * A boxed Integer that accepts any value. It is null until set, so unboxing it in arithmetic
     * throws NullPointerException.
     */
    private Integer unitNum;
    private Integer sequence;
    /**
     * The five Boolean fields from highAvailability through hasStandBy are all boxed, so each may
     * be null as well as true or false.
     */
    private Boolean highAvailability;
    private Boolean consistency;
    private Boolean capability;
    private Boolean defaults;
    private Boolean hasStandBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DefinitionSubServEntity getDefinitionSubServ() {
        return definitionSubServ;
    }

    public void setDefinitionSubServ(DefinitionSubServEntity definitionSubServ) {
        this.definitionSubServ = definitionSubServ;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getUnitNum() {
        return unitNum;
    }

    public void setUnitNum(Integer unitNum) {
        this.unitNum = unitNum;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Boolean getHighAvailability() {
        return highAvailability;
    }

    public void setHighAvailability(Boolean highAvailability) {
        this.highAvailability = highAvailability;
    }

    public Boolean getConsistency() {
        return consistency;
    }

    public void setConsistency(Boolean consistency) {
        this.consistency = consistency;
    }

    public Boolean getCapability() {
        return capability;
    }

    public void setCapability(Boolean capability) {
        this.capability = capability;
    }

    public Boolean getDefaults() {
        return defaults;
    }

    public void setDefaults(Boolean defaults) {
        this.defaults = defaults;
    }

    public Boolean getHasStandBy() {
        return hasStandBy;
    }

    public void setHasStandBy(Boolean hasStandBy) {
        this.hasStandBy = hasStandBy;
    }
}
