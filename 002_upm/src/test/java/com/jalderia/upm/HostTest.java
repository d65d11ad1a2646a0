/*
 * Exercises the host endpoints through MockMvc against a backup storage, area, networking and
 * cluster that are built in a new site before each test. Tests register hosts and drive them
 * through update, input, disable, mgm edits, enable, output and delete. They check the host's own
 * record and, through mgm calls keyed by relateId, the record the mgm keeps. The Excel tests
 * download or build HSSF workbooks and post them to the upload endpoint. register and hostJson
 * read the fields set in setup, so setup must run first, and awaitStatus polls because input and
 * output change the status only later.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Hosts and their Excel upload and download; each test in a cluster of a site of its own. */
class HostTest extends UpmTestBase {

    /**
     * Admin session from loginAdminInContext; every request in this class carries it.
     */
    private MockHttpSession session;
    /**
     * Id of the site registered for this test; list queries filter on it, so counts see only this
     * test's hosts.
     */
    private String site;
    /**
     * A name rather than an id, because upload rows name their area and cluster.
     */
    private String areaName;
    /**
     * Id of networking n; the unit test reuses it as the networking of the service it creates on
     * the mgm.
     */
    private String networking;
    /**
     * Id of cluster c; hostJson writes it into every host body, and one test swaps it textually
     * for another cluster's id.
     */
    private String cluster;

    /**
     * The order matters because each resource refers to the one before it: the area to the backup
     * storage, and the cluster to the area and the networking.
     */
    @BeforeEach
    void clusterOfItsOwn() throws Exception {
        // the download reads its template through the session's servlet context
        session = loginAdminInContext();
        site = registerSite(session);
        // Each setup call asserts 201, so a broken fixture fails here and not later in a confusing
        // test.
        assertEquals(201, send(post("/v1.0/backup_storages"), session, json("{'site':'%s','name':'bs','type':'nfs','ip':'10.9.0.1',"
                + "'dir':'/nfs','mountDir':'/mnt/nfs','mountOpts':'rw'}", site)));
        assertEquals(201, send(post("/v1.0/areas"), session, json("{'site':'%s','name':'a','backupStorage':'%s'}",
                site, idOf("/v1.0/backup_storages?site=" + site, session, "bs"))));
        // Matches the name posted just above; upload rows refer to the area by this name.
        areaName = "a";
        assertEquals(201, send(post("/v1.0/networkings"), session, json("{'site':'%s','name':'n','startIp':'192.168.50.10',"
                + "'endIp':'192.168.50.20','gateway':'192.168.50.1','prefix':24,'vlanId':50}", site)));
        // Ids are resolved by name from the site's list because the create calls return only a
        // status.
        networking = idOf("/v1.0/networkings?site=" + site, session, "n");
        assertEquals(201, send(post("/v1.0/clusters"), session, json("{'area':'%s','name':'c','definitionSubServs':['upsql'],"
                + "'networkings':['%s'],'maxUsage':80,'maxHostCount':10,'mixed':false}",
                idOf("/v1.0/areas?site=" + site, session, "a"), networking)));
        // The cluster allows only upsql, is not mixed and holds at most 10 hosts; every host this
        // class registers goes into it.
        cluster = idOf("/v1.0/clusters?site=" + site, session, "c");
    }

    /**
     * Because the site is new, exactly the two hosts registered here are listed.
     */
    @Test
    void registerTwoListAndGet() throws Exception {
        String ip1 = randomIp();
        String h1 = register("h1", ip1);
        register("h2", randomIp());
        assertEquals(2, call(get("/v1.0/hosts?site=" + site).session(session)).getJSONArray("data").size());

        JSONObject host = data("/v1.0/hosts/" + h1, session);
        assertEquals(ip1, host.getString("sshIp"));
        // A newly registered host starts as input_no, before any input task has run.
        assertEquals("input_no", host.getString("status"));
        assertEquals("c", host.getString("clusterName"));
        // The password is returned masked, not as the "pw" that was registered.
        assertEquals("******", host.getString("sshPassword"));
    }

