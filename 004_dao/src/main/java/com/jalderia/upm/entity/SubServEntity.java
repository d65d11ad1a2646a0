/*
 * Joins a service to one sub-order, one port and a list of units, with an id and a relateId. It
 * sits in the middle of two-way links: ServEntity.subServs, PortEntity.subServ and
 * UnitEntity.subServ point back here, and each setter updates only its own side.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.List;

public class SubServEntity implements Serializable {
    private String relateId;
    private SubOrderEntity subOrder;
    private PortEntity port;
    /**
     * Stored and returned as passed, with no copy; null and empty are both possible.
     */
    private List<UnitEntity> units;
    private String id;
    private ServEntity serv;

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public SubOrderEntity getSubOrder() {
        return subOrder;
    }

    public void setSubOrder(SubOrderEntity subOrder) {
        this.subOrder = subOrder;
    }

    public PortEntity getPort() {
        return port;
    }

    public void setPort(PortEntity port) {
        this.port = port;
    }

    public List<UnitEntity> getUnits() {
        return units;
    }

    public void setUnits(List<UnitEntity> units) {
        this.units = units;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ServEntity getServ() {
        return serv;
    }

    public void setServ(ServEntity serv) {
        this.serv = serv;
    }
}
