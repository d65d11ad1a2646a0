/*
 * Checks the catalog endpoints. Softwares, archs, scales and combos are read from fixed reference
 * data. Images are saved on one shared site and followed until their create task ends. Business
 * systems and subsystems go through save, update, list and remove. newImage is the entry point for
 * every image test: it logs in, makes the site once under a class lock, takes the next patch
 * number from PATCH so no two images clash, and leaves its session in the field for the rest of
 * the test. The refusal tests check status codes for wrong states, versions out of range and
 * unknown ids.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.RequestBuilder;

/** Softwares and their images, archs, scales, combos, business systems and subsystems. */
class CatalogTest extends UpmTestBase {

    /**
     * Service type codes used as the serv_type filter.
     */
    private static final String SQL = "upsql_upproxy_swm";
    private static final String REDIS = "upredis_urproxy_sentinel";
    /** One site for the image tests; each image takes the next patch version on it. */
    private static String site;
    /**
     * incrementAndGet answers 1, 2, 3 and so on across all tests of the class, keeping patch
     * versions unique on the shared site. A patch of 100 is refused, as the range test shows.
     */
    private static final AtomicInteger PATCH = new AtomicInteger();

    /**
     * Configured root path; the expected image path on the mgm is built under it.
     */
    @Value("${sys.software.image.path}")
    private String imagePath;

    /**
     * Set by each test through loginAdmin or newImage; the image tests go on using the session
     * that newImage left here.
     */
    private MockHttpSession session;

    private JSONArray data(RequestBuilder request) throws Exception {
        return call(request).getJSONArray("data");
    }

    /**
     * Scans the rows in order and answers the id of the first match. When nothing matches, it
     * throws AssertionError listing the rows, so a call whose result is ignored still checks
     * presence.
     */
    private static String idOf(JSONArray rows, String key, String value) {
        for (int i = 0; i < rows.size(); i++) {
            if (value.equals(rows.getJSONObject(i).getString(key))) {
                return rows.getJSONObject(i).getString("id");
            }
        }
        throw new AssertionError(value + " not listed in " + rows);
    }

    /**
     * Patch and build go in as JSON numbers. The site id is inserted verbatim, which lets a caller
     * swap it out with String.replace.
     */
    private String imageBody(int patch, int build) {
        return "{\"site\":\"" + site + "\",\"definitionSubServSoftware\":\"software_upsql_5_7\",\"patchVersion\":"
                + patch + ",\"buildVersion\":" + build + ",\"description\":\"t\"}";
    }

    /** Saves an upsql 5.7 image on the test site, waits for its create task and answers it (id, patchVersion...). */
    private JSONObject newImage() throws Exception {
        session = loginAdmin();
        // The class lock makes tests that run in parallel create only one site, which the static
        // field keeps for the class.
        synchronized (CatalogTest.class) {
            if (site == null) {
                site = registerSite(session);
            }
        }
        // The saved image is found in the list by this patch number. If none matches, id stays
        // null and the later reads fail.
        int patch = PATCH.incrementAndGet();
        mvc.perform(json(post("/v1.0/softwares/images"), session, imageBody(patch, 0))).andExpect(status().isCreated());
        String id = null;
        for (Object o : data(get("/v1.0/softwares/images").param("site", site).session(session))) {
            JSONObject image = (JSONObject) o;
            if (image.getIntValue("patchVersion") == patch) {
                id = image.getString("id");
            }
        }
        String url = "/v1.0/softwares/images/" + id;
        // Polls the image until its taskStatus is create_success. The check that follows fails the
        // test when polling stops before that.
        JSONObject image = poll(() -> data(url, session), created -> "create_success".equals(created.getString("taskStatus")), 99, 100);
        if (!"create_success".equals(image.getString("taskStatus"))) {
            throw new AssertionError("image create task did not end");
        }
        return image;
    }

    @Test
    void listsSoftwaresOfBothServiceTypes() throws Exception {
        session = loginAdmin();
        JSONArray softwares = data(get("/v1.0/softwares").session(session));
        // Each name must be listed, or idOf throws. The six cover the sub-services of both service
        // types.
        for (String name : new String[] {"upsql", "upproxy", "switch_manager", "upredis", "urproxy", "sentinel"}) {
            idOf(softwares, "name", name);
        }
    }

    @Test
    void listsArchsOfAServiceTypeFilteredBySubServiceAndStandBy() throws Exception {
        session = loginAdmin();
        // The redis type has three archs, one of them with code N:3. Filtering the SQL type by
        // upsql and standby leaves two, with the first having hasStandBy true.
        JSONArray archs = data(get("/v1.0/archs").param("serv_type", REDIS).session(session));
        assertEquals(3, archs.size());
        idOf(archs, "code", "N:3");
        archs = data(get("/v1.0/archs").param("serv_type", SQL).param("subserv_type", "upsql").param("has_standby", "true").session(session));
        assertEquals(2, archs.size());
        assertTrue(archs.getJSONObject(0).getBooleanValue("hasStandBy"));
    }