    @Test
    void update() throws Exception {
        String id = register("h", randomIp());
        assertEquals(200, send(put("/v1.0/hosts/" + id), session, json("{'name':'h9','room':'r9','maxContainer':12,'description':'d'}")));
        JSONObject host = data("/v1.0/hosts/" + id, session);
        assertEquals("h9", host.getString("name"));
        assertEquals("r9", host.getString("room"));
        assertEquals(12, host.getIntValue("maxContainer"));

        // a SAN given alone leaves the SSD devices as they are
        assertEquals(200, send(put("/v1.0/hosts/" + id), session, json("{'ssdDev':'/dev/sdc'}")));
        // The SSD device is set before the SAN is created, so the SAN-only update that follows can
        // show that ssdDev survives it.
        assertEquals(201, send(post("/v1.0/sans"), session, json("{'site':'%s','name':'san1','vendor':'san_vendor_hitachi_vsp',"
                + "'domain':'dom','lunStart':0,'lunEnd':100,'hostLunStart':0,'hostLunEnd':10}", site)));
        assertEquals(200, send(put("/v1.0/hosts/" + id), session, json("{'san':'%s'}", idOf("/v1.0/sans?site=" + site, session, "san1"))));
        host = data("/v1.0/hosts/" + id, session);
        assertEquals("san1", host.getString("sanName"));
        // Still /dev/sdc after the update that named only the SAN.
        assertEquals("/dev/sdc", host.getString("ssdDev"));
    }

    @Test
    void inputDisableMgmUpdateEnableOutput() throws Exception {
        String id = register("h", randomIp());
        // The SSD device is set before input; the check after input expects both the HDD and the
        // SSD counts to be above zero.
        assertEquals(200, send(put("/v1.0/hosts/" + id), session, json("{'ssdDev':'/dev/sdc'}")));
        // Input takes no body, and its result shows up only later as a status, so the test waits
        // with awaitStatus.
        assertEquals(200, send(put("/v1.0/hosts/" + id + "/input"), session, null));
        JSONObject host = awaitStatus(id, "enable");
        assertEquals("input_success", host.getString("taskStatus"));
        assertEquals(0, host.getIntValue("unitCnt"));
        assertTrue(host.getLongValue("hddCnt") > 0 && host.getLongValue("ssdCnt") > 0);
        // relateId is the host's id on the mgm side; the later mgm calls use it.
        String relateId = host.getString("relateId");

        assertEquals(200, send(put("/v1.0/hosts/" + id + "/disable"), session, null));
        awaitStatus(id, "disable");
        // An mgm edit is accepted here on a disabled host, while stateRefusals shows it refused
        // before input; it changes both the local record and the mgm's max_container.
        assertEquals(200, send(put("/v1.0/hosts/" + id + "/mgm"), session, json("{'maxContainer':20,'description':'m'}")));
        assertEquals(20, data("/v1.0/hosts/" + id, session).getIntValue("maxContainer"));
        assertEquals(20, mgm("GET", "/v1.0/hosts/" + relateId, null).getIntValue("max_container"));

        assertEquals(200, send(put("/v1.0/hosts/" + id + "/enable"), session, null));
        awaitStatus(id, "enable");
        // Output needs a disabled host, since stateRefusals gets 409 for output on an enabled one,
        // so the host is disabled again after being enabled.
        assertEquals(200, send(put("/v1.0/hosts/" + id + "/disable"), session, null));
        awaitStatus(id, "disable");
        assertEquals(200, send(put("/v1.0/hosts/" + id + "/output"), session, json("{'sshUser':'root','sshPassword':'pw'}")));
        // After output the host is back to input_no, and its task status records the output.
        assertEquals("output_success", awaitStatus(id, "input_no").getString("taskStatus"));
        // mgmCall gives the raw response so its status can be read; after output the mgm no longer
        // knows the host.
        assertEquals(404, mgmCall("GET", "/v1.0/hosts/" + relateId, null).statusCode());
    }

    @Test
    void deregister() throws Exception {
        String id = register("h", randomIp());
        assertEquals(204, send(delete("/v1.0/hosts/" + id), session, null));
        // A deleted host answers 410 rather than 404.
        assertEquals(410, send(get("/v1.0/hosts/" + id), session, null));
    }

    @Test
    void downloadThenUploadTheEditedWorkbook() throws Exception {
        register("h1", randomIp());
        // The raw response bytes are read directly, because the body is an .xls workbook and not
        // JSON.
        byte[] xls = mvc.perform(get("/v1.0/hosts/download?site=" + site).session(session))
                .andReturn().getResponse().getContentAsByteArray();
        try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 0 holds titles and row 1 the first host; in the download, column 0 is the name
            // and column 2 the cluster name.
            assertEquals("h1", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("c", sheet.getRow(1).getCell(2).getStringCellValue());

            // edited into the upload's columns: area, cluster, name, IP, user, password, port,
            // container limit, room, seat, HDD, SSD, SAN, description
            uploadRow(sheet.getRow(1), areaName, "c", "h2", randomIp(), "root", "pw", "22", "8", "r", "s", "/dev/sdb", "", "", "up");
            // Row 1 was overwritten in place, so the upload carries only h2, while h1 stays from
            // its registration; this gives the two hosts counted below.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            assertEquals(201, upload(out.toByteArray()));
        }
        JSONArray hosts = call(get("/v1.0/hosts?site=" + site).session(session)).getJSONArray("data");
        assertEquals(2, hosts.size());
        // maxContainer 8 comes from the string "8" in upload column index 7, so a numeric column
        // accepts a text cell.
        JSONObject uploaded = data("/v1.0/hosts/" + idOf("/v1.0/hosts?site=" + site, session, "h2"), session);
        assertEquals("up", uploaded.getString("description"));
        assertEquals(8, uploaded.getIntValue("maxContainer"));
    }

