/*
 * Stands in for the site manager "mgm" (found through the site's Consul under the prefix MG): its
 * system configuration, tasks, clusters, networkings and their IPs, hosts, SAN storage and RAID
 * groups, NFS backup space, software images, services created from compose requests (with their
 * units, links, actions and backup files). A stand-in for development and tests only; it is not the
 * site manager. Everything is kept in memory from what it is sent: a registered host is listed with
 * its containers, a service's units are placed on registered hosts of the clusters the request names
 * and get IPs from the networkings it names, and the switch manager of a service is started as a
 * switch manager stand-in on 127.0.0.1 at the service's port (it does not answer while all of the
 * service's units are stopped, and answers again, with its state, once one is started). A service's
 * config starts from its image's config template and keeps what it is sent; the container commands run through
 * POST /v1.0/services/{id}/exec work on the databases and direct users kept with the service and the
 * password and files kept with the unit (see exec).
 *
 * Asynchronous calls answer 201 with "task_id"; the task (GET /v1.0/tasks/{id}) reads status 2 while
 * it runs and 5 when done (6 failed, with "errors"; 7 cancelled). A task takes stubs.task.millis
 * (default 200) milliseconds, a backup task stubs.backup.millis (default 5000) so that it can be
 * cancelled. Hosts are not probed: every registered host offers stubs.host.cpus CPUs (default 64),
 * stubs.host.memory bytes of memory (default 256 GiB), stubs.host.bandwidth (default 10000) and
 * stubs.host.disk bytes per HDD or SSD device it is registered with (default 1 TiB), and reports the
 * operating system of the machine running the stand-in. A RAID group offers stubs.san.rg.bytes
 * (default 1 TiB) and an NFS backup storage stubs.nfs.bytes (default 10 TiB).
 * A service request gives memory in MB and volume sizes in GB; units report them in bytes.
 * Dates are RFC3339, e.g. 2024-03-05T10:11:12.123+08:00.
 *
 * A unit's slow statements, which pt-slowlog.sh digests (see exec), are given with
 *   POST /v1.0/units/{unit id or name}/_slowlog {"sql": "...", "query_time": seconds, "db": "...",
 *        "user": "...", "host": "...", "timestamp": RFC3339 (default: now)} -> 201 the statement kept;
 *   e.g. curl -d '{"sql":"select * from t where id = 7","query_time":2.5,"db":"d1","user":"u1","host":"10.0.0.9"}' \
 *        http://127.0.0.1:8501/v1.0/units/<mgm unit id>/_slowlog
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.Http.created;
import static stubs.Http.fail;
import static stubs.Http.noContent;
import static stubs.Http.obj;
import static stubs.Http.ok;

/** The site manager's state and calls. */
final class MgmStandIn {

    static final int RUNNING = 2;
    static final int DONE = 5;
    static final int FAILED = 6;
    static final int CANCELLED = 7;

    /** Starts and stops the switch manager stand-ins that services of the switch manager kind run. */
    interface SwitchManagers {
        SwitchManagerStandIn open(int port) throws IOException;

        void close(int port);

        /** Stops answering at the port, keeping the state; open answers again. */
        void suspend(int port);
    }

    private interface Effect {
        void run();
    }

    private final Store store = new Store();
    private final ScheduledExecutorService scheduler;
    private final SwitchManagers switchManagers;
    private final JSONObject systemConfig;
    /** Service id to the switch manager stand-in it runs, and to its port. */
    private final Map<String, SwitchManagerStandIn> switchManagerOf = new HashMap<>();
    private final Map<String, Integer> switchManagerPortOf = new HashMap<>();

    private final long taskMillis = StubServer.prop("stubs.task.millis", 200);
    private final long backupMillis = StubServer.prop("stubs.backup.millis", 5000);
    private final int hostCpus = (int) StubServer.prop("stubs.host.cpus", 64);
    private final long hostMemory = StubServer.prop("stubs.host.memory", 256L << 30);
    private final long hostBandwidth = StubServer.prop("stubs.host.bandwidth", 10000);
    private final long deviceBytes = StubServer.prop("stubs.host.disk", 1L << 40);
    private final long raidGroupBytes = StubServer.prop("stubs.san.rg.bytes", 1L << 40);
    private final long nfsBytes = StubServer.prop("stubs.nfs.bytes", 10L << 40);

    MgmStandIn(int consulPort, ScheduledExecutorService scheduler, SwitchManagers switchManagers) {
        this.scheduler = scheduler;
        this.switchManagers = switchManagers;
        this.systemConfig = obj("consul_ip", "127.0.0.1", "consul_port", consulPort,
                "consul_datacenter", ConsulStandIn.DATACENTER);
    }

    Http.Router router() {
        return new Http.Router("mgm", this)
                .on("GET", "/configs/system", r -> ok(systemConfig))
                // tasks
                .on("GET", "/v1.0/tasks/{id}", r -> ok(store.require("task", r.var("id"))))
                .on("PUT", "/v1.0/tasks/{id}/cancel", r -> cancelTask(r.var("id")))
                // clusters
                .on("GET", "/v1.0/clusters", r -> ok(list("cluster")))
                .on("POST", "/v1.0/clusters", r -> created(create("cluster", r.json())))
                .on("GET", "/v1.0/clusters/{id}", r -> ok(store.require("cluster", r.var("id"))))
                .on("PUT", "/v1.0/clusters/{id}", r -> ok(merge(store.require("cluster", r.var("id")), r.json())))
                .on("DELETE", "/v1.0/clusters/{id}", r -> removeCluster(r.var("id")))
                // networkings and their IPs
                .on("GET", "/v1.0/networkings", r -> ok(list("networking")))
                .on("GET", "/v1.0/networkings/{id}", r -> ok(store.require("networking", r.var("id"))))
                .on("POST", "/v1.0/networkings/{id}/ips", r -> addIps(r.var("id"), r.json()))
                .on("DELETE", "/v1.0/networkings/{id}/ips", r -> removeIps(r.var("id")))
                // hosts
                .on("GET", "/v1.0/hosts", r -> ok(new JSONArray(new ArrayList<>(store.list("host",
                        h -> r.q("cluster") == null || r.q("cluster").equals(h.getString("cluster_id")))))))
                .on("POST", "/v1.0/hosts", r -> registerHost(r.json()))
                .on("GET", "/v1.0/hosts/{id}", r -> ok(store.require("host", r.var("id"))))
                .on("PUT", "/v1.0/hosts/{id}", r -> ok(merge(store.require("host", r.var("id")), r.json(),
                        "id", "cluster_id", "addr", "Engine", "volume_drivers", "containers", "status", "enabled")))
                .on("PUT", "/v1.0/hosts/{id}/enable", r -> ok(store.require("host", r.var("id")).fluentPut("enabled", true)))
                .on("PUT", "/v1.0/hosts/{id}/disable", r -> ok(store.require("host", r.var("id")).fluentPut("enabled", false)))
                .on("DELETE", "/v1.0/hosts/{id}", r -> deregisterHost(r.var("id")))
                // SAN storage and RAID groups
                .on("GET", "/v1.0/storage/san", r -> ok(list("san")))
                .on("POST", "/v1.0/storage/san", r -> created(create("san",
                        r.json().fluentPut("spaces", new JSONArray()).fluentPut("total", 0L).fluentPut("free", 0L))))
                .on("GET", "/v1.0/storage/san/{id}", r -> ok(store.require("san", r.var("id"))))
                .on("DELETE", "/v1.0/storage/san/{id}", r -> removeSan(r.var("id")))
                .on("POST", "/v1.0/storage/san/{id}/raid_group/{rg}", r -> addRaidGroup(r.var("id"), r.var("rg")))
                .on("PUT", "/v1.0/storage/san/{id}/raid_group/{rg}/enable", r -> enableRaidGroup(r.var("id"), r.var("rg"), true))
                .on("PUT", "/v1.0/storage/san/{id}/raid_group/{rg}/disable", r -> enableRaidGroup(r.var("id"), r.var("rg"), false))
                .on("DELETE", "/v1.0/storage/san/{id}/raid_group/{rg}", r -> removeRaidGroup(r.var("id"), r.var("rg")))
                // NFS backup storage
                .on("GET", "/v1.0/nfs_backups/space", r -> nfsSpace(r))
                // software images
                .on("GET", "/v1.0/softwares/images", r -> ok(list("image")))
                .on("POST", "/v1.0/softwares/images", r -> createImage(r.json()))
                .on("PUT", "/v1.0/softwares/images/sync", r -> ok(store.require("image", r.q("image")).fluentPut("synced_at", Http.now())))
                .on("GET", "/v1.0/softwares/images/{id}", r -> ok(store.require("image", r.var("id"))))
                .on("PUT", "/v1.0/softwares/images/{id}", r -> ok(store.require("image", r.var("id")).fluentPut("config_template", r.json())))
                .on("DELETE", "/v1.0/softwares/images/{id}", r -> removeImage(r.var("id")))
                // services
                .on("GET", "/v1.0/services", r -> listServices(r.q("tag"), r.q("image_name")))
                .on("POST", "/v1.0/services", r -> createService(r.q("compose"), r.json()))
                .on("POST", "/v1.0/services/link", r -> link(r.json()))
                .on("GET", "/v1.0/services/{id}", r -> ok(store.require("service", r.var("id"))))
                .on("DELETE", "/v1.0/services/{id}", r -> removeService(r.var("id")))
                .on("POST", "/v1.0/services/{id}/image/update", r -> updateServiceImage(r.var("id"), r.q("image")))
                .on("GET", "/v1.0/services/{id}/configs", r -> ok(configs(store.require("service", r.var("id")), "true".equals(r.q("canset")))))
                .on("POST", "/v1.0/services/{id}/config/update", r -> updateConfig(store.require("service", r.var("id")), r.json()))
                .on("POST", "/v1.0/services/{id}/exec", r -> exec(store.require("service", r.var("id")), r.json()))
                .on("POST", "/v1.0/units/{unit}/_slowlog", r -> addSlowStatement(r.var("unit"), r.json()))
                .on("POST", "/v1.0/services/{id}/{action}", r -> serviceAction(r.var("id"), r.var("action"), r))
                // backup files
                .on("GET", "/v1.0/backupfiles", r -> ok(new JSONArray(new ArrayList<>(store.list("backupfile",
                        f -> (r.q("service") == null || r.q("service").equals(f.getString("service")))
                                && (r.q("tag") == null || r.q("tag").equals(f.getString("tag"))))))))
                .on("GET", "/v1.0/backupfiles/{id}", r -> ok(store.require("backupfile", r.var("id"))))
                .on("DELETE", "/v1.0/backupfiles", r -> removeBackupFile(r.q("id")));
    }

