/*
 * Stands in for the switch manager ("swm") of a high-availability database service: the HTTP calls
 * that the smlib client sends, each "POST {url}/{CallName}" with a JSON body (GetTopology, GetUser,
 * AddUser, UpdateUser, DeleteUser, Isolate, Recover, AddDb). A stand-in for development and tests
 * only; it is not the switch manager. Its state is in memory: the proxy users it was sent and the
 * data node groups (group name to unit name to type, status, ip and port), which the site manager
 * stand-in fills when it links a service to this switch manager and AddDb extends.
 */
package stubs;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static stubs.Http.obj;

/** One switch manager: its proxy users and data node groups. */
final class SwitchManagerStandIn {

    /** User name to user, in the form GetUser answers (UserName, ReadOnly, RwSplit, AuthType, ...). */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Group name (the data node service id) to unit name to {type, status, ip, port}. */
    private final JSONObject groups = new JSONObject(true);

    Http.Router router(String name) {
        return new Http.Router(name, this)
                .on("POST", "/GetTopology", r -> Http.ok(topology()))
                .on("POST", "/GetUser", r -> Http.ok(user(required(r.json(), "UserName"))))
                .on("POST", "/AddUser", r -> addUser(r.json()))
                .on("POST", "/UpdateUser", r -> updateUser(r.json()))
                .on("POST", "/DeleteUser", r -> {
                    String userName = required(r.json(), "UserName");
                    user(userName);
                    users.remove(userName);
                    return Http.ok(obj("UserName", userName));
                })
                .on("POST", "/Isolate", r -> setUnitStatus(required(r.json(), "Name"), "isolated"))
                .on("POST", "/Recover", r -> setUnitStatus(required(r.json(), "Name"), "normal"))
                .on("POST", "/AddDb", r -> addDb(r.json()));
    }

    /** Puts a data node group: its units in order, the first as master, the second as standby, the rest as slaves. */
    synchronized void putGroup(String group, Map<String, JSONObject> unitAddresses) {
        JSONObject units = new JSONObject(true);
        int i = 0;
        for (Map.Entry<String, JSONObject> unit : unitAddresses.entrySet()) {
            String type = i == 0 ? "master" : i == 1 ? "standby" : "slave";
            units.put(unit.getKey(), obj("type", type, "status", "normal",
                    "ip", unit.getValue().getString("ip"), "port", unit.getValue().getInteger("port")));
            i++;
        }
        groups.put(group, units);
    }

    private JSONObject topology() {
        JSONObject proxyUsers = new JSONObject(true);
        for (JSONObject user : users.values()) {
            proxyUsers.put(user.getString("UserName"), publicUser(user));
        }
        return obj("datanode_group", groups, "proxy_users", proxyUsers);
    }

    private static String required(JSONObject body, String key) {
        String name = body.getString(key);
        if (name == null || name.trim().isEmpty()) {
            throw Http.fail(400, key + " is required");
        }
        return name;
    }

    private JSONObject user(String userName) {
        JSONObject user = users.get(userName);
        if (user == null) {
            throw Http.fail(404, "user " + userName + " not found");
        }
        return publicUser(user);
    }

    /** The user as GetUser answers it: everything it was sent but the password. */
    private static JSONObject publicUser(JSONObject user) {
        JSONObject copy = new JSONObject(true);
        copy.putAll(user);
        copy.remove("Password");
        return copy;
    }

    private Http.Res addUser(JSONObject body) {
        String userName = required(body, "UserName");
        if (users.containsKey(userName)) {
            throw Http.fail(409, "user " + userName + " already exists");
        }
        JSONObject user = obj("UserName", userName, "ReadOnly", false, "RwSplit", false);
        user.putAll(body);
        users.put(userName, user);
        return Http.created(publicUser(user));
    }

    private Http.Res updateUser(JSONObject body) {
        String userName = required(body, "UserName");
        user(userName);
        users.get(userName).putAll(body);
        return Http.ok(publicUser(users.get(userName)));
    }

    private Http.Res setUnitStatus(String unitName, String status) {
        for (Map.Entry<String, Object> group : groups.entrySet()) {
            JSONObject unit = ((JSONObject) group.getValue()).getJSONObject(unitName);
            if (unit != null) {
                if (status.equals(unit.getString("status"))) {
                    throw Http.fail(409, "unit " + unitName + " is already " + status);
                }
                unit.put("status", status);
                return Http.ok(obj("Name", unitName, "group", group.getKey(), "status", status));
            }
        }
        throw Http.fail(404, "unit " + unitName + " not found in any data node group");
    }

    /** Body {group: {unitName: {"Ip": ..., "Port": ...}}}: the units join their group as normal slaves. */
    private Http.Res addDb(JSONObject body) {
        if (body.isEmpty()) {
            throw Http.fail(400, "no data node group given");
        }
        for (Map.Entry<String, Object> group : body.entrySet()) {
            if (!(group.getValue() instanceof JSONObject) || ((JSONObject) group.getValue()).isEmpty()) {
                throw Http.fail(400, "data node group " + group.getKey() + " has no unit");
            }
            JSONObject units = groups.getJSONObject(group.getKey());
            if (units == null) {
                units = new JSONObject(true);
                groups.put(group.getKey(), units);
            }
            for (Map.Entry<String, Object> unit : ((JSONObject) group.getValue()).entrySet()) {
                JSONObject address = unit.getValue() instanceof JSONObject ? (JSONObject) unit.getValue() : new JSONObject();
                JSONObject known = units.getJSONObject(unit.getKey());
                units.put(unit.getKey(), obj("type", known != null ? known.getString("type") : "slave", "status", "normal",
                        "ip", address.getString("Ip"), "port", address.getInteger("Port")));
            }
        }
        return Http.created(obj("datanode_group", groups));
    }
}
