/*
 * Drives the service endpoints under /v1.0/servs through MockMvc as the admin. Each test checks
 * status codes, the status of the ended task, and what the service, its sub-services, databases
 * and users show afterwards. A site with a registered port range is created on first use and kept
 * in a static field, and so is one running service of each of two definitions. Tests that only
 * read or add to those services share them, while the scale, stop/start and remove tests get their
 * services through service instead. Asynchronous operations are followed by latestTaskStatus,
 * which blocks until the service's latest task has an end time and only then reads its status.
 */
package com.jalderia.upm;

import static com.jalderia.upm.OrderTest.createTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Services (list, get, update, start, stop, redo, transfer, remove, download), subservices and configs, databases, service and direct users. */
class ServTest extends UpmTestBase {

    /** A site of this class with a second range of ports, and a running service of each definition on it. */
    private static String site;
    /**
     * Id of the shared upsql_upproxy_swm service, null until upsql first asks for it; static so it
     * outlives the per-test instances JUnit Jupiter creates by default.
     */
    private static String upsql;
    /**
     * Id of the shared upredis_urproxy_sentinel service, filled by upredis on first use in the
     * same way.
     */
    private static String upredis;

    // ------------------------------------------------------------------ set-up

    private String site(MockHttpSession admin) throws Exception {
        // Sets up the site once per class run. After setUpSite, port ranges are posted until one
        // is accepted with 201, each attempt taking a fresh start from portRange and covering 20
        // ports with both ends included: a start of 30000 gives 30000 to 30019. Any other status
        // simply leads to another try with a new start.
        if (site == null) {
            String siteId = OrderTest.setUpSite(this, admin, 2);
            int status = 0;
            while (status != 201) {
                int port = OrderTest.portRange();
                status = send(post("/v1.0/ports"), admin, "{\"site\":\"" + siteId + "\",\"startPort\":" + port + ",\"endPort\":" + (port + 19) + "}");
            }
            // Stored only after the ports are in place, so if a call above throws, the field stays
            // null and the next test builds a new site instead of reusing one without ports.
            site = siteId;
        }
        return site;
    }

    /**
     * Answers the id runningService gives for the definition on the shared site; unlike upsql and
     * upredis it caches nothing, so each call goes to runningService again.
     */
    private String service(MockHttpSession admin, String definitionServ) throws Exception {
        return OrderTest.runningService(this, admin, site(admin), definitionServ);
    }

    /**
     * Asks for the shared upsql service only on the first call and answers the cached id
     * afterwards.
     */
    private String upsql(MockHttpSession admin) throws Exception {
        if (upsql == null) {
            upsql = service(admin, "upsql_upproxy_swm");
        }
        return upsql;
    }

    /**
     * Same caching as upsql, for the shared upredis service.
     */
    private String upredis(MockHttpSession admin) throws Exception {
        if (upredis == null) {
            upredis = service(admin, "upredis_urproxy_sentinel");
        }
        return upredis;
    }

    /**
     * With no body only the session is attached; otherwise json adds the body along with the
     * session, and call parses the response.
     */
    private JSONObject answer(MockHttpServletRequestBuilder request, MockHttpSession session, String body) throws Exception {
        return call(body == null ? request.session(session) : json(request, session, body));
    }

    /** Waits for the service's latest task to end and answers its status. */
    private String latestTaskStatus(MockHttpSession session, String servId) throws Exception {
        // Polls until the task has an end time; the status is then read from a second createTask
        // fetch made after the wait, since the lambda cannot hand back what it saw.
        await(() -> createTask(this, session, servId).getString("endDateTime") != null);
        return createTask(this, session, servId).getString("status");
    }

    private JSONObject subServ(MockHttpSession session, String servId, String type) throws Exception {
        // Only the first entry of the sub-service list of that type is used.
        return list("/v1.0/servs/" + servId + "/subservs/" + type, session).getJSONObject(0);
    }