    @Test
    void uploadRowFailingTheCheckSavesNothing() throws Exception {
        String ip = randomIp();
        register("h1", ip);
        try (Workbook wb = new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet("hosts");
            // Row 0 holds a title, as in the downloaded workbook, so the host rows start at row 1.
            sheet.createRow(0).createCell(0).setCellValue("title");
            uploadRow(sheet.createRow(1), areaName, "c", "h2", randomIp(), "root", "pw", "22", "8", "r", "s", "/dev/sdb", "", "", "");
            // This row reuses h1's IP, so the duplicate check refuses it.
            uploadRow(sheet.createRow(2), areaName, "c", "h3", ip, "root", "pw", "22", "8", "r", "s", "/dev/sdb", "", "", "");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            // call returns the JSON answer, so the refusal is read from its status and msg fields
            // and not from the HTTP status.
            JSONObject answer = call(multipart("/v1.0/hosts/upload?site=" + site)
                    .file(new MockMultipartFile("file", "hosts.xls", "application/vnd.ms-excel", out.toByteArray())).session(session));
            assertEquals(400, answer.getIntValue("status"));
            // The msg is passed as the failure message so a mismatch shows the full text.
            assertTrue(answer.getString("msg").contains("第3行主机IP已存在"), answer.getString("msg"));
        }
        // h2 in row 1 was valid on its own, yet still only h1 exists, so a refused upload saves
        // none of its rows.
        assertEquals(1, call(get("/v1.0/hosts?site=" + site).session(session)).getJSONArray("data").size());
    }

    @Test
    void registerRefusesADuplicateInTheAreaAndAHostWithoutStorage() throws Exception {
        String ip = randomIp();
        register("h1", ip);
        // The same IP is refused even under a new name.
        assertEquals(409, send(post("/v1.0/hosts"), session, hostJson("h2", ip)));
        // The same name in the same area is refused even with a new IP.
        assertEquals(409, send(post("/v1.0/hosts"), session, hostJson("h1", randomIp())));
        // hostJson has no ssdDev, so clearing hddDev leaves a host with no storage device, which
        // is refused with 400.
        assertEquals(400, send(post("/v1.0/hosts"), session, hostJson("h3", randomIp()).replace("/dev/sdb", "")));

        // a host moved to a cluster of another area is checked there, with its name unchanged
        assertEquals(201, send(post("/v1.0/areas"), session, json("{'site':'%s','name':'b','backupStorage':'%s'}",
                site, idOf("/v1.0/backup_storages?site=" + site, session, "bs"))));
        // Area b gets its own networking and cluster c2, so c2 belongs to a different area from c.
        assertEquals(201, send(post("/v1.0/networkings"), session, json("{'site':'%s','name':'n2','startIp':'192.168.51.10',"
                + "'endIp':'192.168.51.20','gateway':'192.168.51.1','prefix':24,'vlanId':51}", site)));
        assertEquals(201, send(post("/v1.0/clusters"), session, json("{'area':'%s','name':'c2','definitionSubServs':['upsql'],"
                + "'networkings':['%s'],'maxUsage':80,'maxHostCount':10,'mixed':false}",
                idOf("/v1.0/areas?site=" + site, session, "b"), idOf("/v1.0/networkings?site=" + site, session, "n2"))));
        String other = idOf("/v1.0/clusters?site=" + site, session, "c2");
        String h1 = idOf("/v1.0/hosts?site=" + site, session, "h1");
        // The name h1 is accepted in c2 because c2 lies in area b; the replace swaps the cluster
        // id inside the body.
        assertEquals(201, send(post("/v1.0/hosts"), session, hostJson("h1", randomIp()).replace(cluster, other)));
        // Moving h1 into c2 clashes with the h1 just created there, while moving it and renaming
        // it to h4 in the same update succeeds.
        assertEquals(409, send(put("/v1.0/hosts/" + h1), session, json("{'cluster':'%s'}", other)));
        assertEquals(200, send(put("/v1.0/hosts/" + h1), session, json("{'cluster':'%s','name':'h4'}", other)));
    }

