/*
 * Stands in for the outside library smlib (the switch manager client). This is not that library:
 * it is a small replacement written for this project, holding only what the project's code uses.
 */
package smlib;

import com.alibaba.fastjson.JSONObject;

/** Address of one database unit, sent to the switch manager by {@link Smlib#AddDb}. */
public class DatabaseInfo {

    private String ip;
    private Integer port;

    public DatabaseInfo() {
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /** JSON form sent on the wire: {"Ip": "...", "Port": 3306}; unset fields are left out. */
    JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        if (ip != null) {
            json.put("Ip", ip);
        }
        if (port != null) {
            json.put("Port", port);
        }
        return json;
    }
}
