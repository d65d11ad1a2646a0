/*
 * Tests the site-level resources (backup storages, areas, networkings, clusters and port ranges)
 * through MockMvc, each test in a site registered fresh by the setup method. Each resource gets a
 * life-cycle test that saves, reads, disables, updates, re-enables, disables again and deletes,
 * then expects 410 on a read. Refusal tests map bad input to 400, clashes and state conflicts to
 * 409, and absent or disabled references to 410. The helpers build resources in dependency order:
 * a backup storage before the area that names it, and networkings and an area before a cluster.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Areas, clusters, networkings, ports and backup storages; each test in a site of its own. */
class InfraTest extends UpmTestBase {

    /**
     * Admin session from loginAdmin; this class needs no servlet context for templates.
     */
    private MockHttpSession session;
    /**
     * Id of this test's site; names only need to be unique inside it, so tests can reuse "a", "bs"
     * and "n".
     */
    private String site;

    @BeforeEach
    void siteOfItsOwn() throws Exception {
        session = loginAdmin();
        site = registerSite(session);
    }

    @Test
    void backupStorageSaveListGetUpdateEnableDisableRemove() throws Exception {
        String id = backupStorage("bs", "10.1.0.1");
        // The type posted as nfs is shown as the text NFS, and a total space is reported.
        JSONObject bs = data("/v1.0/backup_storages/" + id, session);
        assertEquals("NFS", bs.getString("typeText"));
        assertTrue(bs.getLongValue("totalSpace") > 0);

        // The update follows a disable, since
        // enabledOrUsedAreaAndBackupStorageCannotBeEditedOrRemoved gets 409 for an edit of an
        // enabled backup storage.
        assertEquals(200, send(put("/v1.0/backup_storages/" + id + "/disable"), session, null));
        assertEquals(200, send(put("/v1.0/backup_storages/" + id), session, json("{'name':'bs2','description':'changed'}")));
        bs = data("/v1.0/backup_storages/" + id, session);
        assertEquals("bs2", bs.getString("name"));
        assertEquals("changed", bs.getString("description"));
        // The update leaves the enabled flag as the disable set it.
        assertFalse(bs.getBoolean("enabled"));
        assertEquals(200, send(put("/v1.0/backup_storages/" + id + "/enable"), session, null));
        assertTrue(data("/v1.0/backup_storages/" + id, session).getBoolean("enabled"));

        assertEquals(200, send(put("/v1.0/backup_storages/" + id + "/disable"), session, null));
        // Delete is also done on a disabled backup storage; the read afterwards answers 410.
        assertEquals(204, send(delete("/v1.0/backup_storages/" + id), session, null));
        assertEquals(410, send(get("/v1.0/backup_storages/" + id), session, null));
    }

    @Test
    void areaSaveListGetUpdateEnableDisableRemove() throws Exception {
        String id = area("a", backupStorage("bs", "10.1.0.1"));
        // A second backup storage lets the update move the area onto another storage.
        String other = backupStorage("bs2", "10.1.0.2");

        assertEquals(200, send(put("/v1.0/areas/" + id + "/disable"), session, null));
        assertEquals(200, send(put("/v1.0/areas/" + id), session, json("{'name':'a2','description':'changed','backupStorage':'%s'}", other)));
        JSONObject area = data("/v1.0/areas/" + id, session);
        assertEquals("a2", area.getString("name"));
        assertEquals("changed", area.getString("description"));
        assertEquals(other, area.getString("backupStorageId"));
        assertFalse(area.getBoolean("enabled"));
        // An explicit null clears the description instead of being ignored as absent.
        assertEquals(200, send(put("/v1.0/areas/" + id), session, json("{'description':null}")));
        assertNull(data("/v1.0/areas/" + id, session).getString("description"));
        assertEquals(200, send(put("/v1.0/areas/" + id + "/enable"), session, null));
        assertTrue(data("/v1.0/areas/" + id, session).getBoolean("enabled"));

        assertEquals(200, send(put("/v1.0/areas/" + id + "/disable"), session, null));
        assertEquals(204, send(delete("/v1.0/areas/" + id), session, null));
        assertEquals(410, send(get("/v1.0/areas/" + id), session, null));
    }