    // ------------------------------------------------------------------ services

    @Test
    void listAndGetService() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = upsql(admin);
        // Filters the list by site and definition, then picks the shared service by id; a
        // upsql_upproxy_swm service is expected to carry three sub-services.
        JSONObject listed = find(list("/v1.0/servs?site=" + site(admin) + "&serv_type=upsql_upproxy_swm", admin), "id", servId);
        assertEquals(3, listed.getJSONArray("subServs").size());

        // The single GET must agree with the list on the name, and report the create as successful
        // and the service as passing.
        JSONObject serv = answer(get("/v1.0/servs/" + servId), admin, null).getJSONObject("data");
        assertEquals(listed.getString("servName"), serv.getString("servName"));
        assertEquals(true, serv.getBoolean("createSuccessFlg"));
        assertEquals("passing", serv.getString("availableStatus"));
    }

    @Test
    void updateScalesUpTheDataSubService() throws Exception {
        MockHttpSession admin = loginAdmin();
        // A service from service rather than the shared one, so scaling it leaves the shared upsql
        // as the other tests expect it.
        String servId = service(admin, "upsql_upproxy_swm");
        // type=scale_up selects the operation; only the upsql sub-service is named, asking for the
        // scale_upsql_4c8g scale and a dataDirSize of 30.
        assertEquals(200, send(put("/v1.0/servs/" + servId + "?type=scale_up"), admin,
                "{\"definitionSubServs\":[{\"name\":\"upsql\",\"scale\":\"scale_upsql_4c8g\",\"dataDirSize\":30}]}"));

        // Waits for the scale task before reading sub-services, so the 4C8G scale name and the 4
        // CPUs of the first unit are read after the change.
        assertEquals("scale_up_success", latestTaskStatus(admin, servId));
        JSONObject upsqlSubServ = subServ(admin, servId, "upsql");
        assertEquals("4C8G", upsqlSubServ.getString("scaleName"));
        assertEquals(4, upsqlSubServ.getJSONArray("units").getJSONObject(0).getIntValue("cpuCount"));
    }

    @Test
    void stopAndStartService() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = service(admin, "upsql_upproxy_swm");
        // The start is sent only after the stop task has ended; servCheckRefusals shows a second
        // operation is refused with 409 while a task still runs.
        assertEquals(200, send(put("/v1.0/servs/" + servId + "/stop"), admin, null));
        assertEquals("stop_success", latestTaskStatus(admin, servId));
        assertEquals("stopped", subServ(admin, servId, "upsql").getJSONArray("units").getJSONObject(0).getString("containerStatus"));

        assertEquals(200, send(put("/v1.0/servs/" + servId + "/start"), admin, null));
        assertEquals("start_success", latestTaskStatus(admin, servId));
        assertEquals("running", subServ(admin, servId, "upsql").getJSONArray("units").getJSONObject(0).getString("containerStatus"));
    }

    @Test
    void redoRecreatesAServiceWhoseCreateFailed() throws Exception {
        MockHttpSession admin = loginAdmin();
        // The order on this site is expected to end in create_failure; adding a host below is what
        // lets redo succeed.
        String hostless = OrderTest.setUpSite(this, admin, 0);
        String servName = unique("r");
        String servId = OrderTest.order(this, admin, hostless, OrderTest.orderBody(hostless, "upsql_upproxy_swm", servName), servName);
        assertEquals("create_failure", latestTaskStatus(admin, servId));

        String cluster = list("/v1.0/clusters?site=" + hostless, admin).getJSONObject(0).getString("id");
        String net = list("/v1.0/networkings?site=" + hostless, admin).getJSONObject(0).getString("startIp").replaceAll("\\d+$", "");
        assertEquals(201, send(post("/v1.0/hosts"), admin, "{\"cluster\":\"" + cluster + "\",\"name\":\"h\",\"sshIp\":\"" + net + "201\","
                + "\"sshUser\":\"root\",\"sshPassword\":\"pw\",\"port\":22,\"room\":\"r\",\"seat\":\"s\",\"hddDev\":\"/dev/sdb\",\"ssdDev\":\"\",\"maxContainer\":20}"));
        String host = list("/v1.0/hosts?site=" + hostless, admin).getJSONObject(0).getString("id");
        // Putting the host to input starts an asynchronous step; redo is sent only once the listed
        // host reports enable.
        assertEquals(200, send(put("/v1.0/hosts/" + host + "/input"), admin, null));
        await(() -> "enable".equals(list("/v1.0/hosts?site=" + hostless, admin).getJSONObject(0).getString("status")));

        // Redo on the failed service must now end in create_success, and the service must then
        // report createSuccessFlg true.
        assertEquals(200, send(put("/v1.0/servs/" + servId + "/redo"), admin, null));
        assertEquals("create_success", latestTaskStatus(admin, servId));
        assertEquals(true, answer(get("/v1.0/servs/" + servId), admin, null).getJSONObject("data").getBoolean("createSuccessFlg"));
    }

    @Test
    void transferServiceToAnotherOwner() throws Exception {
        MockHttpSession admin = loginAdmin();
        String system = unique("b");
        // A business system with one subsystem is made so the service can be tagged with the
        // subsystem id.
        assertEquals(201, send(post("/v1.0/business_systems"), admin, "{\"name\":\"" + system + "\",\"description\":\"d\"}"));
        String systemId = find(list("/v1.0/business_systems", admin), "name", system).getString("id");
        assertEquals(201, send(post("/v1.0/business_subsystems"), admin, "{\"businessSystem\":\"" + systemId + "\",\"name\":\"sub\"}"));
        String subId = answer(get("/v1.0/business_systems/" + systemId), admin, null).getJSONObject("data")
                .getJSONArray("businessSubSystems").getJSONObject(0).getString("id");
        String servName = unique("t");
        String body = OrderTest.orderBody(site(admin), "upsql_upproxy_swm", servName);
        // Reuses the order body with the tag spliced in: its last character, the closing brace, is
        // dropped and the tag field plus a new brace appended, so {"a":1} becomes
        // {"a":1,"tag":"id"}. This needs orderBody to end in a brace.
        String servId = OrderTest.order(this, admin, site(admin), body.substring(0, body.length() - 1) + ",\"tag\":\"" + subId + "\"}", servName);
        assertEquals("create_success", latestTaskStatus(admin, servId));
        // A new tenant with a known password, so the test can log in as it after the transfer.
        String tenant = registerTenant(admin, "pw123456");

        // Transfer names the new owner by username; the owner must change while the business
        // system name from the tag stays, and the service must show up in the tenant's own list.
        assertEquals(200, send(put("/v1.0/servs/" + servId + "/transfer"), admin, "{\"username\":\"" + tenant + "\"}"));
        JSONObject serv = answer(get("/v1.0/servs/" + servId), admin, null).getJSONObject("data");
        assertEquals(tenant, serv.getString("owner"));
        assertEquals(system, serv.getString("businessSystemName"));
        assertNotNull(find(list("/v1.0/servs", login(tenant, "pw123456")), "id", servId));
    }

    @Test
    void removeService() throws Exception {
        MockHttpSession admin = loginAdmin();
        // A service of its own, since removing the shared upredis would break the tests that use
        // it.
        String servId = service(admin, "upredis_urproxy_sentinel");
        assertEquals(204, send(delete("/v1.0/servs/" + servId), admin, null));
        assertEquals("remove_success", latestTaskStatus(admin, servId));
        // Once removed, the service is gone and GET answers 410.
        assertEquals(410, send(get("/v1.0/servs/" + servId), admin, null));
    }

    @Test
    void downloadServiceListAsWorkbook() throws Exception {
        MockHttpSession admin = loginAdminInContext();
        String servId = upsql(admin);
        String servName = answer(get("/v1.0/servs/" + servId), admin, null).getJSONObject("data").getString("servName");

        // Uses mvc directly because the body is a binary XLS workbook, not the JSON that call
        // parses.
        byte[] xls = mvc.perform(get("/v1.0/servs/download?site=" + site(admin) + "&serv_type=upsql_upproxy_swm").session(admin))
                .andReturn().getResponse().getContentAsByteArray();
        // The bytes are read as an HSSF (.xls) workbook, which try-with-resources closes.
        try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            Sheet sheet = wb.getSheetAt(0);
            int units = 0;
            // Data starts at row index 2. A row whose column 6 holds the service name begins that
            // service, with the owner in column 1; the rows after it with an empty column 6 are
            // its further units.
            for (int i = 2; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (servName.equals(row.getCell(6).getStringCellValue())) {
                    assertEquals("admin", row.getCell(1).getStringCellValue());
                    // Counts the first row (j == i) and each following row until one with a
                    // non-empty column 6 or the sheet's end. With the name at row 2, rows 3 to 6
                    // blank and row 7 another service, j runs from 2 to 6, giving 5 units.
                    for (int j = i; j <= sheet.getLastRowNum() && (j == i || sheet.getRow(j).getCell(6).getStringCellValue().isEmpty()); j++) {
                        units++;
                    }
                }
            }
            // Five unit rows are expected for the shared upsql_upproxy_swm service.
            assertEquals(5, units);
        }
    }

    // ------------------------------------------------------------------ subservices and configs

    @Test
    void listSubServicesAndChangeAConfig() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = upsql(admin);
        // The upsql sub-service of the shared service is expected to hold 2 units and the
        // arch_upsql_m1_sb1 arch.
        JSONObject upsqlSubServ = subServ(admin, servId, "upsql");
        assertEquals(2, upsqlSubServ.getJSONArray("units").size());
        assertEquals("arch_upsql_m1_sb1", upsqlSubServ.getString("archId"));

        // A unique key, so the config found afterwards is the one this run wrote even on the
        // shared service.
        String key = unique("k");
        // The config PUT takes an array of name and value pairs; the value is sent as a string and
        // read back as the string 500.
        assertEquals(200, send(put("/v1.0/servs/" + servId + "/subservs/upsql/configs"), admin, "[{\"name\":\"" + key + "\",\"value\":\"500\"}]"));
        JSONObject config = find(list("/v1.0/servs/" + servId + "/subservs/upsql/configs", admin), "name", key);
        assertEquals("500", config.getString("value"));
    }

    @Test
    void saveAndReadConfigContent() throws Exception {
        MockHttpSession admin = loginAdmin();
        String servId = upsql(admin);
        // Content holds a newline and quotes; building the body with JSONObject escapes them,
        // where plain concatenation would put a raw newline into the JSON string.
        String content = "[proxy]\nname = '" + unique("c") + "'";
        assertEquals(201, send(post("/v1.0/servs/" + servId + "/subservs/upproxy/config_contents"), admin,
                new JSONObject().fluentPut("content", content).toJSONString()));
        // The GET answers the stored text in data as a string, which must equal what was sent
        // character for character.
        assertEquals(content, answer(get("/v1.0/servs/" + servId + "/subservs/upproxy/config_contents"), admin, null).getString("data"));

        // Content of a single space is refused with 400, so blank content does not pass the check.
        assertEquals(400, send(post("/v1.0/servs/" + servId + "/subservs/upproxy/config_contents"), admin, "{\"content\":\" \"}"));
    }

    // ------------------------------------------------------------------ databases

    @Test
    void addListChangeAndRemoveDatabases() throws Exception {
        MockHttpSession admin = loginAdmin();
        String url = "/v1.0/servs/" + upsql(admin) + "/databases";
        // Two unique names, so the list checks see only this test's databases on the shared
        // service.
        String one = unique("db");
        String two = unique("db");
        assertEquals(201, send(post(url), admin, "{\"name\":\"" + one + "\",\"characterSet\":\"utf8mb4\"}"));
        assertEquals(201, send(post(url), admin, "{\"name\":\"" + two + "\",\"characterSet\":\"utf8\"}"));
        assertEquals("utf8mb4", find(list(url, admin), "name", one).getString("characterSet"));
        assertEquals(one, answer(get(url + "/" + one), admin, null).getJSONObject("data").getString("name"));

        // Changes only the character set of the second database, then removes the first; the final
        // list must lack the first and show gbk for the second.
        assertEquals(200, send(put(url + "/" + two), admin, "{\"characterSet\":\"gbk\"}"));
        assertEquals(204, send(delete(url + "/" + one), admin, null));
        JSONArray databases = list(url, admin);
        assertNull(find(databases, "name", one));
        assertEquals("gbk", find(databases, "name", two).getString("characterSet"));
    }

    @Test
    void databaseCheckRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        // A service id that does not exist, to see which checks answer before the service is
        // looked up.
        String url = "/v1.0/servs/" + unique("none") + "/databases";
        // A 33-character name gets 400 even though the service is missing, so the name length is
        // checked before the lookup; the next two posts on the missing service get 410.
        assertEquals(400, send(post(url), admin, "{\"name\":\"" + "d".repeat(33) + "\",\"characterSet\":\"utf8\"}"));
        assertEquals(410, send(post(url), admin, "{\"name\":\"d\",\"characterSet\":\"nosuch\"}"));
        assertEquals(410, send(post(url), admin, "{\"name\":\"d\",\"characterSet\":\"utf8\"}"));
        // The same valid body on the upredis service is refused with 400, where the upsql service
        // accepts it.
        assertEquals(400, send(post("/v1.0/servs/" + upredis(admin) + "/databases"), admin, "{\"name\":\"d\",\"characterSet\":\"utf8\"}"));
    }

    /** What the command in the container refuses (a database that exists) fails the call with its output. */
    @Test
    void failedContainerCommandFailsTheCall() throws Exception {
        MockHttpSession admin = loginAdmin();
        String url = "/v1.0/servs/" + upsql(admin) + "/databases";
        String name = unique("db");
        // The first create succeeds. The repeat goes through answer rather than send so the body's
        // status and msg fields can be checked, and the msg doubles as the assertion's failure
        // message.
        assertEquals(201, send(post(url), admin, "{\"name\":\"" + name + "\",\"characterSet\":\"utf8\"}"));
        JSONObject refused = answer(post(url), admin, "{\"name\":\"" + name + "\",\"characterSet\":\"utf8\"}");
        assertEquals(500, refused.getIntValue("status"));
        assertTrue(refused.getString("msg").contains("database exists"), refused.getString("msg"));
    }

    // ------------------------------------------------------------------ service users

    @Test
    void addUpdateListAndRemoveServiceUsers() throws Exception {
        MockHttpSession admin = loginAdmin();
        String url = "/v1.0/servs/" + upsql(admin) + "/users";
        String one = unique("u");
        String two = unique("u");
        // The first user carries a white list with one address and privileges on db; the second is
        // read_only with only SELECT.
        assertEquals(201, send(post(url), admin, "{\"username\":\"" + one + "\",\"password\":\"pw\",\"authType\":\"password\",\"model\":\"rw\","
                + "\"whiteIps\":[\"10.0.0.1\"],\"blackIps\":[],\"dbPrivileges\":{\"db\":[\"SELECT\",\"INSERT\"]}}"));
        assertEquals(201, send(post(url), admin, "{\"username\":\"" + two + "\",\"password\":\"pw\",\"authType\":\"password\",\"model\":\"read_only\","
                + "\"dbPrivileges\":{\"db\":[\"SELECT\"]}}"));

        // The update replaces model and the db privilege list. The comparison is on exact JSON
        // text, so the privileges must come back in the order sent.
        assertEquals(200, send(put(url + "/" + two), admin, "{\"model\":\"rw_split\",\"dbPrivileges\":{\"db\":[\"SELECT\",\"UPDATE\"]}}"));
        JSONObject updated = answer(get(url + "/" + two), admin, null).getJSONObject("data");
        assertEquals("rw_split", updated.getString("model"));
        assertEquals("[\"SELECT\",\"UPDATE\"]", updated.getJSONObject("dbPrivileges").getJSONArray("db").toJSONString());
        assertEquals("[\"10.0.0.1\"]", find(list(url, admin), "username", one).getJSONArray("whiteIps").toJSONString());

        assertEquals(204, send(delete(url + "/" + one), admin, null));
        JSONArray users = list(url, admin);
        assertNull(find(users, "username", one));
        assertNotNull(find(users, "username", two));
        // Deleting the same user a second time answers 404.
        assertEquals(404, send(delete(url + "/" + one), admin, null));
    }

    @Test
    void serviceUserCheckRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        String url = "/v1.0/servs/" + upsql(admin) + "/users";
        // Template with three %s slots for password, model and the single db privilege; the
        // username is fixed once, which works since every post below is refused.
        String user = "{\"username\":\"" + unique("u") + "\",\"password\":\"%s\",\"authType\":\"password\",\"model\":\"%s\",\"dbPrivileges\":{\"db\":[\"%s\"]}}";
        // An unknown privilege and an unknown model each answer 410, a 33-character password 400,
        // and listing users on the upredis service 400.
        assertEquals(410, send(post(url), admin, String.format(user, "pw", "rw", "NOSUCH")));
        assertEquals(410, send(post(url), admin, String.format(user, "pw", "nosuch", "SELECT")));
        assertEquals(400, send(post(url), admin, String.format(user, "p".repeat(33), "rw", "SELECT")));
        assertEquals(400, send(get("/v1.0/servs/" + upredis(admin) + "/users"), admin, null));
    }

    @Test
    void resetPasswordsOfAServiceUserAndOfARedisService() throws Exception {
        MockHttpSession admin = loginAdmin();
        String url = "/v1.0/servs/" + upsql(admin);
        String user = unique("u");
        assertEquals(201, send(post(url + "/users"), admin, "{\"username\":\"" + user + "\",\"password\":\"pw\",\"authType\":\"password\",\"model\":\"rw\","
                + "\"dbPrivileges\":{\"db\":[\"SELECT\"]}}"));
        // Passwords reset two ways: per user at users/{name}/pwd, and service-wide at /pwd with
        // the user named in the body. The service-wide form without a password is refused with
        // 400.
        assertEquals(200, send(put(url + "/users/" + user + "/pwd"), admin, "{\"password\":\"pw2\"}"));
        assertEquals(200, send(put(url + "/pwd"), admin, "{\"username\":\"" + user + "\",\"password\":\"pw3\"}"));
        assertEquals(400, send(put(url + "/pwd"), admin, "{\"username\":\"" + user + "\"}"));
        // An unknown user answers 404.
        assertEquals(404, send(put(url + "/users/" + unique("none") + "/pwd"), admin, "{\"password\":\"pw\"}"));

        String redis = upredis(admin);
        // The service-wide reset on redis is refused with 400 before its units report status, and
        // accepted after the samples below.
        assertEquals(400, send(put("/v1.0/servs/" + redis + "/pwd"), admin, "{\"password\":\"pw\"}"));
        for (Object subServ : answer(get("/v1.0/servs/" + redis), admin, null).getJSONObject("data").getJSONArray("subServs")) {
            for (Object unit : ((JSONObject) subServ).getJSONArray("units")) {
                // Posts through sample, for each unit of each sub-service, a passing value under
                // <type>_status keyed by the unit's relateId, stamped with the current time in
                // whole seconds.
                sample("unit", ((JSONObject) unit).getString("relateId"), ((JSONObject) unit).getString("type") + "_status", "passing",
                        System.currentTimeMillis() / 1000);
            }
        }
        assertEquals(200, send(put("/v1.0/servs/" + redis + "/pwd"), admin, "{\"password\":\"pw\"}"));
    }

    // ------------------------------------------------------------------ direct users

    @Test
    void addListAndRemoveDirectUser() throws Exception {
        MockHttpSession admin = loginAdmin();
        String url = "/v1.0/servs/" + upsql(admin) + "/direct_users";
        String user = unique("d");
        // One address is exact and one uses % in its last group; the list keeps both in the order
        // sent.
        assertEquals(201, send(post(url), admin, "{\"username\":\"" + user + "\",\"password\":\"pw\",\"authType\":\"password\",\"databaseName\":\"db\","
                + "\"ips\":[\"10.9.9.1\",\"10.9.8.%\"],\"privileges\":[\"SELECT\",\"INSERT\"]}"));
        JSONObject listed = find(list(url, admin), "username", user);
        assertEquals("[\"10.9.9.1\",\"10.9.8.%\"]", listed.getJSONArray("ips").toJSONString());
        assertEquals("db", listed.getString("databaseName"));

        // Deleting by one address keeps the user with its other address.
        assertEquals(204, send(delete(url + "/" + user + "?ip=10.9.9.1"), admin, null));
        assertEquals("[\"10.9.8.%\"]", find(list(url, admin), "username", user).getJSONArray("ips").toJSONString());
        // The address with % goes through param, passing the value as is rather than inside the
        // URL text; once its last address is removed, the user no longer appears in the list.
        assertEquals(204, send(delete(url + "/" + user).param("ip", "10.9.8.%"), admin, null));
        assertNull(find(list(url, admin), "username", user));
    }

    @Test
    void directUserCheckRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        // Template with one %s for the single address.
        String user = "{\"username\":\"d\",\"password\":\"pw\",\"authType\":\"password\",\"databaseName\":\"db\",\"ips\":[\"%s\"],\"privileges\":[\"SELECT\"]}";
        // 10.9.9 has only three groups and is refused with 400; a missing service answers 410 and
        // an upredis service 400.
        assertEquals(400, send(post("/v1.0/servs/" + upsql(admin) + "/direct_users"), admin, String.format(user, "10.9.9")));
        assertEquals(410, send(post("/v1.0/servs/" + unique("none") + "/direct_users"), admin, String.format(user, "10.9.9.1")));
        assertEquals(400, send(post("/v1.0/servs/" + upredis(admin) + "/direct_users"), admin, String.format(user, "10.9.9.1")));
    }

    // ------------------------------------------------------------------ rules of the service operations

    @Test
    void servCheckRefusals() throws Exception {
        MockHttpSession admin = loginAdmin();
        String none = unique("none");
        // Start, stop and delete of a missing service each answer 410.
        assertEquals(410, send(put("/v1.0/servs/" + none + "/start"), admin, null));
        assertEquals(410, send(put("/v1.0/servs/" + none + "/stop"), admin, null));
        assertEquals(410, send(delete("/v1.0/servs/" + none), admin, null));
        // An unknown update type and a redo of a service that was created fine are refused with
        // 400.
        assertEquals(400, send(put("/v1.0/servs/" + upsql(admin) + "?type=nosuch"), admin, "{}"));
        assertEquals(400, send(put("/v1.0/servs/" + upsql(admin) + "/redo"), admin, null));

        String servId = upredis(admin);
        // Starting the already running shared upredis still starts a task, and the stop sent while
        // it runs gets 409.
        assertEquals(200, send(put("/v1.0/servs/" + servId + "/start"), admin, null));
        assertEquals(409, send(put("/v1.0/servs/" + servId + "/stop"), admin, null));
        // Waiting for the start task to end leaves the shared upredis with no running task, so
        // later tests that use it are not refused.
        assertEquals("start_success", latestTaskStatus(admin, servId));
    }
}
