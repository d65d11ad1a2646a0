/*
 * Drives the unit operations under /v1.0/units as the admin, each test on its own service from
 * service, and follows the task each PUT starts to its end. Before an action, run takes the ids of
 * the unit's tasks; ended then polls the task list until a task outside that set has an end time,
 * and run answers that task so tests can check its status and msg. The static site and services
 * fields share one site among each group of six services. Replication roles and slow log
 * statements are read from or posted to mgm directly.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Units: start, stop, backup, restore, migrate, rebuild, isolate, recover, add and recover slave, failover, slow log. */
class UnitTest extends UpmTestBase {

    /** The site of this class's services, set up again after every 6 (its 20 ports serve 6 services of 3 sub-services). */
    private static String site;
    /**
     * Counts services ordered by this class, across all its tests.
     */
    private static int services;

    /** A new running service of the definition; answers it as GET /v1.0/servs/{id} gives it. */
    private JSONObject service(MockHttpSession admin, String definitionServ) throws Exception {
        // The post-increment tests the old count: counts 0, 6 and 12 set up a new site, so the
        // first call does and the next five reuse it.
        if (services++ % 6 == 0) {
            site = OrderTest.setUpSite(this, admin, 3);
        }
        // Answers the service as read back from GET, so its sub-services and unit ids are at hand.
        return serv(admin, OrderTest.runningService(this, admin, site, definitionServ));
    }

    private JSONObject serv(MockHttpSession admin, String servId) throws Exception {
        return data("/v1.0/servs/" + servId, admin);
    }

    /** The unit as the service shows it now. */
    private JSONObject unit(MockHttpSession admin, JSONObject serv, String unitId) throws Exception {
        // Reads the service again rather than using the passed object, so statuses reflect the
        // last operation; answers null when no sub-service has the unit.
        for (Object subServ : serv(admin, serv.getString("id")).getJSONArray("subServs")) {
            JSONObject unit = find(((JSONObject) subServ).getJSONArray("units"), "id", unitId);
            if (unit != null) {
                return unit;
            }
        }
        return null;
    }

    /** The ids of the unit's tasks so far. */
    private Set<String> taskIds(MockHttpSession admin, String unitId) throws Exception {
        Set<String> ids = new HashSet<>();
        // Tasks are listed by obj_id, given the unit id.
        for (Object task : call(get("/v1.0/tasks?obj_id=" + unitId).session(admin)).getJSONArray("data")) {
            ids.add(((JSONObject) task).getString("id"));
        }
        return ids;
    }

    /** Waits for the unit's task that is not among the known ones to end; answers it. */
    private JSONObject ended(MockHttpSession admin, String unitId, Set<String> known) throws Exception {
        // A one-element array, because the lambda passed to await cannot assign a local variable.
        JSONObject[] task = new JSONObject[1];
        await(() -> {
            // Reset on each poll, then the last listed task whose id is not known is kept: with
            // known {a} and a, b, c listed, task[0] ends as c.
            task[0] = null;
            for (Object listed : call(get("/v1.0/tasks?obj_id=" + unitId).session(admin)).getJSONArray("data")) {
                task[0] = known.contains(((JSONObject) listed).getString("id")) ? task[0] : (JSONObject) listed;
            }
            // The poll goes on until such a task exists and has an end time.
            return task[0] != null && task[0].getString("endDateTime") != null;
        });
        return task[0];
    }

    /** PUT /v1.0/units/{id}/{action}; answers the task it started once ended. */
    private JSONObject run(MockHttpSession admin, String unitId, String action, String body) throws Exception {
        // The snapshot must be taken before the PUT; taken after, it could already hold the new
        // task and ended would never find a task outside it.
        Set<String> known = taskIds(admin, unitId);
        // The PUT itself must answer 200; the outcome of the operation is read from the ended
        // task.
        mvc.perform(json(put("/v1.0/units/" + unitId + "/" + action), admin, body)).andExpect(status().isOk());
        return ended(admin, unitId, known);
    }

