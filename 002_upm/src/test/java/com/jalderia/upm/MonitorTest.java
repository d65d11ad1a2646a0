/*
 * Runs the monitoring API end to end against one shared place that is built lazily on first use: a
 * site with two hosts, a business system and subsystem, and a tenant's upsql_upproxy_swm service
 * that is ordered, approved, executed and awaited until created. Tests feed metric samples through
 * sample(...), stamped in epoch seconds relative to now(), and read them back as ranges,
 * compressed series or latest values. Configuration tests change thresholds, event levels, alarms
 * and metric classes, then read them back; several restore what they changed, because the place
 * outlives each test. The last test runs the hourly collection task directly and inspects its
 * records through the DAO.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalderia.upm.dao.MonitorResourceDao;
import com.jalderia.upm.entity.MonitorResourceEntity;
import com.jalderia.upm.task.DataCollectionTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Monitoring of hosts, units and sub-services, components, and the hourly host and container counts;
 * the Horus stand-in is given its samples through POST /v1/_samples.
 */
class MonitorTest extends UpmTestBase {

    /** A site with two entered hosts and a running upsql service of a tenant, in a business subsystem. */
    static final class Place {
        /**
         * Site value from OrderTest.setUpSite, sent as the site query parameter of the list calls.
         */
        String site;
        /**
         * Id of the created service, found by its stored name, which carries a 001 suffix.
         */
        String serv;
        /**
         * Login name of the registered tenant; every container listed on the site's hosts must
         * name it as owner.
         */
        String tenant;
        /**
         * First host that /v1.0/hosts lists for the site. Its id keys the monitor host URLs, and
         * its relateId keys the host samples.
         */
        JSONObject host;
    }

    /**
     * Static so it outlives each test instance that JUnit creates per method. It is filled once by
     * place() and then shared by every test in this class.
     */
    private static Place place;

    @Resource
    private DataCollectionTask dataCollectionTask;
    @Resource
    private MonitorResourceDao monitorResourceDao;

    /**
     * Static and given a test base, so the same setup can be run from another test class. Each
     * created object is found again by its unique name in a list call, so no id has to be parsed
     * from a creation response.
     */
    static Place setUpPlace(UpmTestBase t) throws Exception {
        MockHttpSession admin = t.loginAdmin();
        Place p = new Place();
        p.site = OrderTest.setUpSite(t, admin, 2);
        String system = unique("bs");
        // The business system and then its subsystem are created; the subsystem id later tags the
        // service order.
        t.mvc.perform(json(post("/v1.0/business_systems"), admin, "{\"name\":\"" + system + "\",\"description\":\"d\"}")).andExpect(status().isCreated());
        String systemId = find(t.call(get("/v1.0/business_systems").session(admin)).getJSONArray("data"), "name", system).getString("id");
        t.mvc.perform(json(post("/v1.0/business_subsystems"), admin, "{\"name\":\"" + system + "s\",\"businessSystem\":\"" + systemId + "\"}"))
                .andExpect(status().isCreated());
        String subsystemId = find(t.call(get("/v1.0/business_subsystems").session(admin)).getJSONArray("data"), "name", system + "s").getString("id");
        // The tenant is registered with a fixed password and then logs in, because the order has
        // to be placed in the tenant's session.
        p.tenant = t.registerTenant(admin, "pw123456");
        MockHttpSession tenant = t.login(p.tenant, "pw123456");
        String servName = unique("m");
        // A tag field with the subsystem id is inserted in front of the body's site key. The
        // replace only takes effect if the body contains {"site".
        t.mvc.perform(json(post("/v1.0/orders"), tenant, OrderTest.orderBody(p.site, "upsql_upproxy_swm", servName)
                .replace("{\"site\"", "{\"tag\":\"" + subsystemId + "\",\"site\""))).andExpect(status().isCreated());
        String orderId = find(t.call(get("/v1.0/orders").session(tenant)).getJSONArray("data"), "servName", servName + "001").getString("id");
        // Approval must come before execution. Both run in the admin session.
        t.mvc.perform(json(put("/v1.0/orders/" + orderId + "/approve"), admin, "{\"status\":\"approved\"}")).andExpect(status().isOk());
        t.mvc.perform(put("/v1.0/orders/" + orderId + "/execution").session(admin)).andExpect(status().isOk());
        // Keeps checking the tenant's task list until the task for the new service reports
        // create_success; only then are the service and hosts read.
        await(() -> "create_success".equals(find(t.call(get("/v1.0/tasks").session(tenant)).getJSONArray("data"), "objName", servName + "001")
                .getString("status")));
        p.serv = find(t.call(get("/v1.0/servs?site=" + p.site).session(admin)).getJSONArray("data"), "servName", servName + "001").getString("id");
        // Takes whichever host is listed first, so tests later match rows by this host's id or
        // name, not by position.
        p.host = t.call(get("/v1.0/hosts?site=" + p.site).session(admin)).getJSONArray("data").getJSONObject(0);
        return p;
    }