    @Test
    void listsScalesOfAServiceType() throws Exception {
        session = loginAdmin();
        // Two upsql scales, the first with 2 CPUs; the redis type has four scales.
        JSONArray scales = data(get("/v1.0/scales").param("serv_type", SQL).param("subserv_type", "upsql").session(session));
        assertEquals(2, scales.size());
        assertEquals(2, scales.getJSONObject(0).getIntValue("cpuNum"));
        assertEquals(4, data(get("/v1.0/scales").param("serv_type", REDIS).session(session)).size());
    }

    @Test
    void listsAndGetsCombosWithSubCombos() throws Exception {
        session = loginAdmin();
        JSONArray combos = data(get("/v1.0/combos").param("serv_type", REDIS).session(session));
        String id = combos.getJSONObject(0).getString("id");
        // A single combo read with its sub-combos. The first redis combo has three: the second on
        // arch_sentinel_n3, and the first carrying the device text shown.
        JSONObject combo = call(get("/v1.0/combos/" + id).session(session)).getJSONObject("data");
        JSONArray subCombos = combo.getJSONArray("subCombos");
        assertEquals(3, subCombos.size());
        assertEquals("arch_sentinel_n3", subCombos.getJSONObject(1).getString("archId"));
        assertEquals("本地HDD", subCombos.getJSONObject(0).getString("dataDirDeviceTypeText"));
        assertEquals(3, data(get("/v1.0/combos").param("serv_type", SQL).session(session)).getJSONObject(0)
                .getJSONArray("subCombos").size());
        // An unknown combo id answers 410.
        mvc.perform(get("/v1.0/combos/none").session(session)).andExpect(status().isGone());
    }

    @Test
    void savedImageIsCreatedOnTheMgmFromTheFileUnderTheImagePath() throws Exception {
        JSONObject image = newImage();
        assertTrue(image.getBooleanValue("enabled"));
        assertEquals("upsql", image.getString("name"));
        // The mgm version is 5.7.<patch>.0; for example, patch 4 gives 5.7.4.0.
        String version = "5.7." + image.getIntValue("patchVersion") + ".0";
        // The mgm's image list is read directly over HTTP on STUBS.mgmPort(), not through the
        // application.
        JSONArray mgmImages = JSONArray.parseArray(new String(new URL("http://127.0.0.1:" + STUBS.mgmPort()
                + "/v1.0/softwares/images").openStream().readAllBytes(), StandardCharsets.UTF_8));
        String path = null;
        for (Object o : mgmImages) {
            if (version.equals(((JSONObject) o).getString("version"))) {
                path = ((JSONObject) o).getString("image_path");
            }
        }
        // A trailing slash on the configured path is stripped first, so "/img/" and "/img" both
        // give "/img/upsql/upsql-5.7.4.0.tar.gz".
        assertEquals(imagePath.replaceAll("/$", "") + "/upsql/upsql-" + version + ".tar.gz", path);
    }

    @Test
    void sendsAnImageToTheSite() throws Exception {
        JSONObject image = newImage();
        // Sending an enabled image whose create task has succeeded answers 200.
        mvc.perform(put("/v1.0/softwares/images/" + image.getString("id") + "/send").session(session))
                .andExpect(status().isOk());
    }

    @Test
    void readsAndReplacesTheConfigTemplate() throws Exception {
        String id = newImage().getString("id");
        // A new image starts with an empty config template. A PUT of key_sets replaces it, and the
        // template reads back as one key-value row.
        mvc.perform(get("/v1.0/softwares/images/config-template/" + id).session(session))
                .andExpect(status().isOk()).andExpect(jsonPath("$.data.length()").value(0));
        mvc.perform(json(put("/v1.0/softwares/images/config-template/" + id), session, "{\"key_sets\":[{\"key\":\"max_connections\",\"value\":\"500\"}]}"))
                .andExpect(status().isOk());
        mvc.perform(get("/v1.0/softwares/images/config-template/" + id).session(session))
                .andExpect(jsonPath("$.data[0].key").value("max_connections"))
                .andExpect(jsonPath("$.data[0].value").value("500"));
    }

    @Test
    void disablesEnablesAndRemovesAnImage() throws Exception {
        String id = newImage().getString("id");
        String url = "/v1.0/softwares/images/" + id;
        // Disable and enable toggle the flag. An image is removed only after a disable, and reads
        // afterwards answer 410.
        mvc.perform(put(url + "/disable").session(session)).andExpect(status().isOk());
        mvc.perform(put(url + "/enable").session(session)).andExpect(status().isOk());
        mvc.perform(get(url).session(session)).andExpect(jsonPath("$.data.enabled").value(true));
        mvc.perform(put(url + "/disable").session(session)).andExpect(status().isOk());
        mvc.perform(delete(url).session(session)).andExpect(status().isNoContent());
        mvc.perform(get(url).session(session)).andExpect(status().isGone());
    }