    @Test
    void networkingSaveListGetUpdateEnableDisableRemove() throws Exception {
        String id = networking("n", "192.168.10.10", "192.168.10.20");
        JSONObject networking = data("/v1.0/networkings/" + id, session);
        // The range is inclusive: .10 to .20 gives 20 − 10 + 1 = 11 addresses.
        assertEquals(11, networking.getIntValue("ipCount"));
        // Nothing uses the range yet, so no address counts as used.
        assertEquals(0, networking.getIntValue("ipUsedCount"));

        assertEquals(200, send(put("/v1.0/networkings/" + id + "/disable"), session, null));
        assertEquals(200, send(put("/v1.0/networkings/" + id), session, json("{'name':'n2','description':'changed'}")));
        networking = data("/v1.0/networkings/" + id, session);
        assertEquals("n2", networking.getString("name"));
        assertEquals("changed", networking.getString("description"));
        assertFalse(networking.getBoolean("enabled"));
        assertEquals(200, send(put("/v1.0/networkings/" + id + "/enable"), session, null));
        assertTrue(data("/v1.0/networkings/" + id, session).getBoolean("enabled"));

        assertEquals(200, send(put("/v1.0/networkings/" + id + "/disable"), session, null));
        assertEquals(204, send(delete("/v1.0/networkings/" + id), session, null));
        assertEquals(410, send(get("/v1.0/networkings/" + id), session, null));
    }

    @Test
    void clusterSaveListGetUpdateEnableDisableRemove() throws Exception {
        String area = area("a", backupStorage("bs", "10.1.0.1"));
        String n1 = networking("n1", "192.168.10.10", "192.168.10.20");
        String n2 = networking("n2", "192.168.11.10", "192.168.11.20");
        // no "mixed" flag: saved as not mixed
        assertEquals(201, send(post("/v1.0/clusters"), session, json("{'area':'%s','name':'c','definitionSubServs':['upsql'],"
                + "'networkings':['%s'],'maxUsage':80,'maxHostCount':10,'haNetworkTag':'bond0'}", area, n1)));
        // The id is found by name in the site's cluster list.
        String id = idOf("/v1.0/clusters?site=" + site, session, "c");
        JSONObject cluster = data("/v1.0/clusters/" + id, session);
        assertFalse(cluster.getBoolean("mixed"));
        assertEquals(80, cluster.getIntValue("maxUsage"));
        // Saving the cluster claims n1, whose record now names the cluster.
        assertEquals(id, data("/v1.0/networkings/" + n1, session).getString("clusterId"));

        assertEquals(200, send(put("/v1.0/clusters/" + id + "/disable"), session, null));
        // The networkings list replaces the old one, so n2 takes n1's place instead of being
        // added.
        assertEquals(200, send(put("/v1.0/clusters/" + id), session, json("{'name':'c2','maxUsage':70,'maxHostCount':5,'networkings':['%s']}", n2)));
        cluster = data("/v1.0/clusters/" + id, session);
        assertEquals("c2", cluster.getString("name"));
        assertEquals(70, cluster.getIntValue("maxUsage"));
        assertEquals(5, cluster.getIntValue("maxHostCount"));
        assertEquals(n2, cluster.getJSONArray("networkings").getJSONObject(0).getString("id"));
        // The networking that was dropped from the cluster is released.
        assertNull(data("/v1.0/networkings/" + n1, session).getString("clusterId"));
        assertEquals(200, send(put("/v1.0/clusters/" + id + "/enable"), session, null));
        assertTrue(data("/v1.0/clusters/" + id, session).getBoolean("enabled"));

        assertEquals(200, send(put("/v1.0/clusters/" + id + "/disable"), session, null));
        assertEquals(204, send(delete("/v1.0/clusters/" + id), session, null));
        assertEquals(410, send(get("/v1.0/clusters/" + id), session, null));
        // Deleting the cluster also releases n2.
        assertNull(data("/v1.0/networkings/" + n2, session).getString("clusterId"));
        assertEquals(0, call(get("/v1.0/clusters?site=" + site).session(session)).getJSONArray("data").size());
    }

