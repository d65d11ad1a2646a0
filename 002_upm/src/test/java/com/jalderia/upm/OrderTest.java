/*
 * Drives the order, task and task-monitor endpoints through MockMvc against one site that is built
 * on first use and shared by every test of the class. The static helpers take an UpmTestBase, so
 * any class in the package can build a complete site (backup storage, area, networking, mixed
 * cluster, hosts, ports, software images) and take an order through saving, approval and execution
 * to a running service. Tests get the site through site(), which also registers a tenant whose new
 * orders are listed as unapproved; the admin session approves and executes them. The timeout test
 * skips the REST layer: it saves a task through TaskDao and runs one monitor pass directly.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.TaskDao;
import com.jalderia.upm.entity.SiteEntity;
import com.jalderia.upm.entity.SubTaskEntity;
import com.jalderia.upm.entity.TaskEntity;
import com.jalderia.upm.task.TaskMonitorTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Orders (save, list, get, update, clone, remove, approve, execute), tasks (list, cancel) and the task timeout monitor. */
class OrderTest extends UpmTestBase {

    /**
     * The six softwares setUpSite registers an image for; its wait compares the count of enabled
     * images with the length of this array.
     */
    static final String[] SOFTWARES = {"upsql_5_7", "switch_manager_1_0", "upproxy_1_0", "upredis_4_0", "sentinel_4_0", "urproxy_1_0"};
    /**
     * Randomizes both the site's private network and the start of the port ranges, so sites from
     * separate runs on one database are unlikely to collide.
     */
    private static final Random RANDOM = new Random();
    /** Port ranges of the test sites, one after another: the switch manager stand-in listens on its service's port. */
    private static final AtomicInteger PORTS = new AtomicInteger(20000 + 20 * RANDOM.nextInt(300));

    /** One site for the tests of this class, and a tenant whose orders wait for approval. */
    private static String site;
    /**
     * Static because JUnit makes a new instance for each test; site() fills tenant before site, so
     * a set-up that throws leaves site null and the next test tries again.
     */
    private static MockHttpSession tenant;

    /**
     * Invoked directly by the timeout test instead of waiting for the scheduler.
     */
    @Resource
    private TaskMonitorTask taskMonitorTask;
    /**
     * Lets runningTask store a task and its sub-task without going through an order.
     */
    @Resource
    private TaskDao taskDao;

    // ------------------------------------------------------------------ reusable set-up

