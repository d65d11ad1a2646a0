/*
 * Serializable record of a backup strategy attached to one ServEntity: type, a database name,
 * table names, a cron expression, an expiry date, a retention Integer and a remark, plus an
 * enabled flag and creation data. The class only stores these values. It does not parse the cron
 * expression, split the table names or compare the expiry date with the current time.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.Date;

public class BackupStrategyEntity implements Serializable {
    private Boolean enabled;
    private String type;
    private String dbName;
    /**
     * tableNames is one String that may hold any number of names. No separator is defined or
     * applied here.
     */
    private String tableNames;
    /**
     * Stored as text and not validated here.
     */
    private String cronExpression;
    /**
     * expireDatetime and createDateTime are mutable Date objects shared with the caller. Nothing
     * checks that the expiry falls after the creation time.
     */
    private Date expireDatetime;
    /**
     * Serializing this entity also serializes the referenced ServEntity, which must itself be
     * serializable.
     */
    private ServEntity serv;
    /**
     * Integer with no range check, so null and negative values are accepted. No unit is attached
     * here.
     */
    private Integer retention;
    private String remark;
    private Date createDateTime;
    private String createUserLoginName;
    private String id;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTableNames() {
        return tableNames;
    }

    public void setTableNames(String tableNames) {
        this.tableNames = tableNames;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public Date getExpireDatetime() {
        return expireDatetime;
    }

    public void setExpireDatetime(Date expireDatetime) {
        this.expireDatetime = expireDatetime;
    }

    public ServEntity getServ() {
        return serv;
    }

    public void setServ(ServEntity serv) {
        this.serv = serv;
    }

    public Integer getRetention() {
        return retention;
    }

    public void setRetention(Integer retention) {
        this.retention = retention;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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