    @Test
    void portRangeSaveListEnableDisableRemove() throws Exception {
        // The range is inclusive, so 20000 to 20004 creates five ports.
        assertEquals(201, send(post("/v1.0/ports"), session, json("{'site':'%s','startPort':20000,'endPort':20004}", site)));
        assertEquals(5, ports().size());

        // The bodies are JSON arrays of port numbers; 20001 is disabled and then enabled again,
        // while 20002 stays disabled.
        assertEquals(200, send(put("/v1.0/ports/disable?site=" + site), session, "[20001,20002]"));
        assertEquals(200, send(put("/v1.0/ports/enable?site=" + site), session, "[20001]"));
        // start and end narrow the list to 20001 and 20002, which the checks below read in that
        // order.
        JSONArray ports = call(get("/v1.0/ports?site=" + site + "&start=20001&end=20002").session(session)).getJSONArray("data");
        assertTrue(ports.getJSONObject(0).getBoolean("enabled"));
        assertFalse(ports.getJSONObject(1).getBoolean("enabled"));

        // 20002 is still disabled, so its delete succeeds and four ports remain.
        assertEquals(204, send(delete("/v1.0/ports?site=" + site), session, "[20002]"));
        assertEquals(4, ports().size());
    }

    @Test
    void areaNameIsUniqueInTheSiteAndItsBackupStorageMustBeEnabled() throws Exception {
        String bs = backupStorage("bs", "10.1.0.1");
        area("a", bs);
        // The same name in the same site is refused.
        assertEquals(409, send(post("/v1.0/areas"), session, json("{'site':'%s','name':'a','backupStorage':'%s'}", site, bs)));
        // A blank name is refused as bad input.
        assertEquals(400, send(post("/v1.0/areas"), session, json("{'site':'%s','name':' ','backupStorage':'%s'}", site, bs)));
        // A backup storage that does not exist gives 410.
        assertEquals(410, send(post("/v1.0/areas"), session, json("{'site':'%s','name':'b','backupStorage':'none'}", site)));
        assertEquals(200, send(put("/v1.0/backup_storages/" + bs + "/disable"), session, null));
        // A disabled backup storage is treated like an absent one and also gives 410.
        assertEquals(410, send(post("/v1.0/areas"), session, json("{'site':'%s','name':'b','backupStorage':'%s'}", site, bs)));
    }

    @Test
    void enabledOrUsedAreaAndBackupStorageCannotBeEditedOrRemoved() throws Exception {
        String bs = backupStorage("bs", "10.1.0.1");
        String area = area("a", bs);
        String n = networking("n", "192.168.10.10", "192.168.10.20");
        assertEquals(201, send(post("/v1.0/clusters"), session, json("{'area':'%s','name':'c','mixed':false,'definitionSubServs':['upsql'],"
                + "'networkings':['%s'],'maxUsage':80,'maxHostCount':10}", area, n)));

        // The area is enabled and used by cluster c, so the edit is refused.
        assertEquals(409, send(put("/v1.0/areas/" + area), session, json("{'name':'b'}")));
        assertEquals(409, send(delete("/v1.0/areas/" + area), session, null));
        assertEquals(200, send(put("/v1.0/areas/" + area + "/disable"), session, null));
        // Disabling an area that is already disabled is refused.
        assertEquals(409, send(put("/v1.0/areas/" + area + "/disable"), session, null));
        // Once disabled, the area is still used by cluster c, so deleting it is refused.
        assertEquals(409, send(delete("/v1.0/areas/" + area), session, null));

        // The backup storage is enabled, and the area refers to it.
        assertEquals(409, send(put("/v1.0/backup_storages/" + bs), session, json("{'name':'b'}")));
        assertEquals(200, send(put("/v1.0/backup_storages/" + bs + "/disable"), session, null));
        // Even disabled, the backup storage is still named by the area, so deleting it is refused.
        assertEquals(409, send(delete("/v1.0/backup_storages/" + bs), session, null));
    }

    @Test
    void backupStorageRefusals() throws Exception {
        backupStorage("bs", "10.1.0.1");
        // Format order: site, name, type, IP.
        String body = "{'site':'%s','name':'%s','type':'%s','ip':'%s','dir':'/exp','mountDir':'/backup','mountOpts':'rw'}";
        // The same name with a different IP clashes.
        assertEquals(409, send(post("/v1.0/backup_storages"), session, json(body, site, "bs", "nfs", "10.1.0.9")));
        // A different name on the same IP also clashes.
        assertEquals(409, send(post("/v1.0/backup_storages"), session, json(body, site, "other", "nfs", "10.1.0.1")));
        // The type cifs is answered with 410.
        assertEquals(410, send(post("/v1.0/backup_storages"), session, json(body, site, "other", "cifs", "10.1.0.9")));
        // An octet of 256 is rejected as a bad IP.
        assertEquals(400, send(post("/v1.0/backup_storages"), session, json(body, site, "other", "nfs", "10.1.0.256")));
        // An unknown site gives 410.
        assertEquals(410, send(post("/v1.0/backup_storages"), session, json(body, "none", "other", "nfs", "10.1.0.9")));
    }