    /**
     * A site with a backup storage, an area, one mixed cluster for every sub-service with a
     * networking, the given number of entered hosts, 20 ports (from a random start) and an enabled image of every
     * software; answers the site id.
     */
    static String setUpSite(UpmTestBase t, MockHttpSession admin, int hosts) throws Exception {
        // The backup storage, area, networking and cluster are the first of their kind on this new
        // site, which is why firstId can take row 0 of each list.
        String siteId = t.registerSite(admin);
        // Gives a prefix such as "10.137.42." with a second octet from 100 to 249; the storage
        // takes .250, the networking .10 to .60 with gateway .1, and host i takes .200+i, so h1 is
        // at .201.
        String net = "10." + (100 + RANDOM.nextInt(150)) + "." + RANDOM.nextInt(256) + ".";
        t.mvc.perform(json(post("/v1.0/backup_storages"), admin, "{\"site\":\"" + siteId + "\",\"name\":\"bs\",\"type\":\"nfs\","
                + "\"ip\":\"" + net + "250\",\"dir\":\"/nfs\",\"mountDir\":\"/mnt/nfs\",\"mountOpts\":\"rw\"}")).andExpect(status().isCreated());
        // Reads the new storage's id back from the site's list, because the create call is only
        // checked for 201 here.
        String storage = firstId(t, admin, "/v1.0/backup_storages?site=" + siteId);
        t.mvc.perform(json(post("/v1.0/areas"), admin, "{\"site\":\"" + siteId + "\",\"name\":\"a\",\"backupStorage\":\"" + storage + "\"}"))
                .andExpect(status().isCreated());
        String area = firstId(t, admin, "/v1.0/areas?site=" + siteId);
        t.mvc.perform(json(post("/v1.0/networkings"), admin, "{\"site\":\"" + siteId + "\",\"name\":\"n\",\"startIp\":\"" + net + "10\","
                + "\"endIp\":\"" + net + "60\",\"prefix\":24,\"gateway\":\"" + net + "1\",\"vlanId\":10}")).andExpect(status().isCreated());
        // The cluster takes this networking and every sub-service the two order definitions use,
        // so orderBody can send each sub-order to the mixed cluster.
        String networking = firstId(t, admin, "/v1.0/networkings?site=" + siteId);
        t.mvc.perform(json(post("/v1.0/clusters"), admin, "{\"area\":\"" + area + "\",\"name\":\"c\",\"mixed\":true,\"definitionSubServs\":"
                + "[\"upsql\",\"switch_manager\",\"upproxy\",\"upredis\",\"sentinel\",\"urproxy\"],\"networkings\":[\"" + networking + "\"],"
                + "\"maxUsage\":80,\"maxHostCount\":10}")).andExpect(status().isCreated());
        String cluster = firstId(t, admin, "/v1.0/clusters?site=" + siteId);
        // With hosts == 0 no host is created; failedMgmTaskEndsTaskAsFailure uses such a site so
        // that the create task fails.
        for (int i = 1; i <= hosts; i++) {
            t.mvc.perform(json(post("/v1.0/hosts"), admin, "{\"cluster\":\"" + cluster + "\",\"name\":\"h" + i + "\",\"sshIp\":\"" + net + (200 + i)
                    + "\",\"sshUser\":\"root\",\"sshPassword\":\"pw\",\"port\":22,\"room\":\"r\",\"seat\":\"s" + i + "\",\"hddDev\":\"/dev/sdb\","
                    + "\"ssdDev\":\"\",\"maxContainer\":20}")).andExpect(status().isCreated());
        }
        // Puts every host of the site into service through its /input call; the wait below then
        // expects all of them to report status "enable".
        for (Object host : t.call(get("/v1.0/hosts?site=" + siteId).session(admin)).getJSONArray("data")) {
            t.mvc.perform(put("/v1.0/hosts/" + ((JSONObject) host).getString("id") + "/input").session(admin)).andExpect(status().isOk());
        }
        // Takes 20 ports that no other site of this run has: with a start of 20040, the ports are
        // 20040 to 20059.
        int port = portRange();
        t.mvc.perform(json(post("/v1.0/ports"), admin, "{\"site\":\"" + siteId + "\",\"startPort\":" + port + ",\"endPort\":" + (port + 19) + "}"))
                .andExpect(status().isCreated());
        for (String software : SOFTWARES) {
            t.mvc.perform(json(post("/v1.0/softwares/images"), admin, "{\"site\":\"" + siteId + "\",\"definitionSubServSoftware\":\"software_"
                    + software + "\",\"patchVersion\":1,\"buildVersion\":1}")).andExpect(status().isCreated());
        }
        // Host input and image enabling complete after their calls return, so the helper polls
        // until both counts reach their targets. getString gives "true" for a boolean field, which
        // is what the image count matches.
        await(() -> count(t, admin, "/v1.0/hosts?site=" + siteId, "status", "enable") == hosts
                && count(t, admin, "/v1.0/softwares/images?site=" + siteId, "enabled", "true") == SOFTWARES.length);
        return siteId;
    }

    /** The first of 20 ports no other test site has. */
    static int portRange() {
        // getAndAdd gives each caller its own block, even from parallel threads: 20000, then
        // 20020, 20040 and so on.
        return PORTS.getAndAdd(20);
    }