    @Test
    void imageStateRefusals() throws Exception {
        String url = "/v1.0/softwares/images/" + newImage().getString("id");
        // A new image is enabled, so enable and remove answer 409. Once it is disabled, a second
        // disable and a send answer 409 as well.
        mvc.perform(put(url + "/enable").session(session)).andExpect(status().isConflict());
        mvc.perform(delete(url).session(session)).andExpect(status().isConflict());
        mvc.perform(put(url + "/disable").session(session)).andExpect(status().isOk());
        mvc.perform(put(url + "/disable").session(session)).andExpect(status().isConflict());
        mvc.perform(put(url + "/send").session(session)).andExpect(status().isConflict());
    }

    @Test
    void saveRefusesVersionsOutOfRangeExistingVersionsAndUnknownSite() throws Exception {
        JSONObject image = newImage();
        int patch = image.getIntValue("patchVersion");
        // Patch 100, patch -1 and build 100 are refused with 400. Saving an existing patch again
        // answers 409, and an unknown site answers 410.
        mvc.perform(json(post("/v1.0/softwares/images"), session, imageBody(100, 0))).andExpect(status().isBadRequest());
        mvc.perform(json(post("/v1.0/softwares/images"), session, imageBody(-1, 0))).andExpect(status().isBadRequest());
        mvc.perform(json(post("/v1.0/softwares/images"), session, imageBody(1, 100))).andExpect(status().isBadRequest());
        mvc.perform(json(post("/v1.0/softwares/images"), session, imageBody(patch, 0))).andExpect(status().isConflict());
        mvc.perform(json(post("/v1.0/softwares/images"), session, imageBody(patch, 0).replace(site, "nosite")))
                .andExpect(status().isGone());
    }

    @Test
    void businessSystemAndSubsystemSaveUpdateListAndRemove() throws Exception {
        session = loginAdmin();
        String name = unique("bs");
        // The system is created and then renamed to name + "x", with description d2.
        mvc.perform(json(post("/v1.0/business_systems"), session, "{\"name\":\"" + name + "\",\"description\":\"d\"}"))
                .andExpect(status().isCreated());
        String systemId = idOf(data(get("/v1.0/business_systems").session(session)), "name", name);
        mvc.perform(json(put("/v1.0/business_systems/" + systemId), session, "{\"name\":\"" + name + "x\",\"description\":\"d2\"}"))
                .andExpect(status().isOk());

        mvc.perform(json(post("/v1.0/business_subsystems"), session, "{\"businessSystem\":\"" + systemId + "\",\"name\":\"sub\"}"))
                .andExpect(status().isCreated());
        JSONArray subs = data(get("/v1.0/business_subsystems").session(session));
        String subId = null;
        // The subsystem list holds the rows of all systems, so only the one under this system is
        // taken. Its embedded system already shows the new name.
        for (Object o : subs) {
            JSONObject sub = (JSONObject) o;
            if (systemId.equals(sub.getJSONObject("businessSystem").getString("id"))) {
                subId = sub.getString("id");
                assertEquals(name + "x", sub.getJSONObject("businessSystem").getString("name"));
            }
        }
        mvc.perform(json(put("/v1.0/business_subsystems/" + subId), session, "{\"name\":\"sub2\"}")).andExpect(status().isOk());
        // Reading the system shows the new description and, nested inside it, the renamed
        // subsystem.
        mvc.perform(get("/v1.0/business_systems/" + systemId).session(session))
                .andExpect(jsonPath("$.data.description").value("d2"))
                .andExpect(jsonPath("$.data.businessSubSystems[0].name").value("sub2"));

        // The subsystem goes first, since a system that still holds a subsystem cannot be removed,
        // as the refusal test shows.
        mvc.perform(delete("/v1.0/business_subsystems/" + subId).session(session)).andExpect(status().isNoContent());
        mvc.perform(delete("/v1.0/business_systems/" + systemId).session(session)).andExpect(status().isNoContent());
        mvc.perform(get("/v1.0/business_systems/" + systemId).session(session)).andExpect(status().isGone());
    }

    @Test
    void businessSystemRefusals() throws Exception {
        session = loginAdmin();
        String name = unique("bs");
        mvc.perform(json(post("/v1.0/business_systems"), session, "{\"name\":\"" + name + "\"}")).andExpect(status().isCreated());
        // A second system with the same name answers 409, as does a second subsystem "sub" under
        // the same system. An unknown system answers 410.
        mvc.perform(json(post("/v1.0/business_systems"), session, "{\"name\":\"" + name + "\"}")).andExpect(status().isConflict());
        String systemId = idOf(data(get("/v1.0/business_systems").session(session)), "name", name);
        mvc.perform(json(post("/v1.0/business_subsystems"), session, "{\"businessSystem\":\"" + systemId + "\",\"name\":\"sub\"}"))
                .andExpect(status().isCreated());
        mvc.perform(json(post("/v1.0/business_subsystems"), session, "{\"businessSystem\":\"" + systemId + "\",\"name\":\"sub\"}"))
                .andExpect(status().isConflict());
        mvc.perform(json(post("/v1.0/business_subsystems"), session, "{\"businessSystem\":\"none\",\"name\":\"sub\"}"))
                .andExpect(status().isGone());
        // The system still holds its subsystem, so removal answers 409.
        mvc.perform(delete("/v1.0/business_systems/" + systemId).session(session)).andExpect(status().isConflict());
    }
}