    @Test
    void networkingRangeMustBeOrderedInOneSegmentAndNotOverlapTheSite() throws Exception {
        networking("n", "192.168.10.10", "192.168.10.20");
        // Ranges are compared inclusively against the existing .10 to .20: overlapping, or only
        // sharing .20 or .10 as an end, all give 409.
        assertEquals(409, saveNetworking("overlap", "192.168.10.15", "192.168.10.30", "192.168.10.1"));
        assertEquals(409, saveNetworking("touch-end", "192.168.10.20", "192.168.10.30", "192.168.10.1"));
        assertEquals(409, saveNetworking("touch-start", "192.168.10.5", "192.168.10.10", "192.168.10.1"));
        // The start must not come after the end.
        assertEquals(400, saveNetworking("reversed", "192.168.10.40", "192.168.10.30", "192.168.10.1"));
        // Start and end must be in the same /24 segment.
        assertEquals(400, saveNetworking("two-segments", "192.168.10.40", "192.168.11.30", "192.168.10.1"));
        // The gateway must be in the same segment as the range.
        assertEquals(400, saveNetworking("gateway", "192.168.10.40", "192.168.10.50", "192.168.12.1"));
        assertEquals(400, saveNetworking("bad-ip", "192.168.10.400", "192.168.10.50", "192.168.10.1"));
        // The name n is taken, so a range that does not overlap is still refused.
        assertEquals(409, saveNetworking("n", "192.168.12.10", "192.168.12.20", "192.168.12.1"));
        // .21 starts right after the existing range ends, so a range next to it is accepted.
        assertEquals(201, saveNetworking("next", "192.168.10.21", "192.168.10.30", "192.168.10.1"));
    }

    @Test
    void clusterRefusalsAndANetworkingOwnedByACluster() throws Exception {
        String area = area("a", backupStorage("bs", "10.1.0.1"));
        String n1 = networking("n1", "192.168.10.10", "192.168.10.20");
        String n2 = networking("n2", "192.168.11.10", "192.168.11.20");
        // Format order: area, name, sub-service array literal, networking id, maxUsage.
        String body = "{'area':'%s','name':'%s','mixed':false,'definitionSubServs':%s,'networkings':['%s'],'maxUsage':%d,'maxHostCount':10}";
        assertEquals(201, send(post("/v1.0/clusters"), session, json(body, area, "c", "['upsql']", n1, 80)));

        // The name c is taken in the area, even though n2 is free.
        assertEquals(409, send(post("/v1.0/clusters"), session, json(body, area, "c", "['upsql']", n2, 80)));
        // n1 already belongs to cluster c.
        assertEquals(409, send(post("/v1.0/clusters"), session, json(body, area, "d", "['upsql']", n1, 80)));
        // Two sub-services in a cluster whose mixed is false are refused.
        assertEquals(400, send(post("/v1.0/clusters"), session, json(body, area, "d", "['upsql','upproxy']", n2, 80)));
        // An unknown sub-service gives 410.
        assertEquals(410, send(post("/v1.0/clusters"), session, json(body, area, "d", "['nosuch']", n2, 80)));
        // maxUsage 101 is out of range; 80 is accepted in the same body.
        assertEquals(400, send(post("/v1.0/clusters"), session, json(body, area, "d", "['upsql']", n2, 101)));

        assertEquals(200, send(put("/v1.0/networkings/" + n1 + "/disable"), session, null));
        // A disabled networking that a cluster still owns cannot be deleted.
        assertEquals(409, send(delete("/v1.0/networkings/" + n1), session, null));
        assertEquals(200, send(put("/v1.0/areas/" + area + "/disable"), session, null));
        // A disabled area is treated as absent when a cluster is created in it.
        assertEquals(410, send(post("/v1.0/clusters"), session, json(body, area, "d", "['upsql']", n2, 80)));

        // a cluster moved to another area is checked there, with its name unchanged
        String c = idOf("/v1.0/clusters?site=" + site, session, "c");
        // Area b is new and enabled and reuses the backup storage "bs".
        String area2 = area("b", idOf("/v1.0/backup_storages?site=" + site, session, "bs"));
        // The name c is allowed in area b because names are checked per area.
        assertEquals(201, send(post("/v1.0/clusters"), session, json(body, area2, "c", "['upsql']", n2, 80)));
        assertEquals(200, send(put("/v1.0/clusters/" + c + "/disable"), session, null));
        // The update is tried on a disabled cluster; moving c into b clashes with the c already
        // there.
        assertEquals(409, send(put("/v1.0/clusters/" + c), session, json("{'area':'%s'}", area2)));
    }

