/*
 * Describes one backup file by id, name, type, size, uptime, owner, remark, creation time and
 * expiry, as a bean whose setters and getters only store and return values.
 */
package com.jalderia.upm.dto;

public class BackupFileDto {
    private String id;
    private String name;
    private String backupType;
    /**
     * size and uptime are Long and stay null until set; no unit is fixed here, so whoever sets
     * them defines it.
     */
    private Long size;
    private Long uptime;
    private String owner;
    private String remark;
    private String createDateTime;
    /**
     * The expiry is a String like createDateTime, so comparing it with a time needs parsing by the
     * caller.
     */
    private String expire;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBackupType() {
        return backupType;
    }

    public void setBackupType(String backupType) {
        this.backupType = backupType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }
}
