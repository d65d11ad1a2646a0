/*
 * Checks the SAN endpoints and the RAID groups under a SAN through MockMvc. Before each test a new
 * admin session registers a site of its own, so list sizes and row positions depend only on what
 * that test saved. The helpers save a SAN and read back its id, build its JSON body, and list a
 * site's SANs or one SAN's groups.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** SANs and their RAID groups; each test in a site of its own. */
class SanTest extends UpmTestBase {

    /**
     * Both fields are set again before each test by siteOfItsOwn.
     */
    private MockHttpSession session;
    private String site;

    @BeforeEach
    void siteOfItsOwn() throws Exception {
        session = loginAdmin();
        site = registerSite(session);
    }

    @Test
    void saveListRemove() throws Exception {
        // Every SAN saved here uses the vendor san_vendor_hitachi_vsp, which is listed with code
        // HITACHI and version VSP.
        String id = san("san1");
        JSONObject san = sans().getJSONObject(0);
        assertEquals("san1", san.getString("name"));
        assertEquals("HITACHI", san.getJSONObject("vendor").getString("code"));
        assertEquals("VSP", san.getJSONObject("vendor").getString("version"));

        // The first delete gives 204; the same delete again gives 410.
        assertEquals(204, send(delete("/v1.0/sans/" + id), session, null));
        assertEquals(0, sans().size());
        assertEquals(410, send(delete("/v1.0/sans/" + id), session, null));
    }

    @Test
    void raidGroupsSaveListDisableEnableRemove() throws Exception {
        String id = san("san1");
        assertEquals(201, send(post("/v1.0/sans/" + id + "/rgs"), session, "{\"code\":\"rg1\"}"));
        assertEquals(201, send(post("/v1.0/sans/" + id + "/rgs"), session, "{\"code\":\"rg2\"}"));
        assertEquals(2, rgs(id).size());
        // The SAN's total with both groups enabled, kept to compare with after one group is
        // disabled.
        long total = sans().getJSONObject(0).getLongValue("total");

        assertEquals(200, send(put("/v1.0/sans/" + id + "/rgs/rg2/disable"), session, null));
        // Row 1 is rg2 because groups are listed in the order they were saved.
        assertFalse(rgs(id).getJSONObject(1).getBoolean("enabled"));
        assertEquals("停用", rgs(id).getJSONObject(1).getString("enabledText"));
        // Disabling one of the two groups halves the SAN's total, which shows that the total only
        // counts enabled groups and that both groups add the same amount.
        assertEquals(total / 2, sans().getJSONObject(0).getLongValue("total"));
        assertEquals(200, send(put("/v1.0/sans/" + id + "/rgs/rg2/enable"), session, null));
        assertTrue(rgs(id).getJSONObject(1).getBoolean("enabled"));

        assertEquals(204, send(delete("/v1.0/sans/" + id + "/rgs/rg2"), session, null));
        JSONArray rgs = rgs(id);
        assertEquals(1, rgs.size());
        // A group is saved with "code" but listed with that value under "number".
        assertEquals("rg1", rgs.getJSONObject(0).getString("number"));
    }

    @Test
    void saveRefusesDuplicateNameUnknownVendorAndReversedLuns() throws Exception {
        san("san1");
        // A repeated name gives 409, an unknown vendor 410, and a lunStart above lunEnd 400; the
        // check on size shows that none of the three was saved.
        assertEquals(409, send(post("/v1.0/sans"), session, sanJson("san1", "san_vendor_hitachi_vsp", 0, 100)));
        assertEquals(410, send(post("/v1.0/sans"), session, sanJson("san2", "no_such_vendor", 0, 100)));
        assertEquals(400, send(post("/v1.0/sans"), session, sanJson("san3", "san_vendor_hitachi_vsp", 100, 0)));
        assertEquals(1, sans().size());
    }

    @Test
    void raidGroupsOfAnUnknownSanAre410() throws Exception {
        assertEquals(410, send(get("/v1.0/sans/nosuchsan/rgs"), session, null));
    }

    private String san(String name) throws Exception {
        assertEquals(201, send(post("/v1.0/sans"), session, sanJson(name, "san_vendor_hitachi_vsp", 0, 100)));
        // Finds the new SAN's id by its name in the site's list.
        return idOf("/v1.0/sans?site=" + site, session, name);
    }

    /**
     * Only the name, vendor and SAN LUN range change between calls, so the tests can build the
     * duplicate-name, unknown-vendor and reversed-range cases; the host LUN range is always 0 to
     * 10.
     */
    private String sanJson(String name, String vendor, int lunStart, int lunEnd) {
        return json("{'site':'%s','name':'%s','vendor':'%s','domain':'dom','lunStart':%d,'lunEnd':%d,"
                + "'hostLunStart':0,'hostLunEnd':10}", site, name, vendor, lunStart, lunEnd);
    }

    private JSONArray sans() throws Exception {
        return list("/v1.0/sans?site=" + site, session);
    }

    private JSONArray rgs(String san) throws Exception {
        return list("/v1.0/sans/" + san + "/rgs", session);
    }
}