    @Test
    void portRangeMustNotOverlapAndOnlyDisabledPortsAreRemoved() throws Exception {
        assertEquals(201, send(post("/v1.0/ports"), session, json("{'site':'%s','startPort':20000,'endPort':20004}", site)));
        // 19990 to 20000 overlaps at 20000 alone, because ranges are inclusive.
        assertEquals(409, send(post("/v1.0/ports"), session, json("{'site':'%s','startPort':19990,'endPort':20000}", site)));
        // A one-port range on the existing 20004 also overlaps.
        assertEquals(409, send(post("/v1.0/ports"), session, json("{'site':'%s','startPort':20004,'endPort':20004}", site)));
        // A reversed range is bad input.
        assertEquals(400, send(post("/v1.0/ports"), session, json("{'site':'%s','startPort':20010,'endPort':20005}", site)));
        // Port 9999 is refused as bad input although it overlaps nothing.
        assertEquals(400, send(post("/v1.0/ports"), session, json("{'site':'%s','startPort':9999,'endPort':9999}", site)));
        // The one-port range 20005, right after 20004, is accepted, which makes six ports.
        assertEquals(201, send(post("/v1.0/ports"), session, json("{'site':'%s','startPort':20005,'endPort':20005}", site)));
        assertEquals(6, ports().size());

        // Only disabled ports may be removed, and 20001 is enabled.
        assertEquals(409, send(delete("/v1.0/ports?site=" + site), session, "[20001]"));
        // An unknown port gives 410, both on delete and on enable.
        assertEquals(410, send(delete("/v1.0/ports?site=" + site), session, "[30001]"));
        assertEquals(410, send(put("/v1.0/ports/enable?site=" + site), session, "[30001]"));
    }

    // ------------------------------------------------------------------ helpers

    private JSONArray ports() throws Exception {
        // Returns the data array of the site's full port list.
        return list("/v1.0/ports?site=" + site, session);
    }

    private String backupStorage(String name, String ip) throws Exception {
        // Asserts 201 so callers receive only ids of storages that were actually saved.
        assertEquals(201, send(post("/v1.0/backup_storages"), session, json("{'site':'%s','name':'%s','type':'nfs','ip':'%s',"
                + "'dir':'/exp','mountDir':'/backup','mountOpts':'rw,nolock'}", site, name, ip)));
        return idOf("/v1.0/backup_storages?site=" + site, session, name);
    }

    private String area(String name, String backupStorage) throws Exception {
        // Every area gets the description "d"; the area life-cycle test later changes and then
        // clears it.
        assertEquals(201, send(post("/v1.0/areas"), session, json("{'site':'%s','name':'%s','description':'d','backupStorage':'%s'}",
                site, name, backupStorage)));
        return idOf("/v1.0/areas?site=" + site, session, name);
    }

    private int saveNetworking(String name, String start, String end, String gateway) throws Exception {
        // Returns the status without asserting it, so refusal tests can check 400, 409 or 410;
        // prefix and VLAN are fixed.
        return send(post("/v1.0/networkings"), session, json("{'site':'%s','name':'%s','startIp':'%s','endIp':'%s','gateway':'%s',"
                + "'prefix':24,'vlanId':100}", site, name, start, end, gateway));
    }

    private String networking(String name, String start, String end) throws Exception {
        assertEquals(201, saveNetworking(name, start, end, start.substring(0, start.lastIndexOf('.')) + ".1"));
        return idOf("/v1.0/networkings?site=" + site, session, name);
    }
}
