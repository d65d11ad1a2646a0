/*
 * Holds a user's username, model and authType codes with their display texts, white and black IP
 * lists, and per-database privileges. The accessors neither check nor copy what they are given.
 */
package com.jalderia.upm.dto;

import java.util.List;
import java.util.Map;

public class ServUserDto {
    private String username;
    private String model;
    private String authType;
    private List<String> whiteIps;
    /**
     * Nothing stops the same IP from appearing in both whiteIps and blackIps.
     */
    private List<String> blackIps;
    /**
     * Maps each key to a list of privilege strings. The setter keeps the given map itself, so
     * changes to the map or its lists stay visible here.
     */
    private Map<String,List<String>> dbPrivileges;
    /**
     * modelText and authTypeText are not derived from model and authType here, so they must be set
     * alongside them.
     */
    private String modelText;
    private String authTypeText;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public List<String> getWhiteIps() {
        return whiteIps;
    }

    public void setWhiteIps(List<String> whiteIps) {
        this.whiteIps = whiteIps;
    }

    public List<String> getBlackIps() {
        return blackIps;
    }

    public void setBlackIps(List<String> blackIps) {
        this.blackIps = blackIps;
    }

    public Map<String,List<String>> getDbPrivileges() {
        return dbPrivileges;
    }

    public void setDbPrivileges(Map<String,List<String>> dbPrivileges) {
        this.dbPrivileges = dbPrivileges;
    }

    public String getModelText() {
        return modelText;
    }

    public void setModelText(String modelText) {
        this.modelText = modelText;
    }

    public String getAuthTypeText() {
        return authTypeText;
    }

    public void setAuthTypeText(String authTypeText) {
        this.authTypeText = authTypeText;
    }
}
