/*
 * Stands in for the site's Horus monitoring server ("hs"), for development and tests only; it is not
 * the Horus server. It watches the hosts and units that the site manager stand-in (MgmStandIn, in the
 * same process) knows: a host by its mgm id, a unit by its mgm unit id, the unit's container by the
 * unit's name. It keeps in memory the metric samples it is given, the templates, each object's own
 * settings, the events it raised and the clean intervals, and answers every call from that state.
 *
 * It collects nothing by itself; a sample is given with
 *   POST /v1/_samples {"object_type": "host" | "unit" | "container",
 *                      "object": the mgm host id | the mgm unit id or the unit's (container's) name,
 *                      "metric": a Horus metric code, e.g. "host_cpu_usage", "container_mem_usage", "upsql_status",
 *                      "value": a number or a text, "timestamp": epoch seconds (default: now)}
 *   -> 201 {"sample": {...}, "events": [the events it raised]}; 404 for an object the mgm stand-in does
 *   not know or a metric of no metric class, 400 for a metric of another object type or no value, 409
 *   when the metric's class is disabled for the object (it is not collected).
 *   e.g. curl -d '{"object_type":"host","object":"<mgm host id>","metric":"host_cpu_usage","value":93}' \
 *        http://127.0.0.1:8502/v1/_samples
 *
 * Templates: the metric classes ("<type>_<group>") with their metrics ("<type>_<name>") that the
 * console's seed data defines; a class's type is "host", "container" or a unit type (the image name
 * of the unit's service, e.g. "upsql"). A class starts enabled with a 60 s interval; a metric with its
 * event on and the levels info, normal, warning and critical enabled, without a range (start, end), the
 * alarm on for warning and critical. An object has its own settings where it was sent some, else the
 * template's. A numeric sample raises one event, at the most severe enabled level whose range holds the
 * value (start <= value <= end; a blank bound is open; a level with both bounds blank never fires), if
 * the metric's event is on for the object; the event is an alarm if that level's alarm is on. Events are
 * listed by GET /v1/events?send=false until PUT /v1/event {"event_id": [...]} acknowledges them.
 * Samples older than the metric clean interval and events older than the event clean interval (days, 7
 * at start) are dropped.
 *
 * Series: GET /v1/{hosts|units|containers}/{name}?start_time=&end_time=&metric=[&compress=&min=&max=]
 * answers {"history": true, "metrics": [{"timestamp" (s), "value", "name", "tag"}]} with the samples in
 * the range; compressed, the range is cut into buckets of max(60 s, range / 60) and each bucket with
 * numeric samples gives one point: their average, or minimum or maximum where asked. GET /v1/hosts and
 * GET /v1/units (tag: a service id) and POST /v1/units/tags {"tag": [...]} answer the same for every
 * host (by id) or every unit with samples in the range.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static stubs.Http.created;
import static stubs.Http.fail;
import static stubs.Http.obj;
import static stubs.Http.ok;

/** Samples, templates, settings and events of the objects the mgm stand-in knows. */
final class HorusStandIn {

    /** Event levels, the most severe first. */
    private static final String[] LEVELS = {"critical", "warning", "normal", "info"};
    /** Object type, metric class, its metrics: as the console's seed data defines them. */
    private static final String[][] CLASSES = {
        {"host", "host_cpu", "host_cpu_usage"},
        {"host", "host_mem", "host_mem_usage"},
        {"host", "host_component", "host_docker_plugin_status", "host_swarm_agent_status", "host_docker_status"},
        {"container", "container_cpu", "container_cpu_usage"},
        {"container", "container_mem", "container_mem_usage"},
        {"upsql", "upsql_status", "upsql_status", "upsql_replication_status"},
        {"upsql", "upsql_performance", "upsql_qps", "upsql_connection", "upsql_ops_select", "upsql_ops_insert",
            "upsql_ops_update", "upsql_ops_delete"},
        {"upproxy", "upproxy_status", "upproxy_status"},
        {"upproxy", "upproxy_performance", "upproxy_connection"},
        {"switch_manager", "switch_manager_status", "switch_manager_status"},
        {"upredis", "upredis_status", "upredis_status", "upredis_replication_status"},
        {"upredis", "upredis_performance", "upredis_qps", "upredis_connection", "upredis_hit"},
        {"urproxy", "urproxy_status", "urproxy_status"},
        {"urproxy", "urproxy_performance", "urproxy_connection"},
        {"sentinel", "sentinel_status", "sentinel_status"},
        {"mysql", "mysql_status", "mysql_status"},
    };
    private static final Map<String, String> KINDS = Map.of("hosts", "host", "units", "unit", "containers", "container");

