/*
 * Holds an order's fields as a mutable bean with a no-argument constructor and one getter and one
 * setter per field, none of which validate, convert or copy what they are given. An order can
 * carry a list of SubOrderDto records and a reference to a second order of the same type, so one
 * object can head a small tree. Setters may be called in any order, and every field, including the
 * Boolean, stays null until it is set.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class OrderDto {
    /**
     * Points to another OrderDto, so orders can be chained. The setter stores the reference as
     * given, and nothing here limits how deep the chain goes or checks that it ends.
     */
    private OrderDto associateOrder;
    private String servName;
    /**
     * The setter keeps the caller's list itself, not a copy, so later changes made through either
     * reference are seen by both.
     */
    private List<SubOrderDto> subOrders;
    private String id;
    private String servTypeName;
    private String areaId;
    private String areaName;
    private String siteId;
    private String siteName;
    private String businessSubSystemId;
    private String businessSubSystemName;
    private String businessSystemId;
    private String businessSystemName;
    private String owner;
    /**
     * Boxed, so it has three states: null when never set, or true or false. Unboxing a null into a
     * primitive boolean throws NullPointerException.
     */
    private Boolean sharding;
    private String type;
    private String status;
    /**
     * Nothing in this class derives this from status, so whoever sets one must set the other to
     * match.
     */
    private String statusText;
    private String createLoginUserName;
    /**
     * Kept as a String, and no date format is parsed or enforced here.
     */
    private String createDateTime;

    public OrderDto getAssociateOrder() {
        return associateOrder;
    }

    public void setAssociateOrder(OrderDto associateOrder) {
        this.associateOrder = associateOrder;
    }

    public String getServName() {
        return servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    /**
     * Returns the same list object that was set, or null if setSubOrders was never called.
     */
    public List<SubOrderDto> getSubOrders() {
        return subOrders;
    }

    public void setSubOrders(List<SubOrderDto> subOrders) {
        this.subOrders = subOrders;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServTypeName() {
        return servTypeName;
    }

    public void setServTypeName(String servTypeName) {
        this.servTypeName = servTypeName;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getBusinessSubSystemId() {
        return businessSubSystemId;
    }

    public void setBusinessSubSystemId(String businessSubSystemId) {
        this.businessSubSystemId = businessSubSystemId;
    }

    public String getBusinessSubSystemName() {
        return businessSubSystemName;
    }

    public void setBusinessSubSystemName(String businessSubSystemName) {
        this.businessSubSystemName = businessSubSystemName;
    }

    public String getBusinessSystemId() {
        return businessSystemId;
    }

    public void setBusinessSystemId(String businessSystemId) {
        this.businessSystemId = businessSystemId;
    }

    public String getBusinessSystemName() {
        return businessSystemName;
    }

    public void setBusinessSystemName(String businessSystemName) {
        this.businessSystemName = businessSystemName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Boolean getSharding() {
        return sharding;
    }

    public void setSharding(Boolean sharding) {
        this.sharding = sharding;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