    /**
     * Before input, enable and mgm edits are refused; once input is done and the host is enabled,
     * update, delete and output are refused.
     */
    @Test
    void stateRefusals() throws Exception {
        String id = register("h", randomIp());
        assertEquals(409, send(put("/v1.0/hosts/" + id + "/enable"), session, null));
        assertEquals(409, send(put("/v1.0/hosts/" + id + "/mgm"), session, json("{'maxContainer':20}")));
        assertEquals(200, send(put("/v1.0/hosts/" + id + "/input"), session, null));
        awaitStatus(id, "enable");
        assertEquals(409, send(put("/v1.0/hosts/" + id), session, json("{'room':'r2'}")));
        assertEquals(409, send(delete("/v1.0/hosts/" + id), session, null));
        assertEquals(409, send(put("/v1.0/hosts/" + id + "/output"), session, json("{'sshUser':'root','sshPassword':'pw'}")));
    }

    @Test
    void outputOfAHostThatStillHasUnitsIsRefused() throws Exception {
        String id = register("h", randomIp());
        assertEquals(200, send(put("/v1.0/hosts/" + id + "/input"), session, null));
        String relateId = awaitStatus(id, "enable").getString("relateId");
        // the mgm places a unit of a service on the host
        String mgmCluster = mgm("GET", "/v1.0/hosts/" + relateId, null).getString("cluster_id");
        mgm("POST", "/v1.0/services", json("{'name':'s','architecture':{'unit_num':1},'cluster_id':['%s'],"
                + "'networking':{'%s':['%s']}}", mgmCluster, mgmCluster, networking));
        // Units appear only after the mgm places them, so the count is polled until it is non-zero
        // and then must equal unit_num 1.
        poll(() -> data("/v1.0/hosts/" + id, session).getIntValue("unitCnt"), units -> units != 0, 50, 100);
        assertEquals(1, data("/v1.0/hosts/" + id, session).getIntValue("unitCnt"));

        assertEquals(200, send(put("/v1.0/hosts/" + id + "/disable"), session, null));
        awaitStatus(id, "disable");
        // The output request is built with its body so that the JSON answer, with status and msg,
        // can be read.
        JSONObject answer = call(json(put("/v1.0/hosts/" + id + "/output"), session, json("{'sshUser':'root','sshPassword':'pw'}")));
        assertEquals(409, answer.getIntValue("status"));
        assertEquals("该主机资源未释放，无法出库", answer.getString("msg"));
    }

    // ------------------------------------------------------------------ helpers

    private String register(String name, String ip) throws Exception {
        // The id is resolved by name from the site's host list after a 201.
        assertEquals(201, send(post("/v1.0/hosts"), session, hostJson(name, ip)));
        return idOf("/v1.0/hosts?site=" + site, session, name);
    }

    private String hostJson(String name, String ip) {
        // The body has an hddDev but no ssdDev; tests make variants by text replacement of
        // "/dev/sdb" and of the cluster id.
        return json("{'cluster':'%s','name':'%s','sshIp':'%s','sshUser':'root','sshPassword':'pw','port':22,"
                + "'room':'r','seat':'s','hddDev':'/dev/sdb','maxContainer':10}", cluster, name, ip);
    }

    private JSONObject awaitStatus(String id, String status) throws Exception {
        // while the task runs a read can meet the mgm half way and answer no host
        JSONObject host = poll(() -> data("/v1.0/hosts/" + id, session), h -> h != null && status.equals(h.getString("status")), 100, 100);
        // Written null-safe so that a poll which ends without a host fails as an assertion and not
        // with a NullPointerException.
        assertEquals(status, host == null ? null : host.getString("status"));
        return host;
    }

    /**
     * Exactly 23 cells are always created, indexes 0 to 22. Values that are missing or empty
     * become blank cells, and all values are written as strings. For example, the 14 values passed
     * by the tests fill indexes 0 to 13, leave 11 and 12 blank for SSD and SAN, and leave 14 to 22
     * blank.
     */
    private static void uploadRow(Row row, String... cells) {
        for (int i = 0; i < 23; i++) {
            if (i < cells.length && !cells[i].isEmpty()) {
                row.createCell(i).setCellValue(cells[i]);
            } else {
                row.createCell(i);
            }
        }
    }

    private int upload(byte[] xls) throws Exception {
        // Returns only the HTTP status, unlike the JSON answer read in the refusal test.
        return mvc.perform(multipart("/v1.0/hosts/upload?site=" + site)
                .file(new MockMultipartFile("file", "hosts.xls", "application/vnd.ms-excel", xls)).session(session))
                .andReturn().getResponse().getStatus();
    }

    private static String randomIp() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return "10." + r.nextInt(1, 255) + "." + r.nextInt(1, 255) + "." + r.nextInt(1, 255);
    }
}