    private final MgmStandIn mgm;
    /** Metric classes by code. */
    private final Map<String, JSONObject> templates = new LinkedHashMap<>();
    /** An object's own settings ("class <mc> enable", "level <metric> <level> start", ...) by object key. */
    private final Map<String, JSONObject> settings = new HashMap<>();
    /** Samples by object key and metric, oldest first. */
    private final Map<String, List<JSONObject>> samples = new HashMap<>();
    /** Events raised by object key and metric. */
    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    private int metricCleanDays = 7;
    private int eventCleanDays = 7;

    HorusStandIn(MgmStandIn mgm) {
        this.mgm = mgm;
        for (String[] row : CLASSES) {
            JSONArray metrics = new JSONArray();
            for (int i = 2; i < row.length; i++) {
                JSONArray levels = new JSONArray();
                for (int l = LEVELS.length - 1; l >= 0; l--) {
                    levels.add(obj("level", LEVELS[l], "start", "", "end", "", "event_level_enable", true,
                            "alarm_enable", l <= 1));
                }
                metrics.add(obj("metric", row[i], "event", true, "history", true, "counter", 0, "event_levels", levels));
            }
            templates.put(row[1], obj("metric_class", row[1], "type", row[0], "interval_time", 60, "enable", true,
                    "history", true, "metrics", metrics));
        }
    }

