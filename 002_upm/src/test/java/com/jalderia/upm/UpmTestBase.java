package com.jalderia.upm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import stubs.StubServer;

/**
 * The real application context against MariaDB, in its own database upm_test, and one stand-in
 * server (Consul, mgm, Horus server, switch manager) on free ports for all tests. The scheduled
 * tasks do not run by themselves; the tests that need one call it.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/upm_test?createDatabaseIfNotExist=true",
        "task.scheduling.enabled=false" })
@AutoConfigureMockMvc
public abstract class UpmTestBase {

    protected static final StubServer STUBS = startStubs();

    @Resource
    protected MockMvc mvc;

    private static StubServer startStubs() {
        try {
            return StubServer.start(0, 0, 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    protected JSONObject call(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /** Registers a site whose Consul is the given port and answers its id. */
    protected String registerSite(MockHttpSession session, int consulPort) throws Exception {
        String name = unique("site");
        mvc.perform(post("/v1.0/sites").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"regionCode\":\"north\",\"consulIps\":\"127.0.0.1\",\"consulPort\":" + consulPort + "}"))
                .andExpect(status().isCreated());
        JSONArray sites = call(get("/v1.0/sites").session(session)).getJSONArray("data");
        for (int i = 0; i < sites.size(); i++) {
            if (name.equals(sites.getJSONObject(i).getString("name"))) {
                return sites.getJSONObject(i).getString("id");
            }
        }
        throw new AssertionError("site not listed: " + name);
    }

    protected String registerSite(MockHttpSession session) throws Exception {
        return registerSite(session, STUBS.consulPort());
    }

    protected MockHttpSession login(String loginName, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/v1.0/login").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"loginName\":\"" + loginName + "\",\"password\":\"" + password + "\"}"))
                .andExpect(status().isOk());
        return session;
    }

    protected MockHttpSession loginAdmin() throws Exception {
        return login("admin", "admin123");
    }
}
