/*
 * Stands in for the site's Consul: the subset of the Consul agent HTTP API that consul-client
 * 1.5.3 calls for Consul.builder().withHostAndPort(..).build() (its ping, GET /v1/status/leader),
 * HealthClient.getChecksByState (GET /v1/health/state/{state}) and
 * getHealthyServiceInstances (GET /v1/health/service/{name}?passing). A stand-in for development
 * and tests only; it is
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
                .on("GET", "/v1/status/leader", r -> ok(ADDRESS + ":" + port))
                .on("GET", "/v1/health/state/{state}", r -> ok(checksByState(r.var("state"))))
                .on("GET", "/v1/health/service/{service}", r -> ok(instances(r.var("service"), r.query.containsKey("passing"))));
    }

    /** Consul answers reads with its index, last contact and leader headers; consul-client reads them. */
    private Http.Res ok(Object body) {
        return Http.ok(body).header("X-Consul-Index", String.valueOf(index))
                .header("X-Consul-Lastcontact", "0").header("X-Consul-Knownleader", "true");
    }

    /** Registers a service (ID, Name, Address, Port) with a passing check. */
    private void register(JSONObject definition) {
        String id = definition.getString("ID");
        String name = definition.getString("Name");
        JSONArray tags = new JSONArray();
        services.put(id, obj("ID", id, "Service", name, "Tags", tags, "Meta", new JSONObject(),
                "Address", definition.getString("Address"), "Port", definition.getIntValue("Port"), "EnableTagOverride", false));
        checks.put("service:" + id, obj("Node", NODE, "CheckID", "service:" + id, "Name", "Service '" + name + "' check",
                "Status", "passing", "Notes", "", "Output", "", "ServiceID", id, "ServiceName", name, "ServiceTags", tags));
        index++;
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
