package com.jalderia.upm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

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
    protected static final String DEFAULT_GROUP = "00000000000000000000000000000001";
    private static final Random RANDOM = new Random();

    @Resource
    protected MockMvc mvc;
    @Resource
    private ServletContext servletContext;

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

    // ------------------------------------------------------------------ requests and answers

    protected JSONObject call(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, MockHttpSession session, String body) {
        return request.session(session).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /** The JSON text of the format with its arguments, single quotes made double. */
    static String json(String singleQuoted, Object... args) {
        return String.format(singleQuoted, args).replace('\'', '"');
    }

    /** Performs the request in the session, with the JSON body if not null; answers the HTTP status. */
    protected int send(MockHttpServletRequestBuilder request, MockHttpSession session, String body) throws Exception {
        return mvc.perform(body == null ? request.session(session) : json(request, session, body)).andReturn().getResponse().getStatus();
    }

    /** The "data" object of the answer to GET path. */
    protected JSONObject data(String path, MockHttpSession session) throws Exception {
        return call(get(path).session(session)).getJSONObject("data");
    }

    /** The "data" array of the answer to GET path. */
    protected JSONArray list(String path, MockHttpSession session) throws Exception {
        return call(get(path).session(session)).getJSONArray("data");
    }

    /** The id of the row of the list named so. */
    protected String idOf(String listPath, MockHttpSession session, String name) throws Exception {
        JSONObject row = find(list(listPath, session), "name", name);
        if (row == null) {
            throw new AssertionError(name + " not listed by " + listPath);
        }
        return row.getString("id");
    }

    static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getJSONObject(i).getString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Calls the probe until the condition accepts its value, at most tries more times with the pause between; answers the last value. */
    static <T> T poll(Callable<T> probe, Predicate<T> condition, int tries, long pauseMillis) throws Exception {
        T value = probe.call();
        for (int i = 0; i < tries && !condition.test(value); i++) {
            Thread.sleep(pauseMillis);
            value = probe.call();
        }
        return value;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        poll(condition, met -> met, 100, 200);
        assertTrue(condition.call(), "condition not met in 20 seconds");
    }

    // ------------------------------------------------------------------ sites, users, services

    /** Registers a site whose Consul is the given port and answers its id. */
    protected String registerSite(MockHttpSession session, int consulPort) throws Exception {
        String name = unique("site");
        mvc.perform(post("/v1.0/sites").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"regionCode\":\"north\",\"consulIps\":\"127.0.0.1\",\"consulPort\":" + consulPort + "}"))
                .andExpect(status().isCreated());
        return idOf("/v1.0/sites", session, name);
    }

    protected String registerSite(MockHttpSession session) throws Exception {
        return registerSite(session, STUBS.consulPort());
    }

    protected MockHttpSession login(String loginName, String password) throws Exception {
        return login(new MockHttpSession(), loginName, password);
    }

    private MockHttpSession login(MockHttpSession session, String loginName, String password) throws Exception {
        mvc.perform(post("/v1.0/login").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"loginName\":\"" + loginName + "\",\"password\":\"" + password + "\"}"))
                .andExpect(status().isOk());
        return session;
    }

    protected MockHttpSession loginAdmin() throws Exception {
        return login("admin", "admin123");
    }

    /** The admin logged in on a session of the application's servlet context, through which downloads read their templates. */
    protected MockHttpSession loginAdminInContext() throws Exception {
        return login(new MockHttpSession(servletContext), "admin", "admin123");
    }

    /** The registration of a tenant of the default group, with a random mobile number. */
    protected static JSONObject tenantBody(String username, String password) {
        return new JSONObject().fluentPut("username", username).fluentPut("password", password).fluentPut("name", "T")
                .fluentPut("telephone", String.format("139%08d", RANDOM.nextInt(100_000_000))).fluentPut("email", username + "@example.org")
                .fluentPut("company", "c").fluentPut("role", "tenant").fluentPut("group", DEFAULT_GROUP).fluentPut("autoApprove", false);
    }

    /** Registers a new tenant of the group as the admin; answers its username. */
    protected String registerTenant(MockHttpSession admin, String password, String group) throws Exception {
        String username = unique("t");
        mvc.perform(json(post("/v1.0/users/register"), admin, tenantBody(username, password).fluentPut("group", group).toJSONString()))
                .andExpect(status().isCreated());
        return username;
    }

    protected String registerTenant(MockHttpSession admin, String password) throws Exception {
        return registerTenant(admin, password, DEFAULT_GROUP);
    }

    /** The sub-service of the type of the service as GET /v1.0/servs/{id} answers it. */
    static JSONObject subServ(JSONObject serv, String type) {
        return find(serv.getJSONArray("subServs"), "type", type);
    }

    protected JSONObject subServ(String servId, String type) throws Exception {
        return subServ(data("/v1.0/servs/" + servId, loginAdmin()), type);
    }

    // ------------------------------------------------------------------ stand-ins

    /** Gives the Horus stand-in a sample; answers its answer (the sample and the events it raised). */
    static JSONObject sample(String objectType, String object, String metric, Object value, long timestamp) throws Exception {
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + STUBS.horusPort() + "/v1/_samples"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().fluentPut("object_type", objectType).fluentPut("object", object)
                        .fluentPut("metric", metric).fluentPut("value", value).fluentPut("timestamp", timestamp).toJSONString()))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(201, answer.statusCode(), answer.body());
        return JSONObject.parseObject(answer.body());
    }

    /** Calls the mgm stand-in, with the JSON body if not null. */
    static HttpResponse<String> mgmCall(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + STUBS.mgmPort() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Calls the mgm stand-in; answers the JSON body. */
    static JSONObject mgm(String method, String path, String body) throws Exception {
        return JSONObject.parseObject(mgmCall(method, path, body).body());
    }
}