    /** Copies of the records of a kind ("host", "service"), taken under this stand-in's lock: what the Horus stand-in watches. */
    synchronized JSONArray copies(String kind) {
        return com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.toJSONString(store.list(kind),
                com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
    }

    // ------------------------------------------------------------------ generic records and tasks

    private JSONArray list(String kind) {
        return new JSONArray(new ArrayList<>(store.list(kind)));
    }

    /** Keeps the body as a new record with a fresh id and a creation date. */
    private JSONObject create(String kind, JSONObject body) {
        String id = Store.newId();
        JSONObject record = obj("id", id);
        record.putAll(body);
        record.put("id", id);
        record.put("created_at", Http.now());
        return store.put(kind, record.getString("id"), record);
    }

    /** Merges the body into the record, leaving the keys named as protected alone. */
    private static JSONObject merge(JSONObject record, JSONObject body, String... protectedKeys) {
        Set<String> keep = new HashSet<>(Arrays.asList(protectedKeys));
        keep.add("id");
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!keep.contains(e.getKey())) {
                record.put(e.getKey(), e.getValue());
            }
        }
        record.put("updated_at", Http.now());
        return record;
    }

    /** A running task (status 2) that ends after the given time: done (5) when the effect succeeds, failed (6) with errors when it throws. */
    private JSONObject task(String action, String objectType, String objectId, long millis, Effect effect) {
        return task(action, objectType, objectId, null, millis, effect);
    }

    /** A task on a service or one of its units; it fails if the service is removed before it ends. */
    private JSONObject task(String action, String objectType, String objectId, String serviceId, long millis, Effect effect) {
        JSONObject task = obj("id", Store.newId(), "action", action, "object_type", objectType, "object_id", objectId,
                "service_id", serviceId, "status", RUNNING, "errors", "", "created_at", Http.now());
        store.put("task", task.getString("id"), task);
        scheduler.schedule(() -> finish(task, effect), millis, TimeUnit.MILLISECONDS);
        return task;
    }

    private synchronized void finish(JSONObject task, Effect effect) {
        if (task.getIntValue("status") != RUNNING) {
            return;
        }
        try {
            String serviceId = task.getString("service_id");
            if (serviceId != null && store.get("service", serviceId) == null) {
                throw fail(410, "service " + serviceId + " was removed");
            }
            effect.run();
            task.put("status", DONE);
        } catch (RuntimeException e) {
            task.put("status", FAILED);
            task.put("errors", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        task.put("finished_at", Http.now());
    }

    private Http.Res cancelTask(String id) {
        JSONObject task = store.require("task", id);
        if (task.getIntValue("status") != RUNNING) {
            throw fail(409, "task " + id + " is not running (status " + task.getIntValue("status") + ")");
        }
        task.put("status", CANCELLED);
        task.put("errors", "cancelled");
        task.put("finished_at", Http.now());
        return ok(task);
    }

    private static Http.Res taskAnswer(JSONObject task, Object... more) {
        JSONObject answer = obj(more);
        answer.put("task_id", task.getString("id"));
        return created(answer);
    }

    // ------------------------------------------------------------------ clusters, networkings, SAN, NFS, images

    private Http.Res removeCluster(String id) {
        store.require("cluster", id);
        if (!store.list("host", h -> id.equals(h.getString("cluster_id"))).isEmpty()) {
            throw fail(409, "cluster " + id + " still has hosts");
        }
        store.remove("cluster", id);
        return noContent();
    }

    /** Adds the IPs from start to end (at most 65536) to the networking, creating it when new. */
    private Http.Res addIps(String id, JSONObject body) {
        long start = ipToLong(body.getString("start"));
        long end = ipToLong(body.getString("end"));
        if (start > end || end - start >= 65536) {
            throw fail(400, "bad IP range " + body.getString("start") + " - " + body.getString("end"));
        }
        JSONObject networking = store.get("networking", id);
        if (networking == null) {
            networking = store.put("networking", id, obj("id", id, "networking_id", id, "prefix", body.get("prefix"),
                    "gateway", body.get("gateway"), "vlan_id", body.get("vlan_id"), "created_at", Http.now(), "IPs", new JSONArray()));
        }
        JSONArray ips = networking.getJSONArray("IPs");
        Set<String> known = new HashSet<>();
        for (int i = 0; i < ips.size(); i++) {
            known.add(ips.getJSONObject(i).getString("ip_addr"));
        }
        int added = 0;
        for (long ip = start; ip <= end; ip++) {
            String addr = longToIp(ip);
            if (known.add(addr)) {
                ips.add(obj("ip_addr", addr, "prefix", body.get("prefix"), "gateway", body.get("gateway"),
                        "vlan_id", body.get("vlan_id"), "networking_id", id, "unit_id", "", "engine_id", ""));
                added++;
            }
        }
        return created(obj("id", id, "networking_id", id, "added", added, "total", ips.size()));
    }

    private Http.Res removeIps(String id) {
        JSONArray ips = store.require("networking", id).getJSONArray("IPs");
        for (int i = 0; i < ips.size(); i++) {
            if (!ips.getJSONObject(i).getString("unit_id").isEmpty()) {
                throw fail(409, "IP " + ips.getJSONObject(i).getString("ip_addr") + " of networking " + id + " is in use");
            }
        }
        store.remove("networking", id);
        return noContent();
    }

    private static long ipToLong(String ip) {
        String[] parts = ip == null ? new String[0] : ip.trim().split("\\.");
        if (parts.length != 4) {
            throw fail(400, "bad IPv4 address " + ip);
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw fail(400, "bad IPv4 address " + ip);
            }
            if (octet < 0 || octet > 255) {
                throw fail(400, "bad IPv4 address " + ip);
            }
            value = value * 256 + octet;
        }
        return value;
    }

    private static String longToIp(long ip) {
        return ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
    }

    private Http.Res removeSan(String id) {
        store.require("san", id);
        if (!store.list("host", h -> id.equals(h.getString("storage"))).isEmpty()) {
            throw fail(409, "SAN " + id + " is used by hosts");
        }
        store.remove("san", id);
        return noContent();
    }

    private JSONObject raidGroup(JSONObject san, String rg) {
        JSONArray spaces = san.getJSONArray("spaces");
        for (int i = 0; i < spaces.size(); i++) {
            if (rg.equals(spaces.getJSONObject(i).getString("id"))) {
                return spaces.getJSONObject(i);
            }
        }
        return null;
    }

    private Http.Res addRaidGroup(String sanId, String rg) {
        JSONObject san = store.require("san", sanId);
        if (raidGroup(san, rg) != null) {
            throw fail(409, "RAID group " + rg + " already exists on SAN " + sanId);
        }
        JSONObject space = obj("id", rg, "enable", true, "total", raidGroupBytes, "free", raidGroupBytes, "lun_num", 0,
                "created_at", Http.now());
        san.getJSONArray("spaces").add(space);
        sumSpaces(san);
        return created(space);
    }

    private Http.Res enableRaidGroup(String sanId, String rg, boolean enable) {
        JSONObject san = store.require("san", sanId);
        JSONObject space = raidGroup(san, rg);
        if (space == null) {
            throw fail(404, "RAID group " + rg + " not found on SAN " + sanId);
        }
        space.put("enable", enable);
        sumSpaces(san);
        return ok(space);
    }

    private Http.Res removeRaidGroup(String sanId, String rg) {
        JSONObject san = store.require("san", sanId);
        JSONObject space = raidGroup(san, rg);
        if (space == null) {
            throw fail(404, "RAID group " + rg + " not found on SAN " + sanId);
        }
        san.getJSONArray("spaces").remove(space);
        sumSpaces(san);
        return noContent();
    }

    /** A SAN's total and free space are those of its enabled RAID groups. */
    private static void sumSpaces(JSONObject san) {
        long total = 0;
        long free = 0;
        JSONArray spaces = san.getJSONArray("spaces");
        for (int i = 0; i < spaces.size(); i++) {
            if (spaces.getJSONObject(i).getBooleanValue("enable")) {
                total += spaces.getJSONObject(i).getLongValue("total");
                free += spaces.getJSONObject(i).getLongValue("free");
            }
        }
        san.put("total", total);
        san.put("free", free);
    }

    /** Space of an NFS backup storage: its size less the backup files kept on it. */
    private Http.Res nfsSpace(Http.Req r) {
        String ip = r.q("nfs_ip");
        if (ip == null || ip.trim().isEmpty() || "null".equals(ip)) {
            throw fail(400, "nfs_ip is required");
        }
        long used = 0;
        for (JSONObject file : store.list("backupfile", f -> ip.equals(f.getString("nfs_ip")))) {
            used += file.getLongValue("size");
        }
        return ok(obj("nfs_ip", ip, "nfs_dir", r.q("nfs_dir"), "nfs_mount_dir", r.q("nfs_mount_dir"),
                "total_space", nfsBytes, "free_space", Math.max(0, nfsBytes - used)));
    }

    private Http.Res createImage(JSONObject body) {
        if (body.getString("name") == null || body.getString("name").trim().isEmpty()) {
            throw fail(400, "name is required");
        }
        JSONObject image = create("image", body);
        image.put("version", body.get("major_version") + "." + body.get("minor_version") + "."
                + body.get("patch_version") + "." + body.get("build_version"));
        image.put("status", "creating");
        image.put("config_template", obj("keysets", new JSONArray()));
        JSONObject task = task("create", "image", image.getString("id"), taskMillis, () -> image.put("status", "ready"));
        return taskAnswer(task, "id", image.getString("id"));
    }

    private Http.Res removeImage(String id) {
        store.require("image", id);
        if (!store.list("service", s -> id.equals(s.getJSONObject("image").getString("id"))).isEmpty()) {
            throw fail(409, "image " + id + " is used by services");
        }
        store.remove("image", id);
        return noContent();
    }

    // ------------------------------------------------------------------ hosts

    private Http.Res registerHost(JSONObject body) {
        String clusterId = body.getString("cluster_id");
        store.require("cluster", clusterId);
        String addr = body.getString("addr");
        if (addr == null || addr.trim().isEmpty()) {
            throw fail(400, "addr is required");
        }
        if (!store.list("host", h -> addr.equals(h.getString("addr"))).isEmpty()) {
            throw fail(409, "host " + addr + " is already registered");
        }
        String storage = body.getString("storage");
        if (storage != null && !storage.isEmpty()) {
            store.require("san", storage);
        }
        String id = Store.newId();
        JSONArray drivers = new JSONArray();
        addDriver(drivers, "local:HDD", body.getJSONArray("hdd"));
        addDriver(drivers, "local:SSD", body.getJSONArray("ssd"));
        JSONObject host = obj("id", id, "cluster_id", clusterId, "addr", addr, "port", body.get("port"),
                "username", body.get("username"), "max_container", body.getIntValue("max_container"),
                "room", body.get("room"), "seat", body.get("seat"), "storage", storage,
                "nfs", obj("nfs_ip", body.get("nfs_ip"), "nfs_dir", body.get("nfs_dir"),
                        "nfs_mount_dir", body.get("nfs_mount_dir"), "nfs_mount_opts", body.get("nfs_mount_opts")),
                "status", "registering", "enabled", false,
                "Engine", obj("id", id, "name", addr, "addr", addr, "is_healthy", true,
                        "cpus", hostCpus, "free_cpus", hostCpus, "memory", hostMemory, "free_memory", hostMemory,
                        "bandwidth", hostBandwidth, "idle_bandwidth", hostBandwidth,
                        "kernel_version", System.getProperty("os.version"), "os", System.getProperty("os.name"),
                        "os_type", System.getProperty("os.name").toLowerCase(), "architecture", System.getProperty("os.arch")),
                "volume_drivers", drivers, "containers", new JSONArray(), "created_at", Http.now());
        store.put("host", id, host);
        JSONObject task = task("input", "host", id, taskMillis, () -> {
            host.put("status", "registered");
            host.put("enabled", true);
            host.put("register_at", Http.now());
        });
        return taskAnswer(task, "id", id);
    }

    private void addDriver(JSONArray drivers, String type, JSONArray devices) {
        if (devices != null && !devices.isEmpty()) {
            long total = deviceBytes * devices.size();
            drivers.add(obj("type", type, "name", type.substring(type.indexOf(':') + 1), "devices", devices,
                    "total", total, "free", total));
        }
    }

    private Http.Res deregisterHost(String id) {
        JSONObject host = store.require("host", id);
        if (!host.getJSONArray("containers").isEmpty()) {
            throw fail(409, "host " + id + " still has " + host.getJSONArray("containers").size() + " containers");
        }
        store.remove("host", id);
        return noContent();
    }

    // ------------------------------------------------------------------ services

    private Http.Res listServices(String tag, String imageNames) {
        Set<String> names = imageNames == null ? null : new HashSet<>(Arrays.asList(imageNames.split(",")));
        return ok(new JSONArray(new ArrayList<>(store.list("service",
                s -> (tag == null || tag.equals(s.getString("tag")))
                        && (names == null || names.contains(s.getJSONObject("image").getString("name")))))));
    }

    /** The image as a service shows it: its id, and its name and version when the image is known here. */
    private JSONObject imageRef(String imageId) {
        JSONObject image = store.get("image", imageId);
        return image == null ? obj("id", imageId)
                : obj("id", imageId, "name", image.getString("name"), "version", image.getString("version"));
    }

    /** What kind of service this is, from its image name (or, without one, its compose): swm, proxy, sentinel or datanode. */
    private static String kind(JSONObject service) {
        String name = service.getJSONObject("image").getString("name");
        if (name == null) {
            name = service.getString("compose");
        }
        name = name == null ? "" : name.toLowerCase();
        if (name.contains("switch") || name.contains("swm")) {
            return "swm";
        }
        return name.contains("proxy") ? "proxy" : name.contains("sentinel") ? "sentinel" : "datanode";
    }

    /** The service's port: the first integer of its opts. */
    private static Integer servicePort(JSONObject service) {
        for (Object value : service.getJSONObject("opts").values()) {
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return null;
    }

    private Http.Res createService(String compose, JSONObject body) {
        JSONObject architecture = body.getJSONObject("architecture");
        int unitNum = architecture == null ? 0 : architecture.getIntValue("unit_num");
        if (unitNum <= 0) {
            throw fail(400, "architecture.unit_num must be at least 1");
        }
        JSONObject imageSent = body.getJSONObject("image");
        JSONObject unitRequire = body.getJSONObject("unit_require") != null ? body.getJSONObject("unit_require") : new JSONObject();
        JSONArray volumes = unitRequire.getJSONArray("volumes");
        for (int i = 0; volumes != null && i < volumes.size(); i++) {
            // every volume is answered with a name (the NFS volume is sent with its type only)
            if (volumes.getJSONObject(i).getString("name") == null) {
                volumes.getJSONObject(i).put("name", volumes.getJSONObject(i).getString("type"));
            }
        }
        String id = Store.newId();
        JSONObject service = obj("id", id, "name", body.get("name"), "tag", body.get("tag"), "compose", compose,
                "high_available", body.get("high_available"),
                "image", imageRef(imageSent == null ? null : imageSent.getString("id")),
                "architecture", architecture,
                "unit_require", unitRequire,
                "opts", body.getJSONObject("opts") != null ? body.getJSONObject("opts") : new JSONObject(),
                "cluster_id", body.getJSONArray("cluster_id") != null ? body.getJSONArray("cluster_id") : new JSONArray(),
                "networking", body.getJSONObject("networking") != null ? body.getJSONObject("networking") : new JSONObject(),
                "status", "creating", "created_at", Http.now(), "backup_file_sum", 0L, "links", new JSONArray(),
                "units", new JSONArray());
        List<JSONObject> units = new ArrayList<>();
        for (int i = 0; i < unitNum; i++) {
            units.add(newUnit(service));
        }
        service.getJSONArray("units").addAll(units);
        service.put("config", obj("keysets", templateKeysets(imageSent == null ? null : imageSent.getString("id"))));
        store.put("service", id, service);
        JSONObject task = task("create", "service", id, id, taskMillis, () -> {
            try {
                if ("swm".equals(kind(service))) {
                    startSwitchManager(service);
                }
                placeAll(service, units);
                service.put("status", "running");
            } catch (RuntimeException e) {
                stopSwitchManager(id);
                service.put("status", "failed");
                throw e;
            }
        });
        return taskAnswer(task, "id", id, "name", service.get("name"), "units", briefs(units));
    }

    private static JSONArray briefs(List<JSONObject> units) {
        JSONArray briefs = new JSONArray();
        for (JSONObject unit : units) {
            briefs.add(obj("id", unit.getJSONObject("unit").getString("id"), "name", unit.getJSONObject("unit").getString("name")));
        }
        return briefs;
    }

    /** A unit of the service, not yet placed: no engine, networkings or CPUs. */
    private static JSONObject newUnit(JSONObject service) {
        String unitId = Store.newId();
        String type = service.getJSONObject("image").getString("name") != null
                ? service.getJSONObject("image").getString("name")
                : service.getString("compose") != null ? service.getString("compose") : "unit";
        String name = type + "-" + unitId.substring(0, 8);
        JSONArray volumes = new JSONArray();
        JSONArray required = service.getJSONObject("unit_require").getJSONArray("volumes");
        for (int i = 0; required != null && i < required.size(); i++) {
            JSONObject volume = required.getJSONObject(i);
            if (volume.getString("name") != null) {
                volumes.add(obj("name", volume.getString("name"), "type", volume.getString("name"),
                        "driver", volume.get("type"), "size", volumeBytes(volume)));
            }
        }
        return obj("unit", obj("id", unitId, "name", name, "service_id", service.getString("id"), "type", type, "status", "created"),
                "engine", new JSONObject(), "networkings", new JSONArray(),
                "container_config", obj("HostConfig", obj("CpusetCpus", "", "Memory", 0L)),
                "volumes", volumes,
                "container", obj("Id", unitId, "Name", name, "Status", "created",
                        "Labels", obj("mgm.unit.id", unitId, "mgm.unit.name", name, "mgm.unit.type", type,
                                "mgm.service.id", service.getString("id"),
                                "mgm.image.id", service.getJSONObject("image").getString("id"))));
    }

    private static String unitId(JSONObject unit) {
        return unit.getJSONObject("unit").getString("id");
    }

    private static JSONObject findUnit(JSONObject service, String nameOrId) {
        JSONArray units = service.getJSONArray("units");
        for (int i = 0; i < units.size(); i++) {
            JSONObject unit = units.getJSONObject(i).getJSONObject("unit");
            if (unit.getString("id").equals(nameOrId) || unit.getString("name").equals(nameOrId)) {
                return units.getJSONObject(i);
            }
        }
        throw fail(404, "unit " + nameOrId + " not found in service " + service.getString("id"));
    }

    /** Places the units on hosts, all or none; they then run. */
    private void placeAll(JSONObject service, List<JSONObject> units) {
        List<JSONObject> placed = new ArrayList<>();
        try {
            for (JSONObject unit : units) {
                place(service, unit, null, null);
                placed.add(unit);
            }
        } catch (RuntimeException e) {
            for (JSONObject unit : placed) {
                release(unit);
            }
            throw e;
        }
        for (JSONObject unit : units) {
            setState(unit, "running");
        }
    }

    private int requiredCpus(JSONObject service) {
        JSONObject require = service.getJSONObject("unit_require").getJSONObject("require");
        return require == null ? 0 : require.getIntValue("ncpu");
    }

    private long requiredMemory(JSONObject service) {
        return memoryBytes(service.getJSONObject("unit_require").getJSONObject("require"));
    }

    /** A service request gives memory in MB and volume sizes in GB; units keep them in bytes. */
    private static long memoryBytes(JSONObject require) {
        return require == null ? 0 : require.getLongValue("memory") << 20;
    }

    private static long volumeBytes(JSONObject volume) {
        return volume.getLongValue("size") << 30;
    }

    /**
     * Places a unit on the best registered, enabled host: among the candidates when given, else in
     * the service's clusters; not the excluded one; with room for another container, the CPUs and
     * memory the service requires and an IP in the networkings the service names for the host's
     * cluster (a switch manager's units listen on 127.0.0.1 instead). The host with the fewest units
     * of this service, then the fewest containers, wins.
     */
    private void place(JSONObject service, JSONObject unit, Collection<String> candidates, String excluded) {
        int cpus = requiredCpus(service);
        long memory = requiredMemory(service);
        JSONObject host = chooseHost(service, unit, cpus, memory, candidates, excluded);
        allocateHost(service, unit, host, cpus, memory);
        allocateIp(service, unit, host);
    }

    private JSONObject chooseHost(JSONObject service, JSONObject unit, int cpus, long memory,
                                  Collection<String> candidates, String excluded) {
        Set<String> clusters = new HashSet<>();
        for (Object clusterId : service.getJSONArray("cluster_id")) {
            clusters.add(String.valueOf(clusterId));
        }
        JSONObject best = null;
        int bestOwn = 0;
        for (JSONObject host : store.list("host")) {
            if (!"registered".equals(host.getString("status")) || !host.getBooleanValue("enabled")
                    || host.getString("id").equals(excluded)
                    || (candidates != null ? !candidates.contains(host.getString("id")) : !clusters.contains(host.getString("cluster_id")))) {
                continue;
            }
            JSONArray containers = host.getJSONArray("containers");
            JSONObject engine = host.getJSONObject("Engine");
            if ((host.getIntValue("max_container") > 0 && containers.size() >= host.getIntValue("max_container"))
                    || engine.getIntValue("free_cpus") < cpus || engine.getLongValue("free_memory") < memory
                    || (!"swm".equals(kind(service)) && !keepsIp(service, unit, host) && freeIp(service, host) == null)) {
                continue;
            }
            int own = 0;
            for (int i = 0; i < containers.size(); i++) {
                own += service.getString("id").equals(containers.getJSONObject(i).getString("service_id")) ? 1 : 0;
            }
            if (best == null || own < bestOwn || (own == bestOwn && containers.size() < best.getJSONArray("containers").size())) {
                best = host;
                bestOwn = own;
            }
        }
        if (best == null) {
            throw fail(409, "no registered, enabled host " + (candidates != null ? "among " + candidates : "in clusters " + clusters)
                    + " has room for a unit with " + cpus + " CPUs, " + memory + " memory"
                    + ("swm".equals(kind(service)) ? "" : " and a free IP in the networkings " + service.getJSONObject("networking")));
        }
        return best;
    }

    /** Takes CPUs (a cpuset), memory and a container on the host for the unit. */
    private void allocateHost(JSONObject service, JSONObject unit, JSONObject host, int cpus, long memory) {
        JSONObject engine = host.getJSONObject("Engine");
        JSONArray containers = host.getJSONArray("containers");
        Set<String> used = new HashSet<>();
        for (int i = 0; i < containers.size(); i++) {
            String cpuset = containers.getJSONObject(i).getString("cpuset");
            if (cpuset != null && !cpuset.isEmpty()) {
                used.addAll(Arrays.asList(cpuset.split(",")));
            }
        }
        List<String> cpuset = new ArrayList<>();
        for (int cpu = 0; cpu < engine.getIntValue("cpus") && cpuset.size() < cpus; cpu++) {
            if (!used.contains(String.valueOf(cpu))) {
                cpuset.add(String.valueOf(cpu));
            }
        }
        String cpusetText = String.join(",", cpuset);
        engine.put("free_cpus", engine.getIntValue("free_cpus") - cpus);
        engine.put("free_memory", engine.getLongValue("free_memory") - memory);
        JSONObject container = unit.getJSONObject("container");
        containers.add(obj("id", container.getString("Id"), "name", container.getString("Name"),
                "state", container.getString("Status"), "labels", container.getJSONObject("Labels"),
                "service_id", service.getString("id"), "cpuset", cpusetText, "ncpu", cpus, "memory", memory));
        unit.put("engine", obj("node", host.getString("id"), "id", host.getString("id"), "addr", host.getString("addr"),
                "cluster_id", host.getString("cluster_id")));
        unit.put("container_config", obj("HostConfig", obj("CpusetCpus", cpusetText, "Memory", memory)));
    }

    /** Gives back the unit's CPUs, memory and container on its host. */
    private void releaseHost(JSONObject unit) {
        JSONObject host = store.get("host", unit.getJSONObject("engine").getString("node"));
        if (host != null) {
            JSONArray containers = host.getJSONArray("containers");
            for (int i = 0; i < containers.size(); i++) {
                JSONObject container = containers.getJSONObject(i);
                if (unitId(unit).equals(container.getString("id"))) {
                    JSONObject engine = host.getJSONObject("Engine");
                    engine.put("free_cpus", engine.getIntValue("free_cpus") + container.getIntValue("ncpu"));
                    engine.put("free_memory", engine.getLongValue("free_memory") + container.getLongValue("memory"));
                    containers.remove(i);
                    break;
                }
            }
        }
        unit.put("engine", new JSONObject());
        unit.put("container_config", obj("HostConfig", obj("CpusetCpus", "", "Memory", 0L)));
    }

    private List<String> networkingsFor(JSONObject service, JSONObject host) {
        List<String> ids = new ArrayList<>();
        JSONArray sent = service.getJSONObject("networking").getJSONArray(host.getString("cluster_id"));
        for (int i = 0; sent != null && i < sent.size(); i++) {
            ids.add(sent.getString(i));
        }
        return ids;
    }

    /** Whether the unit's IP already comes from a networking the service names for the host's cluster. */
    private boolean keepsIp(JSONObject service, JSONObject unit, JSONObject host) {
        JSONArray current = unit.getJSONArray("networkings");
        return !current.isEmpty() && networkingsFor(service, host).contains(current.getJSONObject(0).getString("networking_id"));
    }

    private JSONObject freeIp(JSONObject service, JSONObject host) {
        for (String networkingId : networkingsFor(service, host)) {
            JSONObject networking = store.get("networking", networkingId);
            JSONArray ips = networking == null ? new JSONArray() : networking.getJSONArray("IPs");
            for (int i = 0; i < ips.size(); i++) {
                if (ips.getJSONObject(i).getString("unit_id").isEmpty()) {
                    return ips.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private void allocateIp(JSONObject service, JSONObject unit, JSONObject host) {
        if ("swm".equals(kind(service))) {
            unit.put("networkings", Http.arr(obj("ip_addr", "127.0.0.1", "prefix", 8, "networking_id", "", "type", "loopback")));
            return;
        }
        if (keepsIp(service, unit, host)) {
            return;
        }
        releaseIp(unit);
        JSONObject ip = freeIp(service, host);
        if (ip == null) {
            throw fail(409, "no free IP in the networkings " + networkingsFor(service, host) + " for host " + host.getString("id"));
        }
        ip.put("unit_id", unitId(unit));
        ip.put("engine_id", host.getString("id"));
        unit.put("networkings", Http.arr(obj("ip_addr", ip.getString("ip_addr"), "prefix", ip.get("prefix"),
                "gateway", ip.get("gateway"), "vlan_id", ip.get("vlan_id"), "networking_id", ip.getString("networking_id"))));
    }

    private void releaseIp(JSONObject unit) {
        for (JSONObject networking : store.list("networking")) {
            JSONArray ips = networking.getJSONArray("IPs");
            for (int i = 0; i < ips.size(); i++) {
                if (unitId(unit).equals(ips.getJSONObject(i).getString("unit_id"))) {
                    ips.getJSONObject(i).put("unit_id", "");
                    ips.getJSONObject(i).put("engine_id", "");
                }
            }
        }
        unit.put("networkings", new JSONArray());
    }

    private void release(JSONObject unit) {
        releaseHost(unit);
        releaseIp(unit);
    }

    /** Sets the state of the unit, of its container and of that container on its host (created, running, stopped). */
    private void setState(JSONObject unit, String state) {
        unit.getJSONObject("unit").put("status", state);
        unit.getJSONObject("container").put("Status", state);
        JSONObject host = store.get("host", unit.getJSONObject("engine").getString("node"));
        JSONArray containers = host == null ? new JSONArray() : host.getJSONArray("containers");
        for (int i = 0; i < containers.size(); i++) {
            if (unitId(unit).equals(containers.getJSONObject(i).getString("id"))) {
                containers.getJSONObject(i).put("state", state);
            }
        }
    }

    private void startSwitchManager(JSONObject service) {
        Integer port = servicePort(service);
        if (port == null) {
            throw fail(400, "switch manager service " + service.getString("id") + " has no port in its opts");
        }
        try {
            switchManagerOf.put(service.getString("id"), switchManagers.open(port));
            switchManagerPortOf.put(service.getString("id"), port);
        } catch (IOException e) {
            throw fail(409, "cannot start the switch manager on 127.0.0.1:" + port + ": " + e.getMessage());
        }
    }

    private void stopSwitchManager(String serviceId) {
        Integer port = switchManagerPortOf.remove(serviceId);
        switchManagerOf.remove(serviceId);
        if (port != null && !switchManagerPortOf.containsValue(port)) {
            switchManagers.close(port);
        }
    }

    /**
     * Body {mode, links: [{id, deps: [...]}]}: each service keeps its dependencies; every switch
     * manager among the linked services gets every data node service among them as a data node
     * group (group name the service id, its units by name, the first master, the second standby).
     */
    private Http.Res link(JSONObject body) {
        JSONArray links = body.getJSONArray("links");
        if (links == null || links.isEmpty()) {
            throw fail(400, "links are required");
        }
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < links.size(); i++) {
            ids.add(links.getJSONObject(i).getString("id"));
            JSONArray deps = links.getJSONObject(i).getJSONArray("deps");
            for (int j = 0; deps != null && j < deps.size(); j++) {
                ids.add(deps.getString(j));
            }
        }
        for (String id : ids) {
            store.require("service", id);
        }
        String mode = body.getString("mode");
        JSONObject task = task("link", "service", String.join(",", ids), taskMillis, () -> {
            for (int i = 0; i < links.size(); i++) {
                JSONObject service = store.require("service", links.getJSONObject(i).getString("id"));
                service.put("links", links.getJSONObject(i).getJSONArray("deps") != null
                        ? links.getJSONObject(i).getJSONArray("deps") : new JSONArray());
                service.put("link_mode", mode);
            }
            for (String swmId : ids) {
                JSONObject swm = store.require("service", swmId);
                if (!"swm".equals(kind(swm))) {
                    continue;
                }
                SwitchManagerStandIn switchManager = switchManagerOf.get(swmId);
                if (switchManager == null) {
                    throw fail(409, "switch manager service " + swmId + " is not running");
                }
                for (String id : ids) {
                    JSONObject dataNode = store.require("service", id);
                    if ("datanode".equals(kind(dataNode))) {
                        Map<String, JSONObject> addresses = new LinkedHashMap<>();
                        JSONArray units = dataNode.getJSONArray("units");
                        for (int i = 0; i < units.size(); i++) {
                            JSONArray networkings = units.getJSONObject(i).getJSONArray("networkings");
                            addresses.put(units.getJSONObject(i).getJSONObject("unit").getString("name"),
                                    obj("ip", networkings.isEmpty() ? null : networkings.getJSONObject(0).getString("ip_addr"),
                                            "port", servicePort(dataNode)));
                        }
                        switchManager.putGroup(id, addresses);
                    }
                }
            }
        });
        return taskAnswer(task);
    }

    private Http.Res removeService(String id) {
        JSONObject service = store.require("service", id);
        JSONArray units = service.getJSONArray("units");
        for (int i = 0; i < units.size(); i++) {
            release(units.getJSONObject(i));
        }
        stopSwitchManager(id);
        store.remove("service", id);
        return noContent();
    }

    private Http.Res updateServiceImage(String id, String imageId) {
        JSONObject service = store.require("service", id);
        store.require("image", imageId);
        JSONObject task = task("image_update", "service", id, id, taskMillis, () -> {
            service.put("image", imageRef(imageId));
            JSONArray units = service.getJSONArray("units");
            for (int i = 0; i < units.size(); i++) {
                units.getJSONObject(i).getJSONObject("container").getJSONObject("Labels").put("mgm.image.id", imageId);
            }
        });
        return taskAnswer(task);
    }

    /** The asynchronous calls on one service: start, stop, backup, restore, migrate, rebuild, scale, update. */
    private Http.Res serviceAction(String id, String action, Http.Req r) {
        JSONObject service = store.require("service", id);
        JSONObject body = r.json();
        JSONObject task;
        switch (action) {
            case "start":
            case "stop": {
                List<JSONObject> targets = new ArrayList<>();
                if (r.q("unit") != null) {
                    targets.add(findUnit(service, r.q("unit")));
                } else {
                    service.getJSONArray("units").forEach(u -> targets.add((JSONObject) u));
                }
                String state = "start".equals(action) ? "running" : "stopped";
                task = task(action, "service", id, id, taskMillis, () -> {
                    targets.forEach(u -> setState(u, state));
                    if ("swm".equals(kind(service)) && switchManagerPortOf.containsKey(id)) {
                        // the switch manager answers while one of its units runs
                        boolean running = false;
                        for (Object u : service.getJSONArray("units")) {
                            running |= "running".equals(((JSONObject) u).getJSONObject("container").getString("Status"));
                        }
                        if (running) {
                            startSwitchManager(service);
                        } else {
                            switchManagers.suspend(switchManagerPortOf.get(id));
                        }
                    }
                });
                return taskAnswer(task);
            }
            case "backup": {
                JSONObject unit = findUnit(service, required(body, "nameOrID"));
                String startedAt = Http.now();
                task = task("backup", "unit", unitId(unit), id, backupMillis, () -> addBackupFile(service, unit, body, startedAt));
                return taskAnswer(task);
            }
            case "restore": {
                JSONArray unitIds = body.getJSONArray("units");
                if (unitIds == null || unitIds.isEmpty()) {
                    throw fail(400, "units are required");
                }
                List<JSONObject> units = new ArrayList<>();
                for (int i = 0; i < unitIds.size(); i++) {
                    units.add(findUnit(service, unitIds.getString(i)));
                }
                String file = required(body, "file");
                if (store.list("backupfile", f -> file.equals(f.getString("path"))).isEmpty()) {
                    throw fail(404, "backup file " + file + " not found");
                }
                task = task("restore", "unit", unitIds.getString(0), id, taskMillis,
                        () -> units.forEach(u -> u.getJSONObject("unit").fluentPut("restored_from", file).put("restored_at", Http.now())));
                return taskAnswer(task);
            }
            case "migrate":
            case "rebuild": {
                JSONObject unit = findUnit(service, required(body, "nameOrID"));
                List<String> candidates = body.getJSONArray("candidates") == null ? null
                        : body.getJSONArray("candidates").toJavaList(String.class);
                task = task(action, "unit", unitId(unit), id, taskMillis, () -> move(service, unit, candidates, "migrate".equals(action)));
                return taskAnswer(task);
            }
            case "scale": {
                JSONObject architecture = body.getJSONObject("architecture");
                int wanted = architecture == null ? 0 : architecture.getIntValue("unit_num");
                int adding = Math.max(1, wanted - service.getJSONArray("units").size());
                List<JSONObject> added = new ArrayList<>();
                for (int i = 0; i < adding; i++) {
                    added.add(newUnit(service));
                }
                service.getJSONArray("units").addAll(added);
                task = task("scale", "service", id, id, taskMillis, () -> {
                    try {
                        placeAll(service, added);
                    } catch (RuntimeException e) {
                        service.getJSONArray("units").removeAll(added);
                        throw e;
                    }
                    if (architecture != null && architecture.getString("code") != null && !architecture.getString("code").isEmpty()) {
                        service.put("architecture", architecture);
                    }
                });
                return taskAnswer(task, "add_units", briefs(added));
            }
            case "update": {
                task = task("update", "service", id, id, taskMillis, () -> resize(service, body));
                return taskAnswer(task);
            }
            default:
                throw fail(404, "service action " + action + " is not served by the mgm stand-in");
        }
    }

    private static String required(JSONObject body, String key) {
        String value = body.getString(key);
        if (value == null || value.isEmpty()) {
            throw fail(400, key + " is required");
        }
        return value;
    }

    /** Moves (migrate: to another host) or rebuilds a unit on a host among the candidates or in the service's clusters. */
    private void move(JSONObject service, JSONObject unit, List<String> candidates, boolean elsewhere) {
        JSONObject oldHost = store.get("host", unit.getJSONObject("engine").getString("node"));
        JSONObject container = unit.getJSONObject("container");
        String state = container.getString("Status");
        int cpus = requiredCpus(service);
        long memory = requiredMemory(service);
        releaseHost(unit);
        JSONObject host;
        try {
            host = chooseHost(service, unit, cpus, memory, candidates, elsewhere && oldHost != null ? oldHost.getString("id") : null);
        } catch (RuntimeException e) {
            if (oldHost != null) {
                allocateHost(service, unit, oldHost, cpus, memory);
                setState(unit, state);
            }
            throw e;
        }
        allocateHost(service, unit, host, cpus, memory);
        allocateIp(service, unit, host);
        setState(unit, "running");
    }

    /** Body {require: {ncpu, memory}, volumes: [{name, size}], networks: [...]}: the units get the new resources on their hosts. */
    private void resize(JSONObject service, JSONObject body) {
        JSONObject unitRequire = service.getJSONObject("unit_require");
        JSONObject require = body.getJSONObject("require") != null ? body.getJSONObject("require") : unitRequire.getJSONObject("require");
        int cpus = require == null ? 0 : require.getIntValue("ncpu");
        long memory = memoryBytes(require);
        Map<String, long[]> needs = new LinkedHashMap<>();
        JSONArray units = service.getJSONArray("units");
        for (int i = 0; i < units.size(); i++) {
            JSONObject unit = units.getJSONObject(i);
            String hostId = unit.getJSONObject("engine").getString("node");
            if (hostId != null) {
                long[] need = needs.computeIfAbsent(hostId, h -> new long[2]);
                JSONObject hostConfig = unit.getJSONObject("container_config").getJSONObject("HostConfig");
                String cpuset = hostConfig.getString("CpusetCpus");
                need[0] += cpus - (cpuset == null || cpuset.isEmpty() ? 0 : cpuset.split(",").length);
                need[1] += memory - hostConfig.getLongValue("Memory");
            }
        }
        for (Map.Entry<String, long[]> need : needs.entrySet()) {
            JSONObject engine = store.require("host", need.getKey()).getJSONObject("Engine");
            if (engine.getIntValue("free_cpus") < need.getValue()[0] || engine.getLongValue("free_memory") < need.getValue()[1]) {
                throw fail(409, "host " + need.getKey() + " has not enough free CPUs or memory for " + cpus + " CPUs, " + memory + " memory");
            }
        }
        unitRequire.put("require", require);
        JSONArray volumes = body.getJSONArray("volumes");
        JSONArray kept = unitRequire.getJSONArray("volumes");
        for (int i = 0; volumes != null && kept != null && i < volumes.size(); i++) {
            for (int j = 0; j < kept.size(); j++) {
                if (volumes.getJSONObject(i).getString("name") != null
                        && volumes.getJSONObject(i).getString("name").equals(kept.getJSONObject(j).getString("name"))) {
                    kept.getJSONObject(j).put("size", volumes.getJSONObject(i).get("size"));
                }
            }
        }
        if (body.getJSONArray("networks") != null) {
            unitRequire.put("networks", body.getJSONArray("networks"));
        }
        for (int i = 0; i < units.size(); i++) {
            JSONObject unit = units.getJSONObject(i);
            JSONObject host = store.get("host", unit.getJSONObject("engine").getString("node"));
            for (Object volume : unit.getJSONArray("volumes")) {
                for (int j = 0; volumes != null && j < volumes.size(); j++) {
                    if (((JSONObject) volume).getString("name").equals(volumes.getJSONObject(j).getString("name"))) {
                        ((JSONObject) volume).put("size", volumeBytes(volumes.getJSONObject(j)));
                    }
                }
            }
            if (host != null) {
                String state = unit.getJSONObject("container").getString("Status");
                releaseHost(unit);
                allocateHost(service, unit, host, cpus, memory);
                setState(unit, state);
            }
        }
    }

    // ------------------------------------------------------------------ service configs and container commands

    /** A copy of the keysets of the image's config template, which a new service starts its config from. */
    private JSONArray templateKeysets(String imageId) {
        JSONObject image = store.get("image", imageId);
        JSONObject template = image == null ? null : image.getJSONObject("config_template");
        JSONArray keysets = template == null ? null : template.getJSONArray("keysets");
        return keysets == null ? new JSONArray() : JSON.parseArray(keysets.toJSONString());
    }

    /** The service's config as one entry {service_id, image, keysets}; with canset only the keysets whose can_set is not false. */
    private static JSONArray configs(JSONObject service, boolean canSetOnly) {
        JSONArray keysets = new JSONArray();
        for (Object keyset : service.getJSONObject("config").getJSONArray("keysets")) {
            if (!canSetOnly || !Boolean.FALSE.equals(((JSONObject) keyset).getBoolean("can_set"))) {
                keysets.add(keyset);
            }
        }
        return Http.arr(obj("service_id", service.getString("id"), "image", service.get("image"), "keysets", keysets,
                "updated_at", service.getJSONObject("config").get("updated_at")));
    }

    /** Body {keysets: [{key, value}]}: sets each key's value (a key not yet kept is added, settable); a key whose can_set is false is refused. */
    private Http.Res updateConfig(JSONObject service, JSONObject body) {
        JSONArray sent = body.getJSONArray("keysets");
        if (sent == null) {
            throw fail(400, "keysets are required");
        }
        JSONArray kept = service.getJSONObject("config").getJSONArray("keysets");
        Map<String, JSONObject> byKey = new LinkedHashMap<>();
        for (int i = 0; i < kept.size(); i++) {
            byKey.put(kept.getJSONObject(i).getString("key"), kept.getJSONObject(i));
        }
        for (int i = 0; i < sent.size(); i++) {
            String key = sent.getJSONObject(i).getString("key");
            if (key == null || key.trim().isEmpty()) {
                throw fail(400, "keysets[" + i + "].key is required");
            }
            if (byKey.containsKey(key) && Boolean.FALSE.equals(byKey.get(key).getBoolean("can_set"))) {
                throw fail(400, "config key " + key + " cannot be set");
            }
        }
        for (int i = 0; i < sent.size(); i++) {
            String key = sent.getJSONObject(i).getString("key");
            JSONObject keyset = byKey.get(key);
            if (keyset == null) {
                keyset = obj("key", key, "can_set", true);
                kept.add(keyset);
                byKey.put(key, keyset);
            }
            keyset.put("value", sent.getJSONObject(i).get("value"));
        }
        service.getJSONObject("config").put("updated_at", Http.now());
        return created(configs(service, false).getJSONObject(0));
    }

    /**
     * Body {nameOrID, cmd: [...]}: runs the command in the container of that unit of the service,
     * which must be running, and answers 201 {exitCode, output}. The commands known here work on
     * the state kept with the service (databases, direct users) or the unit (password, files):
     * db_mgm.sh list | list_tab DB | add DB CHARSET | update DB CHARSET | delete DB; user_mgm.sh
     * list exclude IPS | add USER IPS DB PRIVILEGES PASSWORD AUTHTYPE | delete USER IP;
     * reset_password.sh PASSWORD; /bin/sh -c "echo '...' > FILE"; pt-slowlog.sh (see slowLogDigest);
     * topo_failover.sh SENTINELS | topo_recover.sh SENTINELS (see topology). Any other command exits 127.
     */
    private Http.Res exec(JSONObject service, JSONObject body) {
        JSONObject unit = findUnit(service, required(body, "nameOrID"));
        if (!"running".equals(unit.getJSONObject("container").getString("Status"))) {
            throw fail(409, "container " + unit.getJSONObject("container").getString("Name") + " is not running");
        }
        List<String> cmd = body.getJSONArray("cmd") == null ? new ArrayList<>() : body.getJSONArray("cmd").toJavaList(String.class);
        if (cmd.isEmpty()) {
            throw fail(400, "cmd is required");
        }
        String program = cmd.get(0);
        List<String> args = cmd.subList(1, cmd.size());
        String[] result;
        if (program.endsWith("/db_mgm.sh")) {
            result = dbMgm(service, args);
        } else if (program.endsWith("/user_mgm.sh")) {
            result = userMgm(service, args);
        } else if (program.endsWith("/reset_password.sh") && args.size() == 1) {
            unit.getJSONObject("unit").put("password", args.get(0));
            unit.getJSONObject("unit").put("password_reset_at", Http.now());
            result = new String[] {"0", ""};
        } else if (program.endsWith("/pt-slowlog.sh")) {
            result = done(slowLogDigest(unit));
        } else if (program.endsWith("/topo_failover.sh") || program.endsWith("/topo_recover.sh")) {
            result = topology(service, unit, program.endsWith("/topo_failover.sh"), args);
        } else if ("/bin/sh".equals(program) && args.size() == 2 && "-c".equals(args.get(0))) {
            result = shell(unit, args.get(1));
        } else {
            result = new String[] {"127", program + ": command not found"};
        }
        return created(obj("exitCode", Integer.parseInt(result[0]), "output", result[1]));
    }

    private static String[] done(String output) {
        return new String[] {"0", output};
    }

    private static String[] error(String output) {
        return new String[] {"1", output};
    }

    /** The databases of the service, name to {name, character_set, tables}. */
    private static JSONObject databases(JSONObject service) {
        if (service.getJSONObject("databases") == null) {
            service.put("databases", new JSONObject(true));
        }
        return service.getJSONObject("databases");
    }

    /** db_mgm.sh: list prints "name,charset" lines, list_tab DB prints "db,table,size" lines. */
    private static String[] dbMgm(JSONObject service, List<String> args) {
        JSONObject databases = databases(service);
        String action = args.isEmpty() ? "" : args.get(0);
        String name = args.size() > 1 ? args.get(1) : null;
        StringBuilder out = new StringBuilder();
        switch (action) {
            case "list":
                for (Object db : databases.values()) {
                    out.append(((JSONObject) db).getString("name")).append(',').append(((JSONObject) db).getString("character_set")).append('\n');
                }
                return done(out.toString());
            case "list_tab":
                if (name == null || !databases.containsKey(name)) {
                    return error("ERROR 1049 (42000): Unknown database '" + name + "'");
                }
                for (Object table : databases.getJSONObject(name).getJSONArray("tables")) {
                    out.append(name).append(',').append(((JSONObject) table).getString("name")).append(',')
                            .append(((JSONObject) table).getLongValue("size")).append('\n');
                }
                return done(out.toString());
            case "add":
                if (name == null || args.size() < 3) {
                    return error("usage: db_mgm.sh add DB CHARSET");
                }
                if (databases.containsKey(name)) {
                    return error("ERROR 1007 (HY000): Can't create database '" + name + "'; database exists");
                }
                databases.put(name, obj("name", name, "character_set", args.get(2), "tables", new JSONArray()));
                return done("");
            case "update":
                if (name == null || args.size() < 3) {
                    return error("usage: db_mgm.sh update DB CHARSET");
                }
                if (!databases.containsKey(name)) {
                    return error("ERROR 1049 (42000): Unknown database '" + name + "'");
                }
                databases.getJSONObject(name).put("character_set", args.get(2));
                return done("");
            case "delete":
                if (name == null || !databases.containsKey(name)) {
                    return error("ERROR 1008 (HY000): Can't drop database '" + name + "'; database doesn't exist");
                }
                databases.remove(name);
                return done("");
            default:
                return error("usage: db_mgm.sh list|list_tab|add|update|delete ...");
        }
    }

    private static List<String> csv(String text) {
        List<String> values = new ArrayList<>();
        for (String value : (text == null ? "" : text).split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /** user_mgm.sh: list exclude IPS prints "user::ips::db::privileges" lines, leaving out the hosts among IPS. */
    private static String[] userMgm(JSONObject service, List<String> args) {
        if (service.getJSONObject("direct_users") == null) {
            service.put("direct_users", new JSONObject(true));
        }
        JSONObject users = service.getJSONObject("direct_users");
        String action = args.isEmpty() ? "" : args.get(0);
        switch (action) {
            case "list": {
                Set<String> excluded = new HashSet<>(csv(args.size() > 2 && "exclude".equals(args.get(1)) ? args.get(2) : null));
                StringBuilder out = new StringBuilder();
                for (Object value : users.values()) {
                    JSONObject user = (JSONObject) value;
                    List<String> ips = new ArrayList<>(user.getJSONArray("ips").toJavaList(String.class));
                    ips.removeAll(excluded);
                    if (!ips.isEmpty()) {
                        out.append(user.getString("username")).append("::").append(String.join(",", ips)).append("::")
                                .append(user.getString("database")).append("::")
                                .append(String.join(",", user.getJSONArray("privileges").toJavaList(String.class))).append('\n');
                    }
                }
                return done(out.toString());
            }
            case "add": {
                if (args.size() < 7 || args.get(1).trim().isEmpty() || csv(args.get(2)).isEmpty()) {
                    return error("usage: user_mgm.sh add USER IPS DB PRIVILEGES PASSWORD AUTHTYPE");
                }
                String name = args.get(1);
                JSONObject user = users.getJSONObject(name);
                List<String> ips = csv(args.get(2));
                for (String ip : ips) {
                    if (user != null && user.getJSONArray("ips").contains(ip)) {
                        return error("ERROR 1396 (HY000): Operation CREATE USER failed for '" + name + "'@'" + ip + "'");
                    }
                }
                if (user == null) {
                    user = obj("username", name, "ips", new JSONArray(), "database", args.get(3),
                            "privileges", new JSONArray(new ArrayList<>(csv(args.get(4)))), "password", args.get(5), "auth_type", args.get(6));
                    users.put(name, user);
                }
                user.getJSONArray("ips").addAll(ips);
                return done("");
            }
            case "delete": {
                String name = args.size() > 1 ? args.get(1) : null;
                String ip = args.size() > 2 ? args.get(2) : null;
                JSONObject user = name == null ? null : users.getJSONObject(name);
                if (user == null || !user.getJSONArray("ips").remove(ip)) {
                    return error("ERROR 1396 (HY000): Operation DROP USER failed for '" + name + "'@'" + ip + "'");
                }
                if (user.getJSONArray("ips").isEmpty()) {
                    users.remove(name);
                }
                return done("");
            }
            default:
                return error("usage: user_mgm.sh list|add|delete ...");
        }
    }

    // ------------------------------------------------------------------ slow log and replication topology

    /** Keeps a slow statement of the unit (found in any service by id or name), for pt-slowlog.sh. */
    private Http.Res addSlowStatement(String nameOrId, JSONObject body) {
        JSONObject unit = null;
        for (JSONObject service : store.list("service")) {
            for (Object u : service.getJSONArray("units")) {
                JSONObject brief = ((JSONObject) u).getJSONObject("unit");
                if (nameOrId.equals(brief.getString("id")) || nameOrId.equals(brief.getString("name"))) {
                    unit = (JSONObject) u;
                }
            }
        }
        if (unit == null) {
            throw fail(404, "unit " + nameOrId + " not found");
        }
        String sql = required(body, "sql");
        if (body.getDouble("query_time") == null || body.getDoubleValue("query_time") < 0) {
            throw fail(400, "query_time (seconds, at least 0) is required");
        }
        String timestamp = body.getString("timestamp") != null ? body.getString("timestamp") : Http.now();
        try {
            OffsetDateTime.parse(timestamp, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (RuntimeException e) {
            throw fail(400, "timestamp is not RFC3339: " + timestamp);
        }
        JSONObject statement = obj("sql", sql, "query_time", body.getDoubleValue("query_time"), "db", body.getString("db"),
                "user", body.getString("user"), "host", body.getString("host"), "timestamp", timestamp);
        if (unit.getJSONArray("slow_statements") == null) {
            unit.put("slow_statements", new JSONArray());
        }
        unit.getJSONArray("slow_statements").add(statement);
        return created(statement);
    }

    /** A statement without its literals: lower case, strings and numbers as ?, blanks collapsed. */
    private static String fingerprint(String sql) {
        return sql.trim().toLowerCase().replaceAll("'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"", "?")
                .replaceAll("\\b\\d+(?:\\.\\d+)?\\b", "?").replaceAll("\\s+", " ").replaceAll(";$", "");
    }

    /**
     * pt-slowlog.sh: the digest of the unit's slow statements as JSON, {global: {query_count,
     * unique_query_count, files: [{name, size}]}, classes: [{checksum, fingerprint, query_count,
     * ts_min, ts_max, metrics: {Query_time: {avg, max, min, sum}, db, host, user: {value}}}]}, one
     * class per fingerprint (db, host and user those of its first statement); nothing when no
     * statement was kept. The file size is that of the statements written as slow log entries.
     */
    private static String slowLogDigest(JSONObject unit) {
        JSONArray statements = unit.getJSONArray("slow_statements");
        if (statements == null || statements.isEmpty()) {
            return "";
        }
        Map<String, JSONObject> classes = new LinkedHashMap<>();
        long size = 0;
        for (int i = 0; i < statements.size(); i++) {
            JSONObject statement = statements.getJSONObject(i);
            String timestamp = statement.getString("timestamp");
            double time = statement.getDoubleValue("query_time");
            size += ("# Time: " + timestamp + "\n# User@Host: " + statement.getString("user") + " @ " + statement.getString("host")
                    + "\n# Query_time: " + time + "\nuse " + statement.getString("db") + ";\n" + statement.getString("sql") + ";\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
            String fingerprint = fingerprint(statement.getString("sql"));
            JSONObject digest = classes.get(fingerprint);
            if (digest == null) {
                String md5;
                try {
                    byte[] hash = java.security.MessageDigest.getInstance("MD5").digest(fingerprint.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : hash) {
                        hex.append(String.format("%02X", b));
                    }
                    md5 = hex.toString();
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                digest = obj("checksum", md5.substring(16), "fingerprint", fingerprint, "query_count", 0, "ts_min", timestamp, "ts_max", timestamp,
                        "metrics", obj("Query_time", obj("avg", 0.0, "max", time, "min", time, "sum", 0.0),
                                "db", obj("value", statement.getString("db")), "host", obj("value", statement.getString("host")),
                                "user", obj("value", statement.getString("user"))));
                classes.put(fingerprint, digest);
            }
            JSONObject queryTime = digest.getJSONObject("metrics").getJSONObject("Query_time");
            int count = digest.getIntValue("query_count") + 1;
            digest.put("query_count", count);
            queryTime.put("sum", queryTime.getDoubleValue("sum") + time);
            queryTime.put("avg", queryTime.getDoubleValue("sum") / count);
            queryTime.put("max", Math.max(queryTime.getDoubleValue("max"), time));
            queryTime.put("min", Math.min(queryTime.getDoubleValue("min"), time));
            OffsetDateTime at = OffsetDateTime.parse(timestamp, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            if (at.isBefore(OffsetDateTime.parse(digest.getString("ts_min"), DateTimeFormatter.ISO_OFFSET_DATE_TIME))) {
                digest.put("ts_min", timestamp);
            }
            if (at.isAfter(OffsetDateTime.parse(digest.getString("ts_max"), DateTimeFormatter.ISO_OFFSET_DATE_TIME))) {
                digest.put("ts_max", timestamp);
            }
        }
        JSONObject global = obj("query_count", statements.size(), "unique_query_count", classes.size(),
                "files", Http.arr(obj("name", "/DBAASLOG/slow-query.log", "size", size)));
        return obj("global", global, "classes", new JSONArray(new ArrayList<>(classes.values()))).toJSONString();
    }

    /**
     * topo_failover.sh SENTINELS makes the unit the master of its service and every other unit its
     * slave; topo_recover.sh SENTINELS makes the unit a slave of its service's master (the master
     * itself stays master; with no master yet, the unit becomes it). SENTINELS is a comma-separated
     * list of ip:port, at least one. Prints "role:master" or "role:slave master:IP". The role and
     * master are kept with each unit as replication_role and replication_master.
     */
    private static String[] topology(JSONObject service, JSONObject unit, boolean failover, List<String> args) {
        String script = failover ? "topo_failover.sh" : "topo_recover.sh";
        List<String> sentinels = csv(args.isEmpty() ? null : args.get(0));
        if (sentinels.isEmpty()) {
            return error("usage: " + script + " SENTINEL_IP:PORT[,...]");
        }
        for (String sentinel : sentinels) {
            if (!sentinel.matches("\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+")) {
                return error(script + ": bad sentinel address " + sentinel);
            }
        }
        JSONArray units = service.getJSONArray("units");
        JSONObject master = null;
        for (int i = 0; i < units.size(); i++) {
            if ("master".equals(units.getJSONObject(i).getJSONObject("unit").getString("replication_role"))) {
                master = units.getJSONObject(i);
            }
        }
        if (failover || master == null || master == unit) {
            for (int i = 0; failover && i < units.size(); i++) {
                if (units.getJSONObject(i) != unit) {
                    units.getJSONObject(i).getJSONObject("unit").fluentPut("replication_role", "slave").put("replication_master", unitIp(unit));
                }
            }
            unit.getJSONObject("unit").fluentPut("replication_role", "master").put("replication_master", null);
            return done("role:master\n");
        }
        unit.getJSONObject("unit").fluentPut("replication_role", "slave").put("replication_master", unitIp(master));
        return done("role:slave master:" + unitIp(master) + "\n");
    }

    private static String unitIp(JSONObject unit) {
        JSONArray networkings = unit.getJSONArray("networkings");
        return networkings == null || networkings.isEmpty() ? null : networkings.getJSONObject(0).getString("ip_addr");
    }

    /** /bin/sh -c: only "echo '...' > FILE" (single quotes escaped as '\''), which writes the file in the container. */
    private static String[] shell(JSONObject unit, String script) {
        Matcher m = Pattern.compile("echo '((?:[^']|'\\\\'')*)' > (\\S+)", Pattern.DOTALL)
                .matcher(script.trim());
        // A script of any other shape exits 127 here, unlike a real /bin/sh -c in the container,
        // which would run it. That includes the same echo written without blanks around > (for
        // example echo 'x'>f) and a redirect with >> or to a quoted path.
        if (!m.matches()) {
            return new String[] {"127", "sh: not served by the mgm stand-in: " + script};
        }
        if (unit.getJSONObject("files") == null) {
            unit.put("files", new JSONObject(true));
        }
        unit.getJSONObject("files").put(m.group(2), m.group(1).replace("'\\''", "'") + "\n");
        return done("");
    }

    // ------------------------------------------------------------------ backup files

    /** A finished backup of the unit: a file on its host's NFS mount, kept for backup_files_retention days (7 by default). */
    private void addBackupFile(JSONObject service, JSONObject unit, JSONObject body, String startedAt) {
        JSONObject host = store.get("host", unit.getJSONObject("engine").getString("node"));
        JSONObject nfs = host != null ? host.getJSONObject("nfs") : new JSONObject();
        long size = 0;
        for (Object volume : unit.getJSONArray("volumes")) {
            if ("DAT".equals(((JSONObject) volume).getString("name"))) {
                size = ((JSONObject) volume).getLongValue("size");
            }
        }
        OffsetDateTime started = OffsetDateTime.parse(startedAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        int days = body.getInteger("backup_files_retention") != null ? body.getIntValue("backup_files_retention") : 7;
        String unitName = unit.getJSONObject("unit").getString("name");
        String dir = nfs.getString("nfs_mount_dir") != null ? nfs.getString("nfs_mount_dir") : "/backup";
        String path = dir + "/" + (service.getString("tag") != null ? service.getString("tag") : service.getString("id")) + "/"
                + unitName + "_" + started.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".bak";
        JSONObject file = obj("id", Store.newId(), "service", service.getString("id"), "unit", unitId(unit),
                "unit_name", unitName, "path", path, "type", body.get("type"), "tables", body.get("tables"), "size", size,
                "status", "complete", "created_at", startedAt, "finished_at", Http.now(),
                "retention", Http.format(started.plusDays(days)), "tag", body.get("tag"), "remark", body.get("remark"),
                "nfs_ip", nfs.get("nfs_ip"), "nfs_dir", nfs.get("nfs_dir"));
        store.put("backupfile", file.getString("id"), file);
        service.put("backup_file_sum", service.getLongValue("backup_file_sum") + size);
    }

    private Http.Res removeBackupFile(String id) {
        JSONObject file = store.require("backupfile", id);
        store.remove("backupfile", id);
        JSONObject service = store.get("service", file.getString("service"));
        if (service != null) {
            service.put("backup_file_sum", Math.max(0, service.getLongValue("backup_file_sum") - file.getLongValue("size")));
        }
        return noContent();
    }
}