    /** The body of an order of the service definition whose sub-services go to the mixed cluster. */
    static String orderBody(String siteId, String definitionServ, String servName) {
        // Any definition that does not start with "upsql" is given the redis triple;
        // orderCheckRefusals depends on this when it renames the definition in the body to
        // "nosuch" after the sub-services were already chosen.
        String subServs = definitionServ.startsWith("upsql") ? "upsql,switch_manager,upproxy" : "upredis,sentinel,urproxy";
        StringBuilder body = new StringBuilder("{\"site\":\"" + siteId + "\",\"definitionServ\":\"" + definitionServ
                + "\",\"servName\":\"" + servName + "\",\"definitionSubServs\":[");
        for (String name : subServs.split(",")) {
            // Adds a comma before every entry except the first, which directly follows the '['.
            // For "upsql_upproxy_swm" the list becomes
            // [{"name":"upsql","mixed":true},{"name":"switch_manager","mixed":true},{"name":"upproxy","mixed":true}].
            body.append(body.charAt(body.length() - 1) == '[' ? "" : ",").append("{\"name\":\"").append(name).append("\",\"mixed\":true}");
        }
        return body.append("]}").toString();
    }

    /**
     * Orders a service of the definition on the site as the admin, approves and executes the order
     * unless it was approved on saving, waits for its create task and answers the service id.
     */
    static String runningService(UpmTestBase t, MockHttpSession admin, String siteId, String definitionServ) throws Exception {
        // unique keeps service names distinct across tests that share the site, so the conflict
        // check on names does not refuse an order.
        String servName = unique("s");
        String servId = order(t, admin, siteId, orderBody(siteId, definitionServ, servName), servName);
        // Polls because the create task runs after execution returns; the test fails if the task
        // never reaches create_success.
        await(() -> "create_success".equals(createTask(t, admin, servId).getString("status")));
        return servId;
    }

    /** Saves the order as the admin, approves and executes it unless that was done on saving; answers the service id. */
    static String order(UpmTestBase t, MockHttpSession admin, String siteId, String body, String servName) throws Exception {
        t.mvc.perform(json(post("/v1.0/orders"), admin, body)).andExpect(status().isCreated());
        // Saved orders and services are listed under the given name with "001" appended, so the
        // order for "s7" is found as "s7001".
        JSONObject order = find(t.list("/v1.0/orders?site=" + siteId, admin), "servName", servName + "001");
        // Approval and execution are sent only when the listed order is still "unapproved"; any
        // other status skips both calls.
        if ("unapproved".equals(order.getString("status"))) {
            t.mvc.perform(json(put("/v1.0/orders/" + order.getString("id") + "/approve"), admin, "{\"status\":\"approved\"}")).andExpect(status().isOk());
            t.mvc.perform(put("/v1.0/orders/" + order.getString("id") + "/execution").session(admin)).andExpect(status().isOk());
        }
        return find(t.list("/v1.0/servs?site=" + siteId, admin), "servName", servName + "001").getString("id");
    }

    /** The create task of the service. */
    static JSONObject createTask(UpmTestBase t, MockHttpSession session, String servId) throws Exception {
        // Takes the first task of the object; listTasksOfAnObject shows that a new service has
        // exactly one.
        return t.call(get("/v1.0/tasks?obj_id=" + servId).session(session)).getJSONArray("data").getJSONObject(0);
    }

    private static String firstId(UpmTestBase t, MockHttpSession session, String url) throws Exception {
        return t.call(get(url).session(session)).getJSONArray("data").getJSONObject(0).getString("id");
    }

    /**
     * Counts the rows whose field, read as a string, equals the value. A missing field reads as
     * null and is not counted.
     */
    private static int count(UpmTestBase t, MockHttpSession session, String url, String key, String value) throws Exception {
        int count = 0;
        for (Object row : t.call(get(url).session(session)).getJSONArray("data")) {
            count += value.equals(((JSONObject) row).getString(key)) ? 1 : 0;
        }
        return count;
    }

    /**
     * Builds the shared site on the first call, with two hosts, and signs in a new tenant with a
     * fixed password; later calls just return the stored id.
     */
    private String site() throws Exception {
        if (site == null) {
            MockHttpSession admin = loginAdmin();
            String siteId = setUpSite(this, admin, 2);
            tenant = login(registerTenant(admin, "pw123456"), "pw123456");
            site = siteId;
        }
        return site;
    }