    /**
     * Looks up the service object as passed, by sub-service type and position in its units.
     */
    private static String unitId(JSONObject serv, String type, int index) {
        return subServ(serv, type).getJSONArray("units").getJSONObject(index).getString("id");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void stopAndStartUnit() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        String unitId = unitId(serv, "upsql", 1);

        assertEquals("stop_success", run(admin, unitId, "stop", "{}").getString("status"));
        assertEquals("stopped", unit(admin, serv, unitId).getString("containerStatus"));
        assertEquals("start_success", run(admin, unitId, "start", "{}").getString("status"));
        assertEquals("running", unit(admin, serv, unitId).getString("containerStatus"));
    }

    @Test
    void backupAndRestoreUnit() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        String unitId = unitId(serv, "upsql", 0);

        // A full backup with retention 3. The service is fresh, so exactly one backup file exists
        // for it afterwards, and its remark must be the one checked below.
        assertEquals("backup_success", run(admin, unitId, "backup", "{\"type\":\"full\",\"retention\":3}").getString("status"));
        JSONArray files = call(get("/v1.0/backupfiles?serv=" + serv.getString("id")).session(admin)).getJSONArray("data");
        assertEquals(1, files.size());
        assertEquals("手动备份", files.getJSONObject(0).getString("remark"));

