/*
 * Carries one backup strategy's settings as plain mutable properties: the database and tables it
 * covers, a cron string, a retention count and an on/off flag, plus display text, creator and
 * timestamp fields. Each getter returns its field exactly as the matching setter stored it, with
 * no checks or conversion, so any field never set stays null.
 */
package com.jalderia.upm.dto;

public class BackupStrategyDto {
    /**
     * Held apart from enabled; nothing here derives one from the other, so code that sets one must
     * set the other itself.
     */
    private String enabledText;
    private String id;
    private String type;
    private String dbName;
    /**
     * One String for all table names; the class does not split or join it.
     */
    private String tableNames;
    private String typeText;
    /**
     * Stored unparsed, so a malformed expression is accepted here.
     */
    private String cronExpression;
    private Integer retention;
    private Boolean enabled;
    private String createLoginUserName;
    /**
     * Both timestamps are plain Strings, so their format is whatever the caller put in.
     */
    private String expireDatetime;
    private String createDateTime;

    public String getEnabledText() {
        return enabledText;
    }

    public void setEnabledText(String enabledText) {
        this.enabledText = enabledText;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTypeText() {
        return typeText;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public Integer getRetention() {
        return retention;
    }

    public void setRetention(Integer retention) {
        this.retention = retention;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getCreateLoginUserName() {
        return createLoginUserName;
    }

    public void setCreateLoginUserName(String createLoginUserName) {
        this.createLoginUserName = createLoginUserName;
    }

    public String getExpireDatetime() {
        return expireDatetime;
    }

    public void setExpireDatetime(String expireDatetime) {
        this.expireDatetime = expireDatetime;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }
}
