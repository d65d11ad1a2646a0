/*
 * Stands in for the site's Consul: the subset of the Consul agent HTTP API that consul-client
 * 1.5.3 calls for Consul.builder().withHostAndPort(..).build() (its ping, GET /v1/status/leader),
 * HealthClient.getChecksByState (GET /v1/health/state/{state}) and
 * getHealthyServiceInstances (GET /v1/health/service/{name}?passing), plus the few agent calls
 * that register services and set check states. A stand-in for development and tests only; it is
 * not Consul. At start it holds one node with the passing services MG-1 (the site manager stand-in)
 * and HS-1 (the Horus server stand-in), both at 127.0.0.1.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static stubs.Http.obj;

/** Services and their checks of one Consul agent, in memory. */
final class ConsulStandIn {

    static final String NODE = "stubs";
    static final String DATACENTER = "dc1";
    private static final String ADDRESS = "127.0.0.1";

    /** Service id to service (Consul's agent service form: ID, Service, Tags, Address, Port, Meta). */
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    /** Check id to check (Consul's health check form). */
    private final Map<String, JSONObject> checks = new LinkedHashMap<>();
    private long index = 1;
    private final int port;

    ConsulStandIn(int port, int mgmPort, int horusPort) {
        this.port = port;
        register(obj("ID", "MG-1", "Name", "MG-1", "Address", ADDRESS, "Port", mgmPort));
        register(obj("ID", "HS-1", "Name", "HS-1", "Address", ADDRESS, "Port", horusPort));
    }

    Http.Router router() {
        return new Http.Router("consul", this)
                .on("GET", "/v1/status/leader", r -> ok(ADDRESS + ":8300"))
                .on("GET", "/v1/status/peers", r -> ok(Http.arr(ADDRESS + ":8300")))
                .on("GET", "/v1/agent/self", r -> ok(obj(
                        "Config", obj("Datacenter", DATACENTER, "NodeName", NODE, "Server", true, "Version", "stand-in"),
                        "Member", obj("Name", NODE, "Addr", ADDRESS, "Port", port, "Status", 1))))
                .on("GET", "/v1/agent/services", r -> ok(new JSONObject(new LinkedHashMap<>(services))))
                .on("GET", "/v1/agent/checks", r -> ok(new JSONObject(new LinkedHashMap<>(checks))))
                .on("GET", "/v1/catalog/services", r -> ok(catalogServices()))
                .on("GET", "/v1/health/state/{state}", r -> ok(checksByState(r.var("state"))))
                .on("GET", "/v1/health/checks/{service}", r -> ok(checksOf(r.var("service"))))
                .on("GET", "/v1/health/service/{service}", r -> ok(instances(r.var("service"), r.query.containsKey("passing"))))
                .on("PUT", "/v1/agent/service/register", r -> {
                    register(r.json());
                    return ok(null);
                })
                .on("PUT", "/v1/agent/service/deregister/{id}", r -> {
                    if (services.remove(r.var("id")) == null) {
                        throw Http.fail(404, "Unknown service ID " + r.var("id"));
                    }
                    checks.remove("service:" + r.var("id"));
                    index++;
                    return ok(null);
                })
                .on("PUT", "/v1/agent/check/pass/{id}", r -> setCheck(r.var("id"), "passing", r.q("note")))
                .on("PUT", "/v1/agent/check/warn/{id}", r -> setCheck(r.var("id"), "warning", r.q("note")))
                .on("PUT", "/v1/agent/check/fail/{id}", r -> setCheck(r.var("id"), "critical", r.q("note")));
    }

    /** Consul answers reads with its index, last contact and leader headers; consul-client reads them. */
    private Http.Res ok(Object body) {
        return Http.ok(body).header("X-Consul-Index", String.valueOf(index))
                .header("X-Consul-Lastcontact", "0").header("X-Consul-Knownleader", "true");
    }

    /** Registers a service given in the agent register form (ID, Name, Address, Port, Tags) with a passing check. */
    private void register(JSONObject definition) {
        String name = definition.getString("Name");
        if (name == null || name.isEmpty()) {
            throw Http.fail(400, "Missing service name");
        }
        String id = definition.getString("ID") != null ? definition.getString("ID") : name;
        JSONArray tags = definition.getJSONArray("Tags") != null ? definition.getJSONArray("Tags") : new JSONArray();
        JSONObject meta = definition.getJSONObject("Meta") != null ? definition.getJSONObject("Meta") : new JSONObject();
        services.put(id, obj("ID", id, "Service", name, "Tags", tags, "Meta", meta,
                "Address", definition.getString("Address") != null ? definition.getString("Address") : ADDRESS,
                "Port", definition.getIntValue("Port"), "EnableTagOverride", false));
        String status = definition.getJSONObject("Check") != null && definition.getJSONObject("Check").getString("Status") != null
                ? definition.getJSONObject("Check").getString("Status") : "passing";
        checks.put("service:" + id, obj("Node", NODE, "CheckID", "service:" + id, "Name", "Service '" + name + "' check",
                "Status", status, "Notes", "", "Output", "", "ServiceID", id, "ServiceName", name, "ServiceTags", tags));
        index++;
    }

    private Http.Res setCheck(String checkId, String status, String note) {
        JSONObject check = checks.get(checkId);
        if (check == null) {
            throw Http.fail(404, "Unknown check ID \"" + checkId + "\"");
        }
        check.put("Status", status);
        check.put("Output", note == null ? "" : note);
        index++;
        return ok(null);
    }

    private JSONObject catalogServices() {
        JSONObject result = new JSONObject(true);
        result.put("consul", new JSONArray());
        for (JSONObject service : services.values()) {
            result.put(service.getString("Service"), service.getJSONArray("Tags"));
        }
        return result;
    }

    /** State passing, warning, critical or any (consul-client sends State.PASS as passing, FAIL as critical). */
    private JSONArray checksByState(String state) {
        JSONArray result = new JSONArray();
        for (JSONObject check : checks.values()) {
            if ("any".equals(state) || state.equals(check.getString("Status"))) {
                result.add(check);
            }
        }
        return result;
    }

    private JSONArray checksOf(String serviceName) {
        JSONArray result = new JSONArray();
        for (JSONObject check : checks.values()) {
            if (serviceName.equals(check.getString("ServiceName"))) {
                result.add(check);
            }
        }
        return result;
    }

    /** Instances of the named service, each with its node and checks; with ?passing only those whose checks all pass. */
    private JSONArray instances(String serviceName, boolean passingOnly) {
        JSONArray result = new JSONArray();
        for (JSONObject service : services.values()) {
            if (!serviceName.equals(service.getString("Service"))) {
                continue;
            }
            JSONArray serviceChecks = new JSONArray();
            boolean passing = true;
            for (JSONObject check : checks.values()) {
                if (service.getString("ID").equals(check.getString("ServiceID"))) {
                    serviceChecks.add(check);
                    passing &= "passing".equals(check.getString("Status"));
                }
            }
            if (passingOnly && !passing) {
                continue;
            }
            result.add(obj("Node", obj("Node", NODE, "Address", ADDRESS, "Datacenter", DATACENTER,
                    "TaggedAddresses", obj("lan", ADDRESS, "wan", ADDRESS), "Meta", new JSONObject()),
                    "Service", service, "Checks", serviceChecks));
        }
        return result;
    }
}