    private Place place() throws Exception {
        // Created only on the first call; later calls return the same place.
        if (place == null) {
            place = setUpPlace(this);
        }
        return place;
    }

    private static long now() {
        // Epoch seconds, the unit used for sample timestamps and for the start_time and end_time
        // query parameters.
        return System.currentTimeMillis() / 1000;
    }

    private static List<Object> values(JSONArray series) {
        List<Object> values = new ArrayList<>();
        // Keeps each point's raw JSON value in series order, so integer values compare equal to
        // List.of(20, 40, 90) as Integers.
        series.forEach(point -> values.add(((JSONObject) point).get("value")));
        return values;
    }

    // ------------------------------------------------------------------ hosts

    @Test
    void hostListDetailAndDownload() throws Exception {
        MockHttpSession admin = loginAdmin();
        String hostId = place().host.getString("id");
        JSONObject listed = find(call(get("/v1.0/monitor/hosts?site=" + place().site).session(admin)).getJSONArray("data"), "id", hostId);
        // The listed host must carry 64 CPUs and a passing status; the download row below must
        // show the same CPU count.
        assertEquals(64, listed.getIntValue("cpuCount"));
        assertEquals("passing", listed.getString("hostStatus"));

        JSONObject detail = call(get("/v1.0/monitor/hosts/" + hostId).session(admin)).getJSONObject("data");
        assertEquals(place().host.getString("relateId"), detail.getString("relateId"));
        // 1L << 40 is 1099511627776, the total expected for the first local disk.
        assertEquals(1L << 40, detail.getJSONArray("localHdds").getJSONObject(0).getLongValue("total"));

        // the download reads its template through the session's servlet context
        MockHttpSession session = loginAdminInContext();
        byte[] xls = mvc.perform(get("/v1.0/monitor/hosts/download?site=" + place().site).session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
        // Data rows start at row index 2. With two hosts, the place's host is in either the first
        // or the second data row, so the row whose first cell holds its name is picked.
        Row row = sheet.getRow(2).getCell(0).getStringCellValue().equals(place().host.getString("name")) ? sheet.getRow(2) : sheet.getRow(3);
        assertEquals(place().host.getString("name"), row.getCell(0).getStringCellValue());
        // Column 8 of the row holds the CPU count.
        assertEquals(64, (int) row.getCell(8).getNumericCellValue());
    }

    @Test
    void hostMetricOverRangeCompressedAndLatest() throws Exception {
        MockHttpSession admin = loginAdmin();
        String relate = place().host.getString("relateId");
        long now = now();
        // Three samples at now-200, now-190 and now-50.
        sample("host", relate, "host_mem_usage", 20, now - 200);
        sample("host", relate, "host_mem_usage", 40, now - 190);
        sample("host", relate, "host_mem_usage", 90, now - 50);
        String url = "/v1.0/monitor/hosts/" + place().host.getString("id") + "/mem_usage";

        // A range of now-300..now holds all three samples in time order. A range of now-100..now
        // holds only the one at now-50.
        assertEquals(List.of(20, 40, 90), values(call(get(url + "?start_time=" + (now - 300) + "&end_time=" + now).session(admin)).getJSONArray("data")));
        assertEquals(List.of(90), values(call(get(url + "?start_time=" + (now - 100) + "&end_time=" + now).session(admin)).getJSONArray("data")));
        // With no range, the latest sample, 90, is returned.
        assertEquals(90, call(get(url).session(admin)).getJSONObject("data").getIntValue("value"));

        JSONObject compressed = call(get("/v1.0/monitor/hosts/compress/" + place().host.getString("id") + "/mem_usage?start_time="
                + (now - 300) + "&end_time=" + now).session(admin)).getJSONObject("data");
        // Values are compared as doubles because averages can be decimal. The two early samples,
        // 10 seconds apart, average to (20+40)/2 = 30.0 and the late one stays 90.0. The first
        // points of the other two series are 20 and 40, the lowest and highest of that early pair.
        assertEquals(List.of(30.0, 90.0), values(compressed.getJSONArray("平均值")).stream().map(v -> ((Number) v).doubleValue()).toList());
        assertEquals(20, compressed.getJSONArray("最小值").getJSONObject(0).getIntValue("value"));
        assertEquals(40, compressed.getJSONArray("最大值").getJSONObject(0).getIntValue("value"));
    }

    @Test
    void hostThresholdIsUpdatedAndRead() throws Exception {
        MockHttpSession admin = loginAdmin();
        int old = call(get("/v1.0/monitor/hosts/threshold").session(admin)).getJSONObject("data").getIntValue("value");
        // For any old value from 0 up, old % 90 + 5 is a different number in 5..94: 50 gives 55
        // and 95 gives 10. The last request puts old back so other tests see the original
        // threshold.
        mvc.perform(json(put("/v1.0/monitor/hosts/threshold"), admin, "{\"value\":" + (old % 90 + 5) + "}")).andExpect(status().isOk());
        assertEquals(old % 90 + 5, call(get("/v1.0/monitor/hosts/threshold").session(admin)).getJSONObject("data").getIntValue("value"));
        mvc.perform(json(put("/v1.0/monitor/hosts/threshold"), admin, "{\"value\":" + old + "}")).andExpect(status().isOk());
    }

    @Test
    void hostEventLevelAndAlarmSettingsAreReadBack() throws Exception {
        MockHttpSession admin = loginAdmin();
        String hosts = "\"hosts\":[\"" + place().host.getString("id") + "\"]";
        // Four cpu_usage changes on the one host, in order: a warning range of 70..89, events off
        // for the info level, the alarm off for warning, and events off for the whole metric.
        mvc.perform(json(put("/v1.0/monitor/hosts/config/event/level/update"), admin,
                "{\"metric\":\"cpu_usage\",\"level\":\"warning\",\"start\":\"70\",\"end\":\"89\"," + hosts + "}")).andExpect(status().isOk());
        mvc.perform(json(put("/v1.0/monitor/hosts/config/event/level/disable"), admin, "{\"metric\":\"cpu_usage\",\"level\":\"info\"," + hosts + "}"))
                .andExpect(status().isOk());
        mvc.perform(json(put("/v1.0/monitor/hosts/config/alarm/disable"), admin, "{\"metric\":\"cpu_usage\",\"level\":\"warning\"," + hosts + "}"))
                .andExpect(status().isOk());
        mvc.perform(json(put("/v1.0/monitor/hosts/config/event/disable"), admin, "{\"metric\":\"cpu_usage\"," + hosts + "}")).andExpect(status().isOk());

        JSONArray events = call(get("/v1.0/monitor/hosts/config/" + place().host.getString("id") + "/event-infos").session(admin)).getJSONArray("data");
        // The read-back names the metric with a host_ prefix and uses snake_case keys. There is
        // one entry per metric and level.
        JSONObject warning = events.stream().map(e -> (JSONObject) e)
                .filter(e -> "host_cpu_usage".equals(e.getString("relate_metric")) && "warning".equals(e.getString("event_level"))).findFirst().get();
        assertEquals("70", warning.getString("start"));
        assertEquals("89", warning.getString("end"));
        // The alarm switch is per level, while the event flag reflects the metric-wide disable.
        // The info entry's own event_enable stays false.
        assertEquals(false, warning.getBoolean("alarm_enable"));
        assertEquals(false, warning.getBoolean("event"));
        assertEquals(false, events.stream().map(e -> (JSONObject) e).filter(e -> "host_cpu_usage".equals(e.getString("relate_metric"))
                && "info".equals(e.getString("event_level"))).findFirst().get().getBoolean("event_enable"));

        // Turning events back on for the metric sets event true on every host_cpu_usage entry. The
        // warning range, the info-level disable and the alarm disable are not reverted here.
        mvc.perform(json(put("/v1.0/monitor/hosts/config/event/enable"), admin, "{\"metric\":\"cpu_usage\"," + hosts + "}")).andExpect(status().isOk());
        assertTrue(call(get("/v1.0/monitor/hosts/config/" + place().host.getString("id") + "/event-infos").session(admin)).getJSONArray("data")
                .stream().map(e -> (JSONObject) e).filter(e -> "host_cpu_usage".equals(e.getString("relate_metric"))).allMatch(e -> e.getBoolean("event")));
    }

    /** Rule: a metric class disabled for a host is reported disabled, the others enabled; the interval is read back. */
    @Test
    void disabledMetricClassIsReportedDisabled() throws Exception {
        MockHttpSession admin = loginAdmin();
        String hostId = place().host.getString("id");
        String hosts = "\"hosts\":[\"" + hostId + "\"]";
        mvc.perform(json(put("/v1.0/monitor/hosts/config/metricclass/disable"), admin, "{\"metric_class\":\"host_component\"," + hosts + "}"))
                .andExpect(status().isOk());
        // The interval is sent as the number 30 and read back as the string "30".
        mvc.perform(json(put("/v1.0/monitor/hosts/config/metricclass/intervaltime"), admin, "{\"metric_class\":\"host_cpu\",\"interval_time\":30," + hosts + "}"))
                .andExpect(status().isOk());

        JSONArray classes = call(get("/v1.0/monitor/hosts/config/" + hostId + "/metricclass-infos").session(admin)).getJSONArray("data");
        assertEquals(false, find(classes, "metric_class", "host_component").getBoolean("enable"));
        // host_cpu was never disabled, so it reports enabled next to the disabled host_component.
        assertEquals(true, find(classes, "metric_class", "host_cpu").getBoolean("enable"));
        assertEquals("30", find(classes, "metric_class", "host_cpu").getString("interval_time"));

        // host_component is switched back on so other tests see it enabled.
        mvc.perform(json(put("/v1.0/monitor/hosts/config/metricclass/enable"), admin, "{\"metric_class\":\"host_component\"," + hosts + "}"))
                .andExpect(status().isOk());
        assertEquals(true, find(call(get("/v1.0/monitor/hosts/config/" + hostId + "/metricclass-infos").session(admin)).getJSONArray("data"),
                "metric_class", "host_component").getBoolean("enable"));
    }

    @Test
    void metricsWithoutDefinitionAreRefused() throws Exception {
        MockHttpSession admin = loginAdmin();
        // A metric name with no definition for hosts is answered with 400, not with an empty
        // result.
        mvc.perform(get("/v1.0/monitor/hosts/" + place().host.getString("id") + "/nosuch").session(admin)).andExpect(status().isBadRequest());
        // The unit request for hit is refused with 400 in the same way.
        String unitId = subServ(place().serv, "upsql").getJSONArray("units").getJSONObject(0).getString("id");
        mvc.perform(get("/v1.0/monitor/unit/" + unitId + "/hit").session(admin)).andExpect(status().isBadRequest());
    }

    // ------------------------------------------------------------------ units, sub-services, components

    @Test
    void unitMetricAndCompressedMetric() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject unit = subServ(place().serv, "upsql").getJSONArray("units").getJSONObject(0);
        long now = now();
        // The unit's qps is sampled under its relateId as a unit metric. Its cpu_usage comes from
        // container samples keyed by the unit's relateName.
        sample("unit", unit.getString("relateId"), "upsql_qps", 1500, now - 30);
        sample("container", unit.getString("relateName"), "container_cpu_usage", 35, now - 200);
        sample("container", unit.getString("relateName"), "container_cpu_usage", 45, now - 30);

        assertEquals(1500, call(get("/v1.0/monitor/unit/" + unit.getString("id") + "/qps").session(admin)).getJSONObject("data").getIntValue("value"));
        String range = "?start_time=" + (now - 300) + "&end_time=" + now;
        // Both container samples fall inside now-300..now and come back in time order.
        assertEquals(List.of(35, 45), values(call(get("/v1.0/monitor/unit/" + unit.getString("id") + "/cpu_usage" + range).session(admin))
                .getJSONArray("data")));
        JSONArray average = call(get("/v1.0/monitor/unit/compress/" + unit.getString("id") + "/cpu_usage" + range).session(admin))
                .getJSONObject("data").getJSONArray("平均值");
        // The two samples, 170 seconds apart, come back as two averaged points.
        assertEquals(2, average.size());
    }

