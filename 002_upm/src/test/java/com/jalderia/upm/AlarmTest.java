/*
 * Drives the alarm side of the application end to end through MockMvc, the monitor event task and
 * direct database access. A static place, built once by MonitorTest.setUpPlace with a critical CPU
 * level from 90 on its host, is shared by every test. A test raises an alarm by sampling a value
 * above that level, runs doEventHandleTask to gather it, and runs doAlamHandleTask inside
 * forwardedOverUdp to push it to a local UDP socket. Each CPU test uses its own value (95, 96,
 * 97), because events pile up on the shared site and rows are found by value. The dashboard tests
 * check counts that follow from the place's fixed layout.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.MonitorEventDao;
import com.jalderia.upm.entity.MonitorEventEntity;
import com.jalderia.upm.task.MonitorEventTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/** Monitor templates, the alarm switch and list, event gathering, UDP forwarding, site and user dashboards. */
class AlarmTest extends UpmTestBase {

    /**
     * Static because JUnit builds a new test instance for each test method. Keeping the place here
     * lets the costly set-up and the level rule run once for the whole class. It stays null until
     * place() first runs.
     */
    private static MonitorTest.Place place;

    /**
     * The tests call its doEventHandleTask and doAlamHandleTask directly, so gathering and
     * forwarding happen at known points within a test.
     */
    @Resource
    private MonitorEventTask monitorEventTask;
    @Resource
    private MonitorEventDao monitorEventDao;
    /**
     * Points the system config's UDP target at the test socket and puts the previous port back
     * afterwards.
     */
    @Resource
    private JdbcTemplate jdbc;

    /**
     * Builds the shared place lazily on the first call and only then posts the host's level rule.
     * Later calls answer the cached value, so the rule is not posted again.
     */
    private MonitorTest.Place place() throws Exception {
        if (place == null) {
            place = MonitorTest.setUpPlace(this);
            // The empty end leaves the band open above 90, so the samples of 95, 96 and 97 in the
            // tests all fall inside it.
            MockHttpSession admin = loginAdmin();
            // the host's CPU raises a critical alarm from 90 on
            mvc.perform(json(put("/v1.0/monitor/hosts/config/event/level/update"), admin, "{\"metric\":\"cpu_usage\",\"level\":\"critical\","
                    + "\"start\":\"90\",\"end\":\"\",\"hosts\":[\"" + place.host.getString("id") + "\"]}")).andExpect(status().isOk());
        }
        return place;
    }

    /** A critical alarm of the host raised by the Horus stand-in; answers its id. */
    private String raiseHostAlarm(int cpu) throws Exception {
        // The value goes in as the host metric host_cpu_usage, keyed by the host's relateId, with
        // the current time in epoch seconds. The reply carries the events that sample raised.
        // Under the rule from place(), a cpu of 95 is at least 90 and yields a critical event.
        JSONArray events = sample("host", place().host.getString("relateId"), "host_cpu_usage", cpu, System.currentTimeMillis() / 1000)
                .getJSONArray("events");
        // Only the first event of the reply is checked and its id answered.
        assertEquals("critical", events.getJSONObject(0).getString("level"));
        return events.getJSONObject(0).getString("id");
    }