    Http.Router router() {
        Http.Router router = new Http.Router("horus", this)
                .on("GET", "/v1/_ping", r -> ok(obj("status", "ok", "time", Http.now())))
                .on("POST", "/v1/_samples", r -> sample(r.json()))
                // templates and clean intervals
                .on("GET", "/v1/template", r -> ok(templateList()))
                .on("PUT", "/v1/template/event/level/{m}/enable", r -> ok(level(metric(r.var("m")), r.json().getString("level")).fluentPut("event_level_enable", true)))
                .on("PUT", "/v1/template/event/level/{m}/disable", r -> ok(level(metric(r.var("m")), r.json().getString("level")).fluentPut("event_level_enable", false)))
                .on("PUT", "/v1/template/event/{m}/enable", r -> ok(metric(r.var("m")).fluentPut("event", true)))
                .on("PUT", "/v1/template/event/{m}/disable", r -> ok(metric(r.var("m")).fluentPut("event", false)))
                .on("PUT", "/v1/template/level/{m}", r -> ok(range(level(metric(r.var("m")), r.json().getString("level")), r.json())))
                .on("PUT", "/v1/template/intervaltime/{mc}", r -> ok(metricClass(r.var("mc")).fluentPut("interval_time", interval(r.json()))))
                .on("GET", "/v1/monitor/clean", r -> ok(obj("time", metricCleanDays)))
                .on("POST", "/v1/monitor/cleanup", r -> {
                    metricCleanDays = days(r.json());
                    clean();
                    return created(obj("time", metricCleanDays));
                })
                .on("GET", "/v1/event/clean", r -> ok(obj("time", eventCleanDays)))
                .on("POST", "/v1/event/cleanup", r -> {
                    eventCleanDays = days(r.json());
                    clean();
                    return created(obj("time", eventCleanDays));
                })
                // events
                .on("GET", "/v1/events", r -> ok(eventList(r.q("send"))))
                .on("PUT", "/v1/event", r -> acknowledge(r.json()))
                // an object's settings and components
                .on("GET", "/v1/metricclass/{name}", r -> ok(obj("metric_configs", metricConfigs(find(r.q("metric_object_type"), r.var("name"))))))
                .on("GET", "/v1/event/{name}", r -> ok(obj("event_configs", eventConfigs(find(r.q("metric_object_type"), r.var("name"))))))
                .on("GET", "/v1/component/all", r -> ok(obj("component", components())))
                // series over all hosts or units
                .on("GET", "/v1/hosts", r -> ok(hostSeries(r)))
                .on("GET", "/v1/units", r -> ok(unitSeries(r, r.q("tag") == null ? null : Collections.singletonList(r.q("tag")))))
                .on("POST", "/v1/units/tags", r -> created(unitSeries(r, tags(r.json()))));
        for (Map.Entry<String, String> kind : KINDS.entrySet()) {
            String base = "/v1/" + kind.getKey();
            String k = kind.getValue();
            router.on("PUT", base + "/event/{m}/enable", r -> ok(setMetric(k, r.var("m"), r.json(), null, "event", true)))
                    .on("PUT", base + "/event/{m}/disable", r -> ok(setMetric(k, r.var("m"), r.json(), null, "event", false)))
                    .on("PUT", base + "/alarm/{m}/enable", r -> ok(setMetric(k, r.var("m"), r.json(), r.json().getString("level"), "alarm_enable", true)))
                    .on("PUT", base + "/alarm/{m}/disable", r -> ok(setMetric(k, r.var("m"), r.json(), r.json().getString("level"), "alarm_enable", false)))
                    .on("PUT", base + "/level/{m}/enable", r -> ok(setMetric(k, r.var("m"), r.json(), r.json().getString("level"), "event_level_enable", true)))
                    .on("PUT", base + "/level/{m}/disable", r -> ok(setMetric(k, r.var("m"), r.json(), r.json().getString("level"), "event_level_enable", false)))
                    .on("PUT", base + "/level/{m}", r -> ok(setRange(k, r.var("m"), r.json())))
                    .on("PUT", base + "/{mc}/enable", r -> ok(setClass(k, r.var("mc"), r.json(), "enable", true)))
                    .on("PUT", base + "/{mc}/disable", r -> ok(setClass(k, r.var("mc"), r.json(), "enable", false)))
                    .on("PUT", base + "/{mc}", r -> ok(setClass(k, r.var("mc"), r.json(), "interval_time", interval(r.json()))))
                    .on("GET", base + "/{name}", r -> ok(series(find(k, r.var("name")), r.q("metric"), r)));
        }
        return router;
    }

    // ------------------------------------------------------------------ the objects the mgm stand-in knows

    /** The watched objects of a kind: {kind, key, name, host, type, tag, container}. */
    private List<JSONObject> objects(String kind) {
        List<JSONObject> objects = new ArrayList<>();
        if ("host".equals(kind)) {
            for (Object h : mgm.copies("host")) {
                String id = ((JSONObject) h).getString("id");
                objects.add(obj("kind", kind, "key", "host/" + id, "name", id, "host", id, "type", "host",
                        "addr", ((JSONObject) h).getString("addr")));
            }
            return objects;
        }
        if (!"unit".equals(kind) && !"container".equals(kind)) {
            throw fail(400, "unknown object type " + kind);
        }
        for (Object s : mgm.copies("service")) {
            for (Object u : ((JSONObject) s).getJSONArray("units")) {
                JSONObject unit = ((JSONObject) u).getJSONObject("unit");
                objects.add(obj("kind", kind, "key", kind + "/" + unit.getString("id"),
                        "name", "unit".equals(kind) ? unit.getString("id") : unit.getString("name"),
                        "host", ((JSONObject) u).getJSONObject("engine").getString("node"),
                        "type", "unit".equals(kind) ? unit.getString("type") : "container",
                        "tag", ((JSONObject) s).getString("id"), "unit", unit.getString("id"), "container", unit.getString("name")));
            }
        }
        return objects;
    }

