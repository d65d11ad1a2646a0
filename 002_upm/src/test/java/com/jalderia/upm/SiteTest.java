/*
 * Registers sites through registerSite, reads them back and checks mgmStatusCode and hsStatusCode,
 * first against the shared stubs and then against a consul port whose stub has stopped. It also
 * covers deregistration and the check refusing a blank name.
 */
package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import stubs.StubServer;

class SiteTest extends UpmTestBase {

    @Test
    void registerGetListAndDeregister() throws Exception {
        MockHttpSession session = loginAdmin();
        String siteId = registerSite(session);

        JSONObject site = call(get("/v1.0/sites/" + siteId).session(session)).getJSONObject("data");
        assertEquals("passing", site.getString("mgmStatusCode"));
        assertEquals("passing", site.getString("hsStatusCode"));

        // After deregistration the site is gone: DELETE answers 204, then GET answers 410.
        mvc.perform(delete("/v1.0/sites/" + siteId).session(session)).andExpect(status().isNoContent());
        mvc.perform(get("/v1.0/sites/" + siteId).session(session)).andExpect(status().isGone());
    }

    @Test
    void siteWhoseConsulStoppedListsCritical() throws Exception {
        MockHttpSession session = loginAdmin();
        // A second stub server is started only to be stopped after registration, so the site
        // points at a consul port nothing answers on any more.
        StubServer other = StubServer.start(0, 0, 0, 0);
        String siteId = registerSite(session, other.consulPort());
        other.stop();

        JSONObject site = call(get("/v1.0/sites/" + siteId).session(session)).getJSONObject("data");
        assertEquals("critical", site.getString("mgmStatusCode"));
        assertEquals("critical", site.getString("hsStatusCode"));
    }

    @Test
    void blankNameIsRefusedByTheCheck() throws Exception {
        // The name is a single space; the check refuses it with 400 and a msg even though the
        // consul fields point at the shared stubs.
        mvc.perform(post("/v1.0/sites").session(loginAdmin()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\" \",\"regionCode\":\"north\",\"consulIps\":\"127.0.0.1\",\"consulPort\":" + STUBS.consulPort() + "}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.msg").exists());
    }
}
