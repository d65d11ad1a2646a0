/*
 * Stands in for the outside library smlib (the switch manager client). This is not that library:
 * it is a small replacement written for this project, holding only what the project's code uses.
 */
package smlib;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * A proxy user of the switch manager, sent by {@link Smlib#AddUser}, {@link Smlib#UpdateUser} and
 * {@link Smlib#DeleteUser}. Fields never set stay null and are left out of the JSON, so an update
 * carries only what the caller set.
 */
public class User {

    private String userName;
    private String password;
    private String authType;
    private String dbpmName;
    private Boolean readOnly;
    private Boolean rwSplit;
    private String[] whiteList;
    private String[] blackList;
    private Map<String, String[]> dbPrivileges;
    private Boolean shard;

    public User() {
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setDbpmName(String dbpmName) {
        this.dbpmName = dbpmName;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRwSplit(boolean rwSplit) {
        this.rwSplit = rwSplit;
    }

    public void setWhiteList(String[] whiteList) {
        this.whiteList = whiteList;
    }

    public void setBlackList(String[] blackList) {
        this.blackList = blackList;
    }

    public void setDbPrivileges(Map<String, String[]> dbPrivileges) {
        this.dbPrivileges = dbPrivileges;
    }

    public void setShard(Boolean shard) {
        this.shard = shard;
    }

    /**
     * JSON form sent on the wire. The keys are the ones the switch manager answers GetUser with
     * (UserName, ReadOnly, RwSplit, AuthType, WhiteList, BlackList, DbPrivilegesMap), plus
     * Password, DbpmName and Shard. Unset fields are left out.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        putIfSet(json, "UserName", userName);
        putIfSet(json, "Password", password);
        putIfSet(json, "AuthType", authType);
        putIfSet(json, "DbpmName", dbpmName);
        putIfSet(json, "ReadOnly", readOnly);
        putIfSet(json, "RwSplit", rwSplit);
        putIfSet(json, "WhiteList", whiteList);
        putIfSet(json, "BlackList", blackList);
        putIfSet(json, "DbPrivilegesMap", dbPrivileges);
        putIfSet(json, "Shard", shard);
        return json;
    }

    private static void putIfSet(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