    /** The object of the kind named by its id or (a unit or container) its unit's name; 404 when unknown. */
    private JSONObject find(String kind, String name) {
        for (JSONObject object : objects(kind)) {
            if (name != null && (name.equals(object.getString("name")) || name.equals(object.getString("unit"))
                    || name.equals(object.getString("container")))) {
                return object;
            }
        }
        throw fail(404, kind + " " + name + " not known to the site manager");
    }

    /** The objects named in body "name", each of the type the metric class is of. */
    private List<JSONObject> targets(String kind, JSONObject body, JSONObject metricClass) {
        JSONArray names = body.getJSONArray("name");
        if (names == null) {
            throw fail(400, "name is required");
        }
        List<JSONObject> targets = new ArrayList<>();
        for (Object name : names) {
            JSONObject object = find(kind, (String) name);
            if (!metricClass.getString("type").equals(object.getString("type"))) {
                throw fail(400, "metric class " + metricClass.getString("metric_class") + " is not of " + kind + " " + name);
            }
            targets.add(object);
        }
        return targets;
    }

    // ------------------------------------------------------------------ templates and settings

    private JSONObject metricClass(String code) {
        JSONObject metricClass = templates.get(code);
        if (metricClass == null) {
            throw fail(404, "metric class " + code + " not found");
        }
        return metricClass;
    }

    private JSONObject classOf(String metric) {
        for (JSONObject metricClass : templates.values()) {
            for (Object m : metricClass.getJSONArray("metrics")) {
                if (((JSONObject) m).getString("metric").equals(metric)) {
                    return metricClass;
                }
            }
        }
        throw fail(404, "metric " + metric + " not found");
    }

    private JSONObject metric(String metric) {
        for (Object m : classOf(metric).getJSONArray("metrics")) {
            if (((JSONObject) m).getString("metric").equals(metric)) {
                return (JSONObject) m;
            }
        }
        throw fail(404, "metric " + metric + " not found");
    }

    private static JSONObject level(JSONObject metric, String level) {
        for (Object l : metric.getJSONArray("event_levels")) {
            if (((JSONObject) l).getString("level").equals(level)) {
                return (JSONObject) l;
            }
        }
        throw fail(400, "unknown level " + level + " (info, normal, warning, critical)");
    }

    /** The object's own setting where it has one, else the template's. */
    private Object setting(JSONObject object, String key, JSONObject template, String field) {
        JSONObject own = settings.get(object.getString("key"));
        return own != null && own.containsKey(key + field) ? own.get(key + field) : template.get(field);
    }

    private void set(JSONObject object, String key, String field, Object value) {
        settings.computeIfAbsent(object.getString("key"), k -> new JSONObject()).put(key + field, value);
    }

    private JSONObject setClass(String kind, String code, JSONObject body, String field, Object value) {
        JSONObject metricClass = metricClass(code);
        List<JSONObject> targets = targets(kind, body, metricClass);
        for (JSONObject object : targets) {
            set(object, "class " + code + " ", field, value);
        }
        return obj("metric_class", code, field, value, "name", body.getJSONArray("name"));
    }

    /** Sets a field of the metric (level null) or of one of its levels for the objects named. */
    private JSONObject setMetric(String kind, String metric, JSONObject body, String level, String field, Object value) {
        JSONObject template = metric(metric);
        String key = "metric " + metric + " ";
        if (level != null || !"event".equals(field)) {
            level(template, level);
            key = "level " + metric + " " + level + " ";
        }
        for (JSONObject object : targets(kind, body, classOf(metric))) {
            set(object, key, field, value);
        }
        return obj("metric", metric, "level", level, field, value, "name", body.getJSONArray("name"));
    }

