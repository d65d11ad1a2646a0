/*
 * Serializable record of a cluster: id, relateId, name, description, enabled and mixed flags, a
 * definitionSubServNames string, its AreaEntity, a list of NetworkingEntity objects and creation
 * data. All members are plain accessors, so no value is checked or derived.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ClusterEntity implements Serializable {
    private String relateId;
    private Boolean enabled;
    /**
     * Through area, the cluster reaches AreaEntity's site and backup storage, so a serialized
     * cluster carries that whole chain of objects.
     */
    private AreaEntity area;
    private String name;
    /**
     * mixed and enabled are Boolean wrappers, so null is possible, and unboxing it throws
     * NullPointerException.
     */
    private Boolean mixed;
    /**
     * Held as one String. Nothing here splits it into separate names, and no separator is defined.
     */
    private String definitionSubServNames;
    /**
     * The list is stored and returned by reference. Serializing the cluster also serializes each
     * NetworkingEntity, so that type must be serializable too.
     */
    private List<NetworkingEntity> networkings;
    private String description;
    /**
     * A mutable Date shared with the caller through the getter and setter.
     */
    private Date createDateTime;
    private String createUserLoginName;
    private String id;

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public AreaEntity getArea() {
        return area;
    }

    public void setArea(AreaEntity area) {
        this.area = area;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getMixed() {
        return mixed;
    }

    public void setMixed(Boolean mixed) {
        this.mixed = mixed;
    }

    public String getDefinitionSubServNames() {
        return definitionSubServNames;
    }

    public void setDefinitionSubServNames(String definitionSubServNames) {
        this.definitionSubServNames = definitionSubServNames;
    }

    public List<NetworkingEntity> getNetworkings() {
        return networkings;
    }

    public void setNetworkings(List<NetworkingEntity> networkings) {
        this.networkings = networkings;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(Date createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getCreateUserLoginName() {
        return createUserLoginName;
    }

    public void setCreateUserLoginName(String createUserLoginName) {
        this.createUserLoginName = createUserLoginName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