    /** A new unapproved order of the tenant; answers it as listed. */
    private JSONObject tenantOrder(String definitionServ) throws Exception {
        String servName = unique("o");
        String siteId = site();
        mvc.perform(json(post("/v1.0/orders"), tenant, orderBody(siteId, definitionServ, servName))).andExpect(status().isCreated());
        // The tenant's order list is read without a site filter, so the name lookup must be unique
        // across all orders that tenant can see.
        return find(call(get("/v1.0/orders").session(tenant)).getJSONArray("data"), "servName", servName + "001");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void saveListAndGetOrder() throws Exception {
        // The first order of a tenant must wait for approval and gets one sub-order for each of
        // the three sub-services in orderBody.
        JSONObject listed = tenantOrder("upsql_upproxy_swm");
        assertEquals("unapproved", listed.getString("status"));
        assertEquals(3, listed.getJSONArray("subOrders").size());

        // The sub-order filter checks that upsql received the architecture arch_upsql_m1_sb1 when
        // orderBody sent none.
        mvc.perform(get("/v1.0/orders/" + listed.getString("id")).session(tenant))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.servTypeName").value("upsql_upproxy_swm"))
                .andExpect(jsonPath("$.data.siteId").value(site()))
                .andExpect(jsonPath("$.data.subOrders[?(@.type == 'upsql')].archId").value("arch_upsql_m1_sb1"));

        // The same order must be left out by a serv_type filter for the other definition and
        // returned by the filter for its own.
        JSONArray unapprovedSentinel = call(get("/v1.0/orders?status=unapproved&serv_type=upredis_urproxy_sentinel&site=" + site())
                .session(tenant)).getJSONArray("data");
        assertNull(find(unapprovedSentinel, "id", listed.getString("id")));
        JSONArray unapprovedSwm = call(get("/v1.0/orders?status=unapproved&serv_type=upsql_upproxy_swm").session(tenant)).getJSONArray("data");
        assertNotNull(find(unapprovedSwm, "id", listed.getString("id")));
    }

    @Test
    void updateOrderChangesSubOrder() throws Exception {
        String id = tenantOrder("upsql_upproxy_swm").getString("id");
        // The update names only the upsql sub-service and only that sub-order is checked; the
        // fields sent as arch and scale come back as archId and scaleId.
        mvc.perform(json(put("/v1.0/orders/" + id), tenant, "{\"definitionSubServs\":[{\"name\":\"upsql\",\"arch\":\"arch_upsql_m1_sb1_s1\","
                + "\"scale\":\"scale_upsql_4c8g\",\"dataDirSize\":30,\"networkBandwidth\":100}]}")).andExpect(status().isOk());

        JSONObject upsql = find(call(get("/v1.0/orders/" + id).session(tenant)).getJSONObject("data").getJSONArray("subOrders"), "type", "upsql");
        assertEquals("arch_upsql_m1_sb1_s1", upsql.getString("archId"));
        assertEquals("scale_upsql_4c8g", upsql.getString("scaleId"));
        assertEquals(30, upsql.getIntValue("dataDirSize"));
        assertEquals(100, upsql.getIntValue("networkBandwidth"));
    }

    @Test
    void cloneOrderMakesNumberedUnapprovedCopies() throws Exception {
        JSONObject order = tenantOrder("upredis_urproxy_sentinel");
        // cnt=2 asks for two copies; they continue the numbering of the source, so "o5001" gains
        // "o5002" and "o5003".
        mvc.perform(post("/v1.0/orders/" + order.getString("id") + "/clone?cnt=2").session(tenant)).andExpect(status().isCreated());

        JSONArray orders = call(get("/v1.0/orders").session(tenant)).getJSONArray("data");
        // Drops "001" to recover the base name the copies are numbered from.
        String name = order.getString("servName").replace("001", "");
        for (String no : new String[] {"002", "003"}) {
            JSONObject copy = find(orders, "servName", name + no);
            assertEquals("unapproved", copy.getString("status"));
            assertEquals(3, copy.getJSONArray("subOrders").size());
        }
    }

    @Test
    void removeOrder() throws Exception {
        String id = tenantOrder("upsql_upproxy_swm").getString("id");
        mvc.perform(delete("/v1.0/orders/" + id).session(tenant)).andExpect(status().isNoContent());
        // A removed order reads as 410 Gone, the same answer as an id that never existed.
        mvc.perform(get("/v1.0/orders/" + id).session(tenant)).andExpect(status().isGone());
    }

    @Test
    void approveAndExecuteOrdersIntoRunningServices() throws Exception {
        MockHttpSession admin = loginAdmin();
        // Runs the whole lifecycle once for each of the two definitions the site supports.
        for (String definitionServ : new String[] {"upsql_upproxy_swm", "upredis_urproxy_sentinel"}) {
            JSONObject order = tenantOrder(definitionServ);
            mvc.perform(json(put("/v1.0/orders/" + order.getString("id") + "/approve"), admin, "{\"status\":\"approved\"}")).andExpect(status().isOk());
            mvc.perform(put("/v1.0/orders/" + order.getString("id") + "/execution").session(admin)).andExpect(status().isOk());

            // The order's servName already carries "001", so it matches the service name exactly.
            String servId = find(call(get("/v1.0/servs?site=" + site()).session(admin)).getJSONArray("data"), "servName", order.getString("servName"))
                    .getString("id");
            // Polls through the tenant's session, which shows that the tenant can read the task of
            // its own service.
            await(() -> "create_success".equals(createTask(this, tenant, servId).getString("status")));
            assertEquals("executed", call(get("/v1.0/orders/" + order.getString("id")).session(tenant)).getJSONObject("data").getString("status"));
            JSONObject serv = call(get("/v1.0/servs/" + servId).session(admin)).getJSONObject("data");
            assertEquals(true, serv.getBoolean("createSuccessFlg"));
            assertEquals(3, serv.getJSONArray("subServs").size());
            // Every unit of every sub-service must have a container name and a running container.
            for (Object subServ : serv.getJSONArray("subServs")) {
                for (Object unit : ((JSONObject) subServ).getJSONArray("units")) {
                    assertNotNull(((JSONObject) unit).getString("relateName"));
                    assertEquals("running", ((JSONObject) unit).getString("containerStatus"));
                }
            }
        }
    }

    @Test
    void listTasksOfAnObject() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = runningService(this, admin, site(), "upsql_upproxy_swm");
        JSONArray tasks = call(get("/v1.0/tasks?obj_id=" + servId).session(admin)).getJSONArray("data");
        // Exactly one task, bound to the shared site and given an end time once create_success was
        // reached.
        assertEquals(1, tasks.size());
        assertEquals(site(), tasks.getJSONObject(0).getString("siteId"));
        assertNotNull(tasks.getJSONObject(0).getString("endDateTime"));
    }