    private JSONObject setRange(String kind, String metric, JSONObject body) {
        JSONObject range = range(JSON.parseObject(level(metric(metric), body.getString("level")).toJSONString()), body);
        String key = "level " + metric + " " + body.getString("level") + " ";
        for (JSONObject object : targets(kind, body, classOf(metric))) {
            set(object, key, "start", range.getString("start"));
            set(object, key, "end", range.getString("end"));
        }
        return obj("metric", metric, "level", body.getString("level"), "start", range.getString("start"),
                "end", range.getString("end"), "name", body.getJSONArray("name"));
    }

    /** Puts body start and end (numbers or blank) into the level. */
    private static JSONObject range(JSONObject level, JSONObject body) {
        for (String bound : new String[] {"start", "end"}) {
            String value = body.getString(bound) == null ? "" : body.getString(bound).trim();
            if (!value.isEmpty() && number(value) == null) {
                throw fail(400, bound + " must be a number or blank: " + value);
            }
            level.put(bound, value);
        }
        return level;
    }

    private static int interval(JSONObject body) {
        Integer seconds = body.getInteger("interval_time");
        if (seconds == null || seconds <= 0) {
            throw fail(400, "interval_time must be a positive number of seconds");
        }
        return seconds;
    }

    private static int days(JSONObject body) {
        Integer days = body.getInteger("clean_time");
        if (days == null || days <= 0) {
            throw fail(400, "clean_time must be a positive number of days");
        }
        return days;
    }

    private JSONArray templateList() {
        JSONArray list = JSON.parseArray(JSON.toJSONString(templates.values()));
        for (Object c : list) {
            for (Object m : ((JSONObject) c).getJSONArray("metrics")) {
                int count = 0;
                for (Map.Entry<String, Integer> counter : counters.entrySet()) {
                    count += counter.getKey().endsWith(" " + ((JSONObject) m).getString("metric")) ? counter.getValue() : 0;
                }
                ((JSONObject) m).put("counter", count);
            }
        }
        return list;
    }

    private JSONArray metricConfigs(JSONObject object) {
        JSONArray configs = new JSONArray();
        for (JSONObject metricClass : templates.values()) {
            if (metricClass.getString("type").equals(object.getString("type"))) {
                String key = "class " + metricClass.getString("metric_class") + " ";
                configs.add(obj("metric_class", metricClass.getString("metric_class"),
                        "interval_time", setting(object, key, metricClass, "interval_time"),
                        "enable", setting(object, key, metricClass, "enable"), "history", metricClass.get("history")));
            }
        }
        return configs;
    }

    private JSONArray eventConfigs(JSONObject object) {
        JSONArray configs = new JSONArray();
        for (JSONObject metricClass : templates.values()) {
            if (!metricClass.getString("type").equals(object.getString("type"))) {
                continue;
            }
            for (Object m : metricClass.getJSONArray("metrics")) {
                String metric = ((JSONObject) m).getString("metric");
                for (Object l : ((JSONObject) m).getJSONArray("event_levels")) {
                    String key = "level " + metric + " " + ((JSONObject) l).getString("level") + " ";
                    configs.add(obj("metric", metric, "level", ((JSONObject) l).getString("level"),
                            "start", setting(object, key, (JSONObject) l, "start"), "end", setting(object, key, (JSONObject) l, "end"),
                            "enable", setting(object, key, (JSONObject) l, "event_level_enable"),
                            "alarm_enable", setting(object, key, (JSONObject) l, "alarm_enable"),
                            "counter", counters.getOrDefault(object.getString("key") + " " + metric, 0),
                            "event", setting(object, "metric " + metric + " ", (JSONObject) m, "event")));
                }
            }
        }
        return configs;
    }

    // ------------------------------------------------------------------ samples, series and events