    @Test
    void subServMetricsByServiceAndSubService() throws Exception {
        MockHttpSession admin = loginAdmin();
        JSONObject upsql = subServ(place().serv, "upsql");
        for (Object unit : upsql.getJSONArray("units")) {
            // Every unit of the upsql sub-service gets a passing status sample.
            sample("unit", ((JSONObject) unit).getString("relateId"), "upsql_status", "passing", now());
        }
        JSONArray bySubServ = call(get("/v1.0/monitor/subserv/" + upsql.getString("id") + "/status").session(admin)).getJSONArray("data");
        // One entry per unit: two upsql units, each named by relate_name.
        assertEquals(2, bySubServ.size());
        assertEquals("passing", bySubServ.getJSONObject(0).getString("value"));
        assertNotNull(find(bySubServ, "relate_name", upsql.getJSONArray("units").getJSONObject(0).getString("relateName")));

        JSONArray byServ = call(get("/v1.0/monitor/subserv/serv/" + place().serv + "/status?type=upsql").session(admin)).getJSONArray("data");
        // Queried by service and type, the result is one array per matching sub-service, here one,
        // holding the two unit entries.
        assertEquals(1, byServ.size());
        assertEquals(2, byServ.getJSONArray(0).size());
    }

    /** Rule: a metric class disabled for a sub-service's units or containers is reported disabled; event settings are read back. */
    @Test
    void subServMetricClassAndEventSettings() throws Exception {
        MockHttpSession admin = loginAdmin();
        String subServId = subServ(place().serv, "upsql").getString("id");
        String subServs = "\"subServs\":[\"" + subServId + "\"]";
        for (String metricClass : new String[] {"upsql_performance", "container_mem"}) {
            mvc.perform(json(put("/v1.0/monitor/subserv/config/metricclass/disable"), admin, "{\"metric_class\":\"" + metricClass + "\"," + subServs + "}"))
                    .andExpect(status().isOk());
        }
        mvc.perform(json(put("/v1.0/monitor/subserv/config/event/level/update"), admin,
                "{\"metric\":\"connection\",\"level\":\"warning\",\"start\":\"500\",\"end\":\"1000\"," + subServs + "}")).andExpect(status().isOk());
        // Disabling cpu_usage on the sub-service shows up below on its container_cpu_usage
        // entries.
        mvc.perform(json(put("/v1.0/monitor/subserv/config/event/disable"), admin, "{\"metric\":\"cpu_usage\"," + subServs + "}")).andExpect(status().isOk());

        JSONArray classes = call(get("/v1.0/monitor/subserv/config/" + subServId + "/metricclass-infos").session(admin)).getJSONArray("data");
        assertEquals(false, find(classes, "metric_class", "upsql_performance").getBoolean("enable"));
        assertEquals(false, find(classes, "metric_class", "container_mem").getBoolean("enable"));
        assertEquals(true, find(classes, "metric_class", "upsql_status").getBoolean("enable"));
        JSONArray events = call(get("/v1.0/monitor/subserv/config/" + subServId + "/event-infos").session(admin)).getJSONArray("data");
        // The read-back names the connection metric with an upsql_ prefix and keeps the start and
        // end as the strings sent.
        assertTrue(events.stream().map(e -> (JSONObject) e).anyMatch(e -> "upsql_connection".equals(e.getString("relate_metric"))
                && "warning".equals(e.getString("event_level")) && "500".equals(e.getString("start")) && "1000".equals(e.getString("end"))));
        assertTrue(events.stream().map(e -> (JSONObject) e).filter(e -> "container_cpu_usage".equals(e.getString("relate_metric")))
                .noneMatch(e -> e.getBoolean("event")));

        // Both metric classes and the cpu_usage events are switched back on; the connection
        // warning range is left as set.
        for (String metricClass : new String[] {"upsql_performance", "container_mem"}) {
            mvc.perform(json(put("/v1.0/monitor/subserv/config/metricclass/enable"), admin, "{\"metric_class\":\"" + metricClass + "\"," + subServs + "}"))
                    .andExpect(status().isOk());
        }
        mvc.perform(json(put("/v1.0/monitor/subserv/config/event/enable"), admin, "{\"metric\":\"cpu_usage\"," + subServs + "}")).andExpect(status().isOk());
    }

