/*
 * Holds a username, a list of IP strings, a database name and a list of privilege strings, all set
 * and read through plain accessors.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class ServDirectUserDto {
    private String username;
    /**
     * Both list setters keep the caller's list rather than a copy. IP strings are not parsed or
     * validated here.
     */
    private List<String> ips;
    private String databaseName;
    private List<String> privileges;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public List<String> getPrivileges() {
        return privileges;
    }

    public void setPrivileges(List<String> privileges) {
        this.privileges = privileges;
    }
}
