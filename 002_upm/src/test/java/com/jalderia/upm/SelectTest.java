/*
 * Checks the /v1.0/selections/<list> lookups, which answer a bare JSON array of rows with an "id"
 * and a "text". Each test first builds its data through the ordinary REST endpoints on a new site,
 * then reads one column of a selection through column(), with texts() and ids() as shortcuts. idOf
 * joins the two columns by position to turn a listed text into its id, and the other tests use it
 * to point new records at existing ones.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class SelectTest extends UpmTestBase {

    @Test
    void listsFromDaoWithFilterAndFromDicts() throws Exception {
        MockHttpSession session = loginAdmin();
        String siteId = registerSite(session);
        String storage = unique("bs");
        saveBackupStorage(session, siteId, storage);

        // A backup storage is listed by its name; the architectures of the upsql sub-service come
        // from the definitions, and the order statuses come from a fixed list in the order shown.
        assertEquals(List.of(storage), texts(session, "backup_storages?site=" + siteId));
        assertEquals(List.of("一主一备", "一主一备一从"),
                texts(session, "archs?serv_type=upsql_upproxy_swm&subserv_type=upsql"));
        assertEquals(List.of("unapproved", "approved", "unapprove", "executed"), ids(session, "order_status"));
    }

    @Test
    void enabledFilterAndUnknownSiteOfAreas() throws Exception {
        MockHttpSession session = loginAdmin();
        String siteId = registerSite(session);
        String on = unique("on");
        String off = unique("off");
        saveArea(session, siteId, on);
        saveArea(session, siteId, off);
        String offId = idOf(session, "areas?site=" + siteId, off);
        // The area is disabled after it is saved, so the enabled filter has one area of each state
        // to split.
        mvc.perform(put("/v1.0/areas/" + offId + "/disable").session(session)).andExpect(status().isOk());

        // Compared as sets because the unfiltered list has no order the test relies on.
        assertEquals(Set.of(on, off), Set.copyOf(texts(session, "areas?site=" + siteId)));
        assertEquals(List.of(on), texts(session, "areas?site=" + siteId + "&enabled=true"));
        assertEquals(List.of(off), texts(session, "areas?site=" + siteId + "&enabled=false"));
        // An unknown site gives an empty list, not an error.
        assertEquals(List.of(), texts(session, "areas?site=" + unique("nosuch")));
    }

    @Test
    void unusedNetworkingsLeaveOutThoseOfAClusterAndHostsFilterBySiteAndCluster() throws Exception {
        MockHttpSession session = loginAdmin();
        String siteId = registerSite(session);
        String areaId = saveArea(session, siteId, unique("a"));
        String used = unique("used");
        String free = unique("free");
        saveNetworking(session, siteId, used, "10.1.0");
        saveNetworking(session, siteId, free, "10.2.0");
        // The cluster's networking is picked by id from the unused list while both are still free;
        // once the cluster holds it, the unused list must leave it out.
        created(session, "/v1.0/clusters", "{\"name\":\"" + unique("c") + "\",\"area\":\"" + areaId + "\",\"mixed\":false,"
                + "\"definitionSubServs\":[\"upsql\"],\"networkings\":[\"" + idOf(session, "networkings/unused?site=" + siteId, used)
                + "\"],\"maxUsage\":80,\"maxHostCount\":10}");
        String clusterId = ids(session, "clusters?area=" + areaId).get(0);
        String host = unique("h");
        created(session, "/v1.0/hosts", "{\"cluster\":\"" + clusterId + "\",\"name\":\"" + host + "\",\"sshIp\":\"10.9.0.1\","
                + "\"sshUser\":\"root\",\"sshPassword\":\"pw\",\"port\":22,\"room\":\"r\",\"seat\":\"s\",\"hddDev\":\"/dev/sdb\",\"maxContainer\":10}");

        // Only the free networking remains unused, and the one host is found both by site and by
        // cluster.
        assertEquals(List.of(free), texts(session, "networkings/unused?site=" + siteId));
        assertEquals(List.of(host), texts(session, "hosts?site=" + siteId));
        assertEquals(List.of(host), texts(session, "hosts?cluster=" + clusterId));
        assertEquals(List.of(), texts(session, "hosts?site=" + unique("nosuch")));
    }

    @Test
    void tenantSeesOneVersionPerPatchWithTheNewestBuild() throws Exception {
        MockHttpSession admin = loginAdmin();
        String siteId = registerSite(admin);
        // Builds 3, 5 and 4 are saved out of order to show that the admin's list is sorted by
        // build, newest first.
        for (int build : new int[] {3, 5, 4}) {
            created(admin, "/v1.0/softwares/images", "{\"site\":\"" + siteId + "\",\"definitionSubServSoftware\":\"software_upsql_5_7\","
                    + "\"patchVersion\":20,\"buildVersion\":" + build + "}");
        }
        String versions = "software/versions?site=" + siteId + "&software_type=upsql";
        assertEquals(List.of("5.7.20.5", "5.7.20.4", "5.7.20.3"), texts(admin, versions));

        MockHttpSession session = login(registerTenant(admin, "Tenant123"), "Tenant123");
        // A tenant sees a single "5.7.20" for the patch, and its id is the id of the build 5
        // image.
        assertEquals(List.of("5.7.20"), texts(session, versions));
        assertEquals(List.of(idOf(admin, versions, "5.7.20.5")), ids(session, versions));
    }

    private void saveBackupStorage(MockHttpSession session, String siteId, String name) throws Exception {
        created(session, "/v1.0/backup_storages", "{\"name\":\"" + name + "\",\"site\":\"" + siteId + "\",\"type\":\"nfs\","
                + "\"ip\":\"10.0.0.9\",\"dir\":\"/" + name + "\",\"mountDir\":\"/mnt/" + name + "\",\"mountOpts\":\"rw\"}");
    }

    /** Saves an area with a new backup storage of the site and answers its id. */
    private String saveArea(MockHttpSession session, String siteId, String name) throws Exception {
        String storage = unique("bs");
        saveBackupStorage(session, siteId, storage);
        created(session, "/v1.0/areas", "{\"name\":\"" + name + "\",\"site\":\"" + siteId + "\",\"backupStorage\":\""
                + idOf(session, "backup_storages?site=" + siteId, storage) + "\"}");
        return idOf(session, "areas?site=" + siteId, name);
    }

    private void saveNetworking(MockHttpSession session, String siteId, String name, String net) throws Exception {
        // net gives the first three octets, so "10.1.0" yields the addresses .10 to .20 with
        // gateway .1 on a /24.
        created(session, "/v1.0/networkings", "{\"name\":\"" + name + "\",\"site\":\"" + siteId + "\",\"startIp\":\"" + net
                + ".10\",\"endIp\":\"" + net + ".20\",\"gateway\":\"" + net + ".1\",\"prefix\":24,\"vlanId\":11}");
    }

    private void created(MockHttpSession session, String path, String body) throws Exception {
        mvc.perform(json(post(path), session, body)).andExpect(status().isCreated());
    }

    /**
     * Two requests give the ids and the texts, which are matched by position; an unknown text
     * gives index -1, and get then throws.
     */
    private String idOf(MockHttpSession session, String list, String text) throws Exception {
        return ids(session, list).get(texts(session, list).indexOf(text));
    }

    private List<String> texts(MockHttpSession session, String list) throws Exception {
        return column(session, list, "text");
    }

    private List<String> ids(MockHttpSession session, String list) throws Exception {
        return column(session, list, "id");
    }

    private List<String> column(MockHttpSession session, String list, String key) throws Exception {
        // The selection response is the array itself, not wrapped in data, so it is parsed
        // straight from the body after a 200 check.
        JSONArray rows = JSONArray.parseArray(mvc.perform(get("/v1.0/selections/" + list).session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // A row without the key adds null, so the list always has one entry per row.
            values.add(rows.getJSONObject(i).getString(key));
        }
        return values;
    }
}