    @Test
    void cancelOfCreateTaskIsRefused() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = runningService(this, admin, site(), "upredis_urproxy_sentinel");
        String taskId = createTask(this, admin, servId).getString("id");
        // The create task has already ended with create_success when the cancel is sent; an
        // unknown task id gives 410 instead.
        mvc.perform(put("/v1.0/tasks/" + taskId + "/cancel").session(admin)).andExpect(status().isBadRequest());
        mvc.perform(put("/v1.0/tasks/" + unique("none") + "/cancel").session(admin)).andExpect(status().isGone());
    }

    // ------------------------------------------------------------------ rules

    @Test
    void orderCheckRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        // The base name without "001" is already taken, so saving another order under it gives
        // 409.
        String taken = tenantOrder("upsql_upproxy_swm").getString("servName").replace("001", "");
        mvc.perform(json(post("/v1.0/orders"), admin, orderBody(site(), "upsql_upproxy_swm", taken))).andExpect(status().isConflict());
        // orderBody still picks the upsql sub-services; only the definition is replaced by
        // "nosuch", and that gives 400.
        mvc.perform(json(post("/v1.0/orders"), admin, orderBody(site(), "upsql_upproxy_swm", unique("o")).replace("\"upsql_upproxy_swm\"", "\"nosuch\"")))
                .andExpect(status().isBadRequest());
        // A site id that does not exist gives 410 before any other check.
        mvc.perform(json(post("/v1.0/orders"), admin, orderBody(unique("nosite"), "upsql_upproxy_swm", unique("o")))).andExpect(status().isGone());

        String id = tenantOrder("upsql_upproxy_swm").getString("id");
        // An approval with no status gives 400, and "unapprove" without a msg also gives 400; in
        // orderNotApprovedCannotBeExecuted the same status sent with a msg gives 200.
        mvc.perform(json(put("/v1.0/orders/" + id + "/approve"), admin, "{}")).andExpect(status().isBadRequest());
        mvc.perform(json(put("/v1.0/orders/" + id + "/approve"), admin, "{\"status\":\"unapprove\"}")).andExpect(status().isBadRequest());
        // Only the admin can approve: the tenant gets 403, the admin's first approval 200 and a
        // second approval 409.
        mvc.perform(json(put("/v1.0/orders/" + id + "/approve"), tenant, "{\"status\":\"approved\"}")).andExpect(status().isForbidden());
        mvc.perform(json(put("/v1.0/orders/" + id + "/approve"), admin, "{\"status\":\"approved\"}")).andExpect(status().isOk());
        mvc.perform(json(put("/v1.0/orders/" + id + "/approve"), admin, "{\"status\":\"approved\"}")).andExpect(status().isConflict());

        String none = unique("none");
        // Reading, removing and cloning an unknown order all give 410.
        mvc.perform(get("/v1.0/orders/" + none).session(admin)).andExpect(status().isGone());
        mvc.perform(delete("/v1.0/orders/" + none).session(admin)).andExpect(status().isGone());
        mvc.perform(post("/v1.0/orders/" + none + "/clone").session(admin)).andExpect(status().isGone());
    }

    @Test
    void orderWithServiceCannotBeRemoved() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = runningService(this, admin, site(), "upsql_upproxy_swm");
        // The task's objName is the service name with its "001", which is also the servName the
        // order is listed under.
        String servName = createTask(this, admin, servId).getString("objName");
        String orderId = find(call(get("/v1.0/orders").session(admin)).getJSONArray("data"), "servName", servName).getString("id");
        mvc.perform(delete("/v1.0/orders/" + orderId).session(admin)).andExpect(status().isConflict());
    }

    @Test
    void orderNotApprovedCannotBeExecuted() throws Exception {
        MockHttpSession admin = loginAdmin();
        String unapproved = tenantOrder("upsql_upproxy_swm").getString("id");
        // Execution gives 409 both for an order still waiting for approval and for one that was
        // rejected; the rejected order keeps the status "unapprove".
        mvc.perform(put("/v1.0/orders/" + unapproved + "/execution").session(admin)).andExpect(status().isConflict());

        String rejected = tenantOrder("upredis_urproxy_sentinel").getString("id");
        mvc.perform(json(put("/v1.0/orders/" + rejected + "/approve"), admin, "{\"status\":\"unapprove\",\"msg\":\"no\"}")).andExpect(status().isOk());
        mvc.perform(put("/v1.0/orders/" + rejected + "/execution").session(admin)).andExpect(status().isConflict());
        assertEquals("unapprove", call(get("/v1.0/orders/" + rejected).session(admin)).getJSONObject("data").getString("status"));
    }

    /** A refused clone ends its transaction: what is saved afterwards on the same thread is listed. */
    @Test
    void refusedCloneLeavesLaterReadsCurrent() throws Exception {
        // Called only for its effect: it builds the site and signs in the tenant before the clone
        // is sent.
        site();
        mvc.perform(post("/v1.0/orders/" + unique("none") + "/clone").session(tenant)).andExpect(status().isGone());
        // find returns null when the new order is not listed, so a stale read after the refused
        // clone fails this assertion.
        assertNotNull(tenantOrder("upsql_upproxy_swm"));
    }

    @Test
    void failedMgmTaskEndsTaskAsFailure() throws Exception {
        MockHttpSession admin = loginAdmin();
        // A site with no hosts still has ports and images, so only placing the containers can
        // fail.
        String hostless = setUpSite(this, admin, 0);
        String servName = unique("f");
        String servId = order(this, admin, hostless, orderBody(hostless, "upsql_upproxy_swm", servName), servName);

        // Waits for an end time, not a particular status, because the test must see the failure
        // and not a success.
        await(() -> createTask(this, admin, servId).getString("endDateTime") != null);
        JSONObject task = createTask(this, admin, servId);
        assertEquals("create_failure", task.getString("status"));
        // The task message must name the missing host; it is passed as the assertion message so
        // that any other text shows up in the test report.
        assertTrue(task.getString("msg").contains("no registered, enabled host"), task.getString("msg"));
        assertEquals(false, call(get("/v1.0/servs/" + servId).session(admin)).getJSONObject("data").getBoolean("createSuccessFlg"));
    }

    @Test
    void timeoutMonitorEndsOverdueSubTasksAsUnknown() throws Exception {
        // The first task started an hour ago with a timeout of 1000 and the second started a
        // second ago with a timeout of 3600000; in milliseconds or in seconds, the first is past
        // its timeout and the second is not.
        String overdue = runningTask(3600_000L, 1000);
        String current = runningTask(1000L, 3600_000);

        // One monitor pass, run on the test thread so the results can be checked right after it.
        taskMonitorTask.doTaskMonitor();

        MockHttpSession admin = loginAdmin();
        JSONObject ended = call(get("/v1.0/tasks?obj_id=" + overdue).session(admin)).getJSONArray("data").getJSONObject(0);
        // The overdue task ends with status "unknown" and an end time, while the current one stays
        // create_running.
        assertEquals("unknown", ended.getString("status"));
        assertNotNull(ended.getString("endDateTime"));
        assertEquals("create_running", call(get("/v1.0/tasks?obj_id=" + current).session(admin)).getJSONArray("data").getJSONObject(0).getString("status"));
    }

    /** Saves a create task whose one sub-task runs since the given time with the given timeout; answers the task's object id. */
    private String runningTask(long startedMillisAgo, int timeout) throws Exception {
        TaskEntity task = new TaskEntity();
        // Every id is unique, so tasks from earlier runs or other tests are never found by obj_id.
        task.setId(unique("task"));
        SiteEntity siteEntity = new SiteEntity();
        siteEntity.setId(site());
        task.setSite(siteEntity);
        task.setObjType("serv");
        task.setObjId(unique("obj"));
        // The object name repeats the id; only the id is used to find the task again.
        task.setObjName(task.getObjId());
        task.setActionType("create");
        task.setStatus("create_running");
        task.setOwner("admin");
        task.setStartDateTime(new Date(System.currentTimeMillis() - startedMillisAgo));
        SubTaskEntity subTask = new SubTaskEntity();
        subTask.setId(unique("sub"));
        subTask.setObjType("subserv");
        // The sub-task points at the same object as its task.
        subTask.setObjId(task.getObjId());
        subTask.setActionType("create");
        subTask.setAsync(true);
        subTask.setPriority(1);
        subTask.setTimeout(timeout);
        subTask.setStatus("running");
        // The sub-task starts with its task, so the chosen age applies to both.
        subTask.setStartDateTime(task.getStartDateTime());
        List<SubTaskEntity> subTasks = new ArrayList<>();
        subTasks.add(subTask);
        task.setSubTasks(subTasks);
        // The task row is saved first; saveRelativeSubTask is then given the same entity, which
        // carries the sub-task list.
        taskDao.save(task);
        taskDao.saveRelativeSubTask(task);
        return task.getObjId();
    }
}