    private Http.Res sample(JSONObject body) {
        JSONObject object = find(body.getString("object_type"), body.getString("object"));
        String metric = body.getString("metric");
        JSONObject metricClass = classOf(metric);
        if (!metricClass.getString("type").equals(object.getString("type"))) {
            throw fail(400, "metric " + metric + " is of " + metricClass.getString("type") + ", not of " + object.getString("type"));
        }
        if (!Boolean.TRUE.equals(setting(object, "class " + metricClass.getString("metric_class") + " ", metricClass, "enable"))) {
            throw fail(409, "metric class " + metricClass.getString("metric_class") + " is disabled for " + object.getString("name"));
        }
        if (body.get("value") == null) {
            throw fail(400, "value is required");
        }
        JSONObject sample = obj("timestamp", body.getLong("timestamp") != null ? body.getLong("timestamp") : System.currentTimeMillis() / 1000,
                "value", body.get("value"), "metric", metric, "name", object.getString("name"), "tag", object.getString("tag"));
        List<JSONObject> kept = samples.computeIfAbsent(object.getString("key") + " " + metric, k -> new ArrayList<>());
        kept.add(sample);
        kept.sort(Comparator.comparingLong(s -> s.getLongValue("timestamp")));
        JSONArray raised = raise(object, metric, sample);
        clean();
        return created(obj("sample", sample, "events", raised));
    }

    private JSONArray raise(JSONObject object, String metric, JSONObject sample) {
        JSONArray raised = new JSONArray();
        Double value = number(sample.get("value"));
        JSONObject template = metric(metric);
        if (value == null || !Boolean.TRUE.equals(setting(object, "metric " + metric + " ", template, "event"))) {
            return raised;
        }
        for (String level : LEVELS) {
            JSONObject levelTemplate = level(template, level);
            String key = "level " + metric + " " + level + " ";
            Double start = number(setting(object, key, levelTemplate, "start"));
            Double end = number(setting(object, key, levelTemplate, "end"));
            if (!Boolean.TRUE.equals(setting(object, key, levelTemplate, "event_level_enable")) || (start == null && end == null)
                    || (start != null && value < start) || (end != null && value > end)) {
                continue;
            }
            JSONObject event = obj("id", Store.newId(), "metric", metric, "level", level, "value", sample.get("value"),
                    "alarm", setting(object, key, levelTemplate, "alarm_enable"), "createstamp", sample.getLong("timestamp"),
                    "obj_type", object.getString("kind"), "obj_name", object.getString("name"),
                    "obj_host_name", object.getString("host"), "obj_container_name", object.getString("container"),
                    "tag", object.getString("tag"), "send", false);
            events.put(event.getString("id"), event);
            counters.merge(object.getString("key") + " " + metric, 1, Integer::sum);
            raised.add(event);
            break;
        }
        return raised;
    }

    /** A number from a number or numeric text; null otherwise. */
    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long epoch(Http.Req r, String name) {
        try {
            return Long.parseLong(r.q(name));
        } catch (RuntimeException e) {
            throw fail(400, name + " must be epoch seconds: " + r.q(name));
        }
    }