    /**
     * Runs the steps (which answer an event id) and then the alarm forwarding, with the system config
     * pointing at a local socket; answers whether a datagram of the event came.
     */
    private boolean forwardedOverUdp(Callable<String> steps) throws Exception {
        // The current port, read from the row with the lowest id, is kept so the finally block can
        // put it back.
        String oldPort = jdbc.queryForObject("SELECT alert_udp_port FROM tbl_system_config ORDER BY id LIMIT 1", String.class);
        // Port 0 lets the system pick a free port, and binding to loopback keeps the datagram on
        // this machine. try-with-resources closes the socket on every exit, including an assertion
        // that fails inside the steps.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The UPDATE has no WHERE clause, so every config row now targets this socket. The
            // port column holds text, hence String.valueOf.
            jdbc.update("UPDATE tbl_system_config SET alert_udp_ip = '127.0.0.1', alert_udp_port = ?", String.valueOf(socket.getLocalPort()));
            // The steps run after the target is set and before forwarding, so the alarm they raise
            // is pending when doAlamHandleTask runs. An assertion error thrown inside them
            // propagates out through call().
            String eventId = steps.call();
            monitorEventTask.doAlamHandleTask();
            // The timeout can be set after the task has run because the bound socket already
            // queues any datagram that arrived in the meantime. Each receive then waits up to 1.5
            // s.
            socket.setSoTimeout(1500);
            // 65536 bytes hold any UDP datagram, so a packet is never cut short.
            byte[] buffer = new byte[65536];
            // Datagrams for other pending alarms of the shared place are skipped. The loop ends
            // with true on the first packet carrying eventId, and with false once no datagram
            // arrives within the timeout.
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return false;
                }
                // the event id is the field at offset 6, 32 bytes
                if (new String(packet.getData(), 6, 32, StandardCharsets.ISO_8859_1).equals(eventId)) {
                    return true;
                }
            }
        } finally {
            // Runs even when the steps or the receive fail, so later tests see the previous port.
            jdbc.update("UPDATE tbl_system_config SET alert_udp_port = ?", oldPort);
        }
    }

    @Test
    void templateLevelsIntervalsAndCleanIntervalsAreReadBack() throws Exception {
        MockHttpSession admin = loginAdmin();
        String site = place().site;
        // Sets a warning band from 800 to 900 for upredis_connection on the site's template. The
        // reads below check that both bounds come back as the strings that were sent.
        mvc.perform(json(put("/v1.0/monitor/template/event/update"), admin, "{\"site\":\"" + site + "\",\"metric\":\"upredis_connection\","
                + "\"level\":\"warning\",\"start\":\"800\",\"end\":\"900\"}")).andExpect(status().isOk());
        // Disabling the info level is read back below as event_level_enable false on that metric's
        // info row.
        mvc.perform(json(put("/v1.0/monitor/template/event/level/disable"), admin, "{\"site\":\"" + site + "\",\"metric\":\"upredis_connection\","
                + "\"level\":\"info\"}")).andExpect(status().isOk());
        // interval_time goes in as the number 120 and is read back as the string "120".
        mvc.perform(json(put("/v1.0/monitor/template/metric_class/intervaltime"), admin, "{\"site\":\"" + site + "\",\"metric_class\":\"upredis_performance\","
                + "\"interval_time\":120}")).andExpect(status().isOk());
        // The metric clean interval is read back as monitor_time and the event clean interval as
        // event_time. The distinct values 3 and 5 show whether the two were swapped.
        mvc.perform(json(put("/v1.0/monitor/template/metric/clean/intervaltime"), admin, "{\"site\":\"" + site + "\",\"interval_day\":3}"))
                .andExpect(status().isOk());
        mvc.perform(json(put("/v1.0/monitor/template/event/clean/intervaltime"), admin, "{\"site\":\"" + site + "\",\"interval_day\":5}"))
                .andExpect(status().isOk());

        JSONArray events = call(get("/v1.0/monitor/template/event/infos?site=" + site).session(admin)).getJSONArray("data");
        // findFirst().get() throws NoSuchElementException when no warning row exists for the
        // metric, which fails the test.
        JSONObject warning = events.stream().map(e -> (JSONObject) e)
                .filter(e -> "upredis_connection".equals(e.getString("metric")) && "warning".equals(e.getString("level"))).findFirst().get();
        assertEquals("800", warning.getString("start"));
        assertEquals("900", warning.getString("end"));
        assertEquals(false, events.stream().map(e -> (JSONObject) e).filter(e -> "upredis_connection".equals(e.getString("metric"))
                && "info".equals(e.getString("level"))).findFirst().get().getBoolean("event_level_enable"));
        assertEquals("120", find(call(get("/v1.0/monitor/template/metrics_class/infos?site=" + site).session(admin)).getJSONArray("data"),
                "metric_class", "upredis_performance").getString("interval_time"));
        assertEquals(3, call(get("/v1.0/monitor/template/metric/clean/intervaltime?site=" + site).session(admin)).getJSONObject("data")
                .getIntValue("monitor_time"));
        assertEquals(5, call(get("/v1.0/monitor/template/event/clean/intervaltime?site=" + site).session(admin)).getJSONObject("data")
                .getIntValue("event_time"));
    }

    @Test
    void gatheredAlarmIsListedAndForwardedOverUdpWhileTheSwitchIsOn() throws Exception {
        MockHttpSession admin = loginAdmin();
        // The switch is turned on explicitly, so this test does not depend on whether the
        // switch-off test ran before it.
        mvc.perform(put("/v1.0/monitor/alarm/switch/enable").session(admin)).andExpect(status().isOk());
        assertEquals("on", call(get("/v1.0/monitor/alarm/switch").session(admin)).getJSONObject("data").getString("value"));
        // A one-element array, because the lambda cannot assign a local variable. It carries the
        // event id out for the check after forwarding.
        String[] id = new String[1];
        assertTrue(forwardedOverUdp(() -> {
            id[0] = raiseHostAlarm(95);
            // Gathering brings the raised event into the site's event list before the lookups by
            // value 95.
            monitorEventTask.doEventHandleTask();
            JSONObject event = find(call(get("/v1.0/monitor/event?site=" + place().site).session(admin)).getJSONArray("data"), "value", "95");
            assertEquals("host_cpu_usage", event.getString("name"));
            assertEquals(place().host.getString("name"), event.getString("host_name"));
            assertNotNull(find(call(get("/v1.0/monitor/alarm?siteId=" + place().site).session(admin)).getJSONArray("data"), "value", "95"));
            return id[0];
        }));
        // Once a datagram has gone out, the stored event carries a send timestamp.
        assertNotNull(monitorEventDao.get(id[0]).getSendTimestap());
    }

    /** Rule: while the switch is off no UDP message goes out, and the alarm is marked sent so it is not sent later. */
    @Test
    void noUdpMessageWhileTheSwitchIsOff() throws Exception {
        MockHttpSession admin = loginAdmin();
        // Turning the switch off affects every test that shares this context, hence the finally
        // block that turns it back on even when an assertion fails.
        mvc.perform(put("/v1.0/monitor/alarm/switch/disable").session(admin)).andExpect(status().isOk());
        try {
            assertEquals("off", call(get("/v1.0/monitor/alarm/switch").session(admin)).getJSONObject("data").getString("value"));
            String[] id = new String[1];
            assertFalse(forwardedOverUdp(() -> {
                id[0] = raiseHostAlarm(96);
                monitorEventTask.doEventHandleTask();
                return id[0];
            }));
            // The event is flagged as sent yet has no send timestamp, which tells it apart from
            // one that was actually forwarded.
            assertEquals(true, monitorEventDao.get(id[0]).getSend());
            assertNull(monitorEventDao.get(id[0]).getSendTimestap());
        } finally {
            mvc.perform(put("/v1.0/monitor/alarm/switch/enable").session(admin)).andExpect(status().isOk());
        }
    }

    /** Rule: an event the Horus server answers again (its acknowledgement lost) is not stored twice, and is acknowledged. */
    @Test
    void eventGatheredTwiceIsStoredOnce() throws Exception {
        MockHttpSession admin = loginAdmin();
        // The alarm is raised at the Horus server but not gathered yet.
        String id = raiseHostAlarm(97);
        // Saving a row with the same id directly reproduces an event that was stored while its
        // acknowledgement never reached Horus, so the server still answers it as unsent.
        MonitorEventEntity stored = new MonitorEventEntity();
        stored.setId(id);
        stored.setMetric("host_cpu_usage");
        stored.setLevel("critical");
        stored.setValue("97");
        stored.setAlarm(false);
        stored.setCreateTimestamp(new Date());
        stored.setHostRelateId(place().host.getString("relateId"));
        stored.setObjType("host");
        stored.setSiteId(place().site);
        monitorEventDao.save(stored);

        // Two runs: the first meets the existing row, and the second shows that nothing is
        // gathered again. Both must leave a single row.
        monitorEventTask.doEventHandleTask();
        monitorEventTask.doEventHandleTask();
        JSONArray events = call(get("/v1.0/monitor/event?site=" + place().site).session(admin)).getJSONArray("data");
        // Counted by value, since 97 is used by no other test of this class.
        assertEquals(1, events.stream().filter(e -> "97".equals(((JSONObject) e).getString("value"))).count());
        // Reads the Horus server's list of unsent events over plain HTTP on STUBS.horusPort(). The
        // id missing from that list shows the event was acknowledged.
        JSONArray unsent = JSONArray.parseArray(new String(new java.net.URL("http://127.0.0.1:" + STUBS.horusPort() + "/v1/events?send=false")
                .openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(find(unsent, "id", id));
    }

    @Test
    void siteDashboards() throws Exception {
        MockHttpSession admin = loginAdmin();
        String site = place().site;
        // Every unit of every sub-service gets a passing "<type>_status" sample, e.g. upsql_status
        // for an upsql unit. This makes the service count as passing in serv_status below.
        for (Object subServ : call(get("/v1.0/servs/" + place().serv).session(admin)).getJSONObject("data").getJSONArray("subServs")) {
            for (Object unit : ((JSONObject) subServ).getJSONArray("units")) {
                sample("unit", ((JSONObject) unit).getString("relateId"), ((JSONObject) subServ).getString("type") + "_status", "passing",
                        System.currentTimeMillis() / 1000);
            }
        }
        JSONObject info = call(get("/v1.0/dashboards/" + site + "/info").session(admin)).getJSONObject("data");
        // The expected counts follow from the layout built by setUpPlace: one service, 20 ports,
        // 25 resources, two hosts, five containers and one executed order.
        assertEquals(1, info.getJSONObject("service").getIntValue("all"));
        assertEquals(20, info.getJSONObject("port").getIntValue("all"));
        assertEquals(25, call(get("/v1.0/dashboards/" + site + "/resource").session(admin)).getJSONArray("data").size());
        JSONObject alarms = call(get("/v1.0/dashboards/" + site + "/alarminfo").session(admin)).getJSONObject("data");
        // Sent plus unsent alarms on the dashboard must equal the site's alarm list, whatever
        // alarms other tests left there.
        assertEquals(call(get("/v1.0/monitor/alarm?siteId=" + site).session(admin)).getJSONArray("data").size(),
                alarms.getIntValue("alarm_sended") + alarms.getIntValue("alarm_nosend"));
        // The check uses the first cluster listed for the site.
        String cluster = call(get("/v1.0/clusters?site=" + site).session(admin)).getJSONArray("data").getJSONObject(0).getString("id");
        JSONObject clusterInfo = call(get("/v1.0/dashboards/" + cluster + "/clusterinfo").session(admin)).getJSONObject("data");
        assertEquals(2, clusterInfo.getIntValue("hostCnt"));
        assertEquals(5, clusterInfo.getIntValue("containerCnt"));
        assertEquals(1, call(get("/v1.0/dashboards/" + site + "/orders").session(admin)).getJSONObject("data").getIntValue("executed"));
        assertEquals(1, call(get("/v1.0/dashboards/" + site + "/serv_status").session(admin)).getJSONObject("data").getIntValue("passing"));
    }

    @Test
    void userDashboards() throws Exception {
        MockHttpSession admin = loginAdmin();
        String owner = place().tenant;
        JSONObject upsql = subServ(place().serv, "upsql");
        // Sets a critical CPU level from 90 on the upsql sub-service, so the container sample of
        // 95 below raises an alarm under the tenant.
        mvc.perform(json(put("/v1.0/monitor/subserv/config/event/level/update"), admin, "{\"metric\":\"cpu_usage\",\"level\":\"critical\","
                + "\"start\":\"90\",\"end\":\"\",\"subServs\":[\"" + upsql.getString("id") + "\"]}")).andExpect(status().isOk());
        // The sample targets the container of the first upsql unit by its relateName, with
        // container_cpu_usage 95.
        sample("container", upsql.getJSONArray("units").getJSONObject(0).getString("relateName"), "container_cpu_usage", 95,
                System.currentTimeMillis() / 1000);
        monitorEventTask.doEventHandleTask();
        assertFalse(call(get("/v1.0/monitor/alarm?owner=" + owner).session(admin)).getJSONArray("data").isEmpty());
        JSONObject alarms = call(get("/v1.0/dashboards/user/" + owner + "/alarminfo").session(admin)).getJSONObject("data");
        assertEquals(call(get("/v1.0/monitor/alarm?owner=" + owner).session(admin)).getJSONArray("data").size(),
                alarms.getIntValue("alarm_sended") + alarms.getIntValue("alarm_nosend"));
        assertEquals(1, call(get("/v1.0/dashboards/user/" + owner + "/orders").session(admin)).getJSONObject("data").getIntValue("executed"));
        JSONObject status = call(get("/v1.0/dashboards/user/" + owner + "/serv_status").session(admin)).getJSONObject("data");
        // Whatever status the single service has, the four counts must add up to one.
        assertEquals(1, status.getIntValue("passing") + status.getIntValue("critical") + status.getIntValue("warning") + status.getIntValue("unknown"));
        JSONObject statistics = call(get("/v1.0/dashboards/user/" + owner + "/serv_statistics").session(admin)).getJSONObject("data");
        assertEquals(1, statistics.getIntValue("servCounts"));
        assertEquals(5, statistics.getIntValue("containerCounts"));
        JSONArray infos = call(get("/v1.0/dashboards/user/" + owner + "/serv_infos").session(admin)).getJSONArray("data");
        assertEquals(1, infos.size());
        // The one service on the user's list, looked up by its name among the site's services,
        // must lie on this place's site.
        assertEquals(place().site, find(call(get("/v1.0/servs?site=" + place().site).session(admin)).getJSONArray("data"), "servName",
                infos.getJSONObject(0).getString("servName")).getString("siteId"));
    }
}
