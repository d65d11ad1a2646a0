/*
 * Holds one order as a serializable bean: owner, status, type, a number and a message, the id of
 * an associated order, creation time and user, a service name and a sharding flag. It also links
 * to a BusinessSubSystemEntity, a DefinitionServEntity, an AreaEntity and a list of SubOrderEntity
 * items. The associated order is held by id string while the other links are object references, so
 * serializing an order writes the subsystem, service, area and sub orders but not the associated
 * order.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OrderEntity implements Serializable {
    private String owner;
    private BusinessSubSystemEntity businessSubSystem;
    private String status;
    private String type;
    /**
     * Only the id is kept, so loading the associated order is left to the caller, and nothing ties
     * it to an existing order.
     */
    private String associateOrderId;
    private Date createDateTime;
    private String createUserLoginName;
    /**
     * A boxed Integer beside the string id. The two are independent, and null is possible.
     */
    private Integer no;
    private String msg;
    private DefinitionServEntity definitionServ;
    private AreaEntity area;
    private String servName;
    /**
     * A boxed Boolean; unboxing a null value in a condition throws NullPointerException.
     */
    private Boolean sharding;
    /**
     * Stored and returned as the same list reference. It starts null and holds whatever
     * SubOrderEntity objects are given, duplicates included.
     */
    private List<SubOrderEntity> subOrders;
    private String id;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public BusinessSubSystemEntity getBusinessSubSystem() {
        return businessSubSystem;
    }

    public void setBusinessSubSystem(BusinessSubSystemEntity businessSubSystem) {
        this.businessSubSystem = businessSubSystem;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAssociateOrderId() {
        return associateOrderId;
    }

    public void setAssociateOrderId(String associateOrderId) {
        this.associateOrderId = associateOrderId;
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

    public Integer getNo() {
        return no;
    }

    public void setNo(Integer no) {
        this.no = no;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DefinitionServEntity getDefinitionServ() {
        return definitionServ;
    }

    public void setDefinitionServ(DefinitionServEntity definitionServ) {
        this.definitionServ = definitionServ;
    }

    public AreaEntity getArea() {
        return area;
    }

    public void setArea(AreaEntity area) {
        this.area = area;
    }

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public Boolean getSharding() {
        return sharding;
    }

    public void setSharding(Boolean sharding) {
        this.sharding = sharding;
    }

    public List<SubOrderEntity> getSubOrders() {
        return subOrders;
    }

    public void setSubOrders(List<SubOrderEntity> subOrders) {
        this.subOrders = subOrders;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