    @Test
    void componentsAndHostContainerStatus() throws Exception {
        MockHttpSession admin = loginAdmin();
        String relate = place().host.getString("relateId");
        // Only docker status is sampled for the host, so the swarm agent status below stays
        // unknown.
        sample("host", relate, "host_docker_status", "passing", now());
        JSONArray system = call(get("/v1.0/monitor/component/system?site=" + place().site).session(admin)).getJSONArray("data");
        // The component list reports the host by its relateId and names the component by its
        // metric name.
        assertTrue(system.stream().map(c -> (JSONObject) c).anyMatch(c -> relate.equals(c.getString("host"))
                && "host_docker_status".equals(c.getString("component")) && "passing".equals(c.getString("status"))));

        JSONObject host = find(call(get("/v1.0/monitor/component/hosts?site=" + place().site).session(admin)).getJSONArray("data"),
                "host_id", place().host.getString("id"));
        assertEquals("passing", host.getString("host_status"));
        assertEquals("passing", host.getString("docker_status"));
        assertEquals("unknown", host.getString("swarm_agent_status"));

        // Counts the containers on all of the site's hosts and checks that each one is owned by
        // the place's tenant. The expected total across both hosts is 5.
        int containers = 0;
        for (Object h : call(get("/v1.0/hosts?site=" + place().site).session(admin)).getJSONArray("data")) {
            JSONArray rows = call(get("/v1.0/monitor/component/host/containers?host=" + ((JSONObject) h).getString("id")).session(admin)).getJSONArray("data");
            containers += rows.size();
            for (Object row : rows) {
                // Reads the static field directly; place() has already filled it by this point.
                assertEquals(place.tenant, ((JSONObject) row).getString("owner"));
            }
        }
        assertEquals(5, containers);
    }

    /** Rule: the collection keeps one record per site and hour, and a later run in the hour overwrites it. */
    @Test
    void dataCollectionOverwritesTheHourlyRecord() throws Exception {
        String site = place().site;
        // The collection task is called directly, not through its schedule.
        dataCollectionTask.dataCollection();
        List<MonitorResourceEntity> records = monitorResourceDao.list(Map.of("siteId", site));
        assertEquals(1, records.size());
        MonitorResourceEntity record = records.get(0);
        // The record holds at least the site's two hosts and exactly the one service.
        assertTrue(record.getHostCnt() >= 2);
        assertEquals(1, (int) record.getServCnt());
        int hosts = record.getHostCnt();
        // Stores -1 as the host count so the second run can show that it rewrote the record, not
        // that it added one.
        record.setHostCnt(-1);
        monitorResourceDao.update(record);

        // A second run in the same hour must leave one record for the site, with a real host count
        // again in place of -1 and the same timestamp.
        dataCollectionTask.dataCollection();
        records = monitorResourceDao.list(Map.of("siteId", site));
        assertEquals(1, records.size());
        assertTrue(records.get(0).getHostCnt() >= hosts);
        assertEquals(record.getTimestamp(), records.get(0).getTimestamp());
    }
}