    /** The object's samples of the metric in the range, compressed where asked. */
    private JSONObject series(JSONObject object, String metric, Http.Req r) {
        long start = epoch(r, "start_time");
        long end = epoch(r, "end_time");
        List<JSONObject> inRange = new ArrayList<>();
        for (JSONObject sample : samples.getOrDefault(object.getString("key") + " " + metric, Collections.emptyList())) {
            if (sample.getLongValue("timestamp") >= start && sample.getLongValue("timestamp") <= end) {
                inRange.add(JSON.parseObject(sample.toJSONString()));
            }
        }
        JSONArray metrics = new JSONArray();
        if (!"true".equals(r.q("compress"))) {
            metrics.addAll(inRange);
        } else {
            long width = Math.max(60, (end - start) / 60);
            TreeMap<Long, List<Double>> buckets = new TreeMap<>();
            for (JSONObject sample : inRange) {
                Double value = number(sample.get("value"));
                if (value != null) {
                    buckets.computeIfAbsent(start + (sample.getLongValue("timestamp") - start) / width * width, b -> new ArrayList<>()).add(value);
                }
            }
            for (Map.Entry<Long, List<Double>> bucket : buckets.entrySet()) {
                double value = "true".equals(r.q("min")) ? Collections.min(bucket.getValue())
                        : "true".equals(r.q("max")) ? Collections.max(bucket.getValue())
                        : bucket.getValue().stream().mapToDouble(Double::doubleValue).average().orElse(0);
                metrics.add(obj("timestamp", bucket.getKey(), "value", value, "metric", metric,
                        "name", object.getString("name"), "tag", object.getString("tag")));
            }
        }
        return obj("history", true, "metric", metric, "name", object.getString("name"), "metrics", metrics);
    }

    private JSONObject hostSeries(Http.Req r) {
        JSONObject byHost = new JSONObject(true);
        for (JSONObject host : objects("host")) {
            byHost.put(host.getString("name"), series(host, r.q("metric"), r));
        }
        return byHost;
    }

    /** The series of every unit (of the services tagged, when given) with samples in the range. */
    private JSONArray unitSeries(Http.Req r, List<String> tags) {
        JSONArray list = new JSONArray();
        for (JSONObject unit : objects("unit")) {
            if (tags == null || tags.contains(unit.getString("tag"))) {
                JSONObject series = series(unit, r.q("metric"), r);
                if (!series.getJSONArray("metrics").isEmpty()) {
                    list.add(series);
                }
            }
        }
        return list;
    }

    private static List<String> tags(JSONObject body) {
        JSONArray tags = body.getJSONArray("tag");
        if (tags == null) {
            throw fail(400, "tag is required");
        }
        return tags.toJavaList(String.class);
    }

    /** The component statuses of each host: the latest sample of each host_component metric. */
    private JSONArray components() {
        JSONArray components = new JSONArray();
        for (JSONObject host : objects("host")) {
            for (Object m : metricClass("host_component").getJSONArray("metrics")) {
                String metric = ((JSONObject) m).getString("metric");
                List<JSONObject> kept = samples.getOrDefault(host.getString("key") + " " + metric, Collections.emptyList());
                JSONObject latest = kept.isEmpty() ? null : kept.get(kept.size() - 1);
                components.add(obj("host", host.getString("name"), "addr", host.getString("addr"), "component", metric,
                        "status", latest == null ? "unknown" : latest.get("value"),
                        "timestamp", latest == null ? null : latest.get("timestamp")));
            }
        }
        return components;
    }

    private JSONArray eventList(String send) {
        clean();
        JSONArray list = new JSONArray();
        for (JSONObject event : events.values()) {
            if (send == null || send.equals(event.getString("send"))) {
                list.add(event);
            }
        }
        return list;
    }

    private Http.Res acknowledge(JSONObject body) {
        JSONArray ids = body.getJSONArray("event_id");
        if (ids == null) {
            throw fail(400, "event_id is required");
        }
        int acknowledged = 0;
        for (Object id : ids) {
            JSONObject event = events.get(String.valueOf(id));
            if (event != null) {
                event.put("send", true);
                acknowledged++;
            }
        }
        return ok(obj("acknowledged", acknowledged));
    }

    /** Drops the samples and events older than their clean intervals. */
    private void clean() {
        long now = System.currentTimeMillis() / 1000;
        for (List<JSONObject> kept : samples.values()) {
            kept.removeIf(s -> s.getLongValue("timestamp") < now - metricCleanDays * 86400L);
        }
        for (Iterator<JSONObject> it = events.values().iterator(); it.hasNext();) {
            if (it.next().getLongValue("createstamp") < now - eventCleanDays * 86400L) {
                it.remove();
            }
        }
    }
}