        String fileId = files.getJSONObject(0).getString("id");
        // Restores from that file by its id.
        assertEquals("restore_success", run(admin, unitId, "restore", "{\"backupFileId\":\"" + fileId + "\"}").getString("status"));
    }

    @Test
    void migrateUnitToNamedHost() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        String unitId = unitId(serv, "upsql", 0);
        String from = unit(admin, serv, unitId).getString("hostId");
        String to = null;
        // Keeps the last listed host whose id differs from the unit's current host; it stays null
        // if the site lists no other host.
        for (Object host : call(get("/v1.0/hosts?site=" + site).session(admin)).getJSONArray("data")) {
            to = from.equals(((JSONObject) host).getString("id")) ? to : ((JSONObject) host).getString("id");
        }

        // A manual migrate must land on the chosen host; the auto migrate after it must move the
        // unit off that host again.
        assertEquals("migrate_success", run(admin, unitId, "migrate", "{\"strategy\":\"manual\",\"host\":\"" + to + "\"}").getString("status"));
        assertEquals(to, unit(admin, serv, unitId).getString("hostId"));
        assertEquals("migrate_success", run(admin, unitId, "migrate", "{\"strategy\":\"auto\"}").getString("status"));
        assertNotEquals(to, unit(admin, serv, unitId).getString("hostId"));
    }

    @Test
    void rebuildUnit() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        String unitId = unitId(serv, "upsql", 1);

        // After an auto rebuild the unit must be running and normal.
        assertEquals("rebuild_success", run(admin, unitId, "rebuild", "{\"strategy\":\"auto\"}").getString("status"));
        JSONObject unit = unit(admin, serv, unitId);
        assertEquals("running", unit.getString("containerStatus"));
        assertEquals("normal", unit.getString("availableStatus"));
    }

    @Test
    void isolateAndRecoverUnit() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        String unitId = unitId(serv, "upsql", 1);

        assertEquals("isolate_success", run(admin, unitId, "isolate", "{}").getString("status"));
        assertEquals("isolated", unit(admin, serv, unitId).getString("availableStatus"));
        assertEquals("recover_success", run(admin, unitId, "recover", "{}").getString("status"));
        assertEquals("normal", unit(admin, serv, unitId).getString("availableStatus"));
    }

    @Test
    void addSlaveAndRecoverIt() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        String unitId = unitId(serv, "upsql", 0);

        Set<String> known = taskIds(admin, unitId);
        // Adding a slave is a POST, which run does not send, so the task snapshot and ended are
        // used by hand around it.
        mvc.perform(post("/v1.0/units/" + unitId + "/slave").session(admin)).andExpect(status().isOk());
        assertEquals("add_slave_success", ended(admin, unitId, known).getString("status"));
        // Reads the service anew: the upsql sub-service must now hold 3 units, and the added one
        // is found as the unit whose availableStatus is unknown.
        JSONArray units = subServ(serv(admin, serv.getString("id")), "upsql").getJSONArray("units");
        assertEquals(3, units.size());
        JSONObject slave = find(units, "availableStatus", "unknown");
        assertEquals("running", slave.getString("containerStatus"));

        // A PUT to slave on the added unit runs recover_slave, after which it must be a normal
        // slave.
        assertEquals("recover_slave_success", run(admin, slave.getString("id"), "slave", "{}").getString("status"));
        JSONObject recovered = unit(admin, serv, slave.getString("id"));
        assertEquals("slave", recovered.getString("role"));
        assertEquals("normal", recovered.getString("availableStatus"));
    }

    /** Recover and failover of upredis units run the topology scripts in the units' containers. */
    @Test
    void recoverAndFailoverRedisUnit() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upredis_urproxy_sentinel");
        JSONObject upredis = subServ(serv, "upredis");

        // The recover is not followed to a task end; the roles are read from mgm right after the
        // 200.
        mvc.perform(put("/v1.0/units/" + unitId(serv, "upredis", 0) + "/recover").session(admin)).andExpect(status().isOk());
        JSONObject roles = roles(upredis.getString("relateId"));
        // A TreeSet drops repeats and sorts, so roles made only of masters and slaves, with at
        // least one of each, print as [master, slave].
        assertEquals("[master, slave]", new TreeSet<>(roles.values()).toString());

        String slave = null;
        for (Object unit : upredis.getJSONArray("units")) {
            // Keeps the last unit whose mgm role, looked up by its relateId, is slave.
            slave = "slave".equals(roles.getString(((JSONObject) unit).getString("relateId"))) ? ((JSONObject) unit).getString("id") : slave;
        }
        mvc.perform(put("/v1.0/units/" + slave + "/failover").session(admin)).andExpect(status().isOk());
        // The chosen unit's relateId must now map to master, and the roles must still be exactly
        // master and slave.
        assertEquals("master", roles(upredis.getString("relateId")).getString(find(upredis.getJSONArray("units"), "id", slave).getString("relateId")));
        assertEquals("[master, slave]", new TreeSet<>(roles(upredis.getString("relateId")).values()).toString());
    }

    /** The replication role of each unit of the mgm service, by mgm unit id. */
    private static JSONObject roles(String mgmServId) throws Exception {
        JSONObject roles = new JSONObject();
        // Each entry of units wraps the unit in a unit field holding its id and replication_role.
        for (Object unit : mgm("GET", "/v1.0/services/" + mgmServId, null).getJSONArray("units")) {
            JSONObject mgmUnit = ((JSONObject) unit).getJSONObject("unit");
            roles.put(mgmUnit.getString("id"), mgmUnit.getString("replication_role"));
        }
        return roles;
    }

    @Test
    void slowLogDigestsUnitStatements() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        JSONObject unit = subServ(serv, "upsql").getJSONArray("units").getJSONObject(0);
        // Before any statement is posted, the slow log has no querySum.
        mvc.perform(get("/v1.0/units/" + unit.getString("id") + "/slowlog").session(admin))
                .andExpect(status().isOk()).andExpect(jsonPath("$.data.querySum").doesNotExist());

        // Each statement string is left open and completed below with db, user, host and the
        // closing brace; the third has no timestamp.
        for (String statement : new String[] {"{\"sql\":\"select * from t where id = 1\",\"query_time\":3,\"timestamp\":\"2024-03-05T10:00:00+08:00\"",
                "{\"sql\":\"select * from t where id = 2\",\"query_time\":1,\"timestamp\":\"2024-03-05T11:00:00+08:00\"",
                "{\"sql\":\"delete from t\",\"query_time\":2"}) {
            // Posted to mgm under the unit's relateId, not its own id.
            mgm("POST", "/v1.0/units/" + unit.getString("relateId") + "/_slowlog", statement + ",\"db\":\"d1\",\"user\":\"u1\",\"host\":\"10.0.0.9\"}");
        }

        JSONObject slowLog = call(get("/v1.0/units/" + unit.getString("id") + "/slowlog").session(admin)).getJSONObject("data");
        // Three statements in all, but the two selects differ only in the literal and share one
        // template, so 2 are unique. For that template count is 2, avg is (3 + 1) / 2 = 2.0 and
        // max is 3.0.
        assertEquals(3, slowLog.getLongValue("querySum"));
        assertEquals(2, slowLog.getLongValue("uniqueQuerySum"));
        JSONObject select = find(slowLog.getJSONArray("slowLogDetails"), "querySql", "select * from t where id = ?");
        assertEquals(2, select.getLongValue("count"));
        assertEquals(2.0, select.getDoubleValue("avg"));
        assertEquals(3.0, select.getDoubleValue("max"));
        assertEquals("d1", select.getString("databse"));
        assertNotNull(select.getString("firstSceen"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    void unitCheckRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        String unitId = unitId(serv, "upsql", 0);

        // A manual migrate without a host and a rebuild without a strategy are refused with 400; a
        // manual migrate to an unknown host gets 410.
        mvc.perform(json(put("/v1.0/units/" + unitId + "/migrate"), admin, "{\"strategy\":\"manual\"}")).andExpect(status().isBadRequest());
        mvc.perform(json(put("/v1.0/units/" + unitId + "/rebuild"), admin, "{}")).andExpect(status().isBadRequest());
        mvc.perform(json(put("/v1.0/units/" + unitId + "/migrate"), admin, "{\"strategy\":\"manual\",\"host\":\"" + unique("none") + "\"}"))
                .andExpect(status().isGone());
        // A restore without a backupFileId answers 400 and a backup of an unknown type 410.
        // Isolate on an upproxy unit and failover on an upsql unit answer 400, and start and
        // slowlog of an unknown unit answer 410.
        mvc.perform(json(put("/v1.0/units/" + unitId + "/restore"), admin, "{}")).andExpect(status().isBadRequest());
        mvc.perform(json(put("/v1.0/units/" + unitId + "/backup"), admin, "{\"type\":\"nosuch\"}")).andExpect(status().isGone());
        mvc.perform(put("/v1.0/units/" + unitId(serv, "upproxy", 0) + "/isolate").session(admin)).andExpect(status().isBadRequest());
        mvc.perform(put("/v1.0/units/" + unitId + "/failover").session(admin)).andExpect(status().isBadRequest());
        mvc.perform(put("/v1.0/units/" + unique("none") + "/start").session(admin)).andExpect(status().isGone());
        mvc.perform(get("/v1.0/units/" + unique("none") + "/slowlog").session(admin)).andExpect(status().isGone());

        // a backup task runs for a few seconds: the unit cannot be started or stopped meanwhile
        Set<String> known = taskIds(admin, unitId);
        // A backup with an empty body is accepted here, unlike the unknown type above.
        mvc.perform(json(put("/v1.0/units/" + unitId + "/backup"), admin, "{}")).andExpect(status().isOk());
        mvc.perform(put("/v1.0/units/" + unitId + "/start").session(admin)).andExpect(status().isConflict());
        mvc.perform(put("/v1.0/units/" + unitId + "/stop").session(admin)).andExpect(status().isConflict());
        // Waiting for the backup to end lets the test finish with no task left running on the
        // unit.
        assertEquals("backup_success", ended(admin, unitId, known).getString("status"));
    }

    /** With the switch manager's unit stopped no address answers: isolate fails, and works again once it runs. */
    @Test
    void isolateFailsWhileSwitchManagerDoesNotAnswer() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject serv = service(admin, "upsql_upproxy_swm");
        // Unit 0 of the switch_manager sub-service, stopped and later started through run like any
        // unit.
        String swm = unitId(serv, "switch_manager", 0);
        String unitId = unitId(serv, "upsql", 1);

        assertEquals("stop_success", run(admin, swm, "stop", "{}").getString("status"));
        JSONObject isolate = run(admin, unitId, "isolate", "{}");
        // The isolate still ends as a task, with isolate_failure and the msg checked below.
        assertEquals("isolate_failure", isolate.getString("status"));
        assertEquals("调用swm隔离接口异常：规定时间内得不到响应", isolate.getString("msg"));

        // Once the switch manager unit runs again, isolating the same unit succeeds.
        assertEquals("start_success", run(admin, swm, "start", "{}").getString("status"));
        assertEquals("isolate_success", run(admin, unitId, "isolate", "{}").getString("status"));
    }
}
