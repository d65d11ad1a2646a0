/*
 * Stands in for the outside library smlib (the switch manager client). This is not that library:
 * it is a small replacement written for this project, holding only what the project's code uses.
 */
package smlib;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP client of the switch manager. Every call is {@code POST {url}/{CallName}} with a JSON body
 * and gives back a {@link Resp} holding the HTTP status and the body, whatever the status. When
 * the switch manager at {@code url} cannot be reached or does not answer in time, the call throws
 * an IOException, so that the caller moves on to its next address.
 */
public final class Smlib {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 30000;

    private Smlib() {
    }

    /** POST {url}/GetTopology with body {}. */
    public static Resp GetTopology(String url) throws IOException {
        return post(url, "GetTopology", new JSONObject());
    }

    /** POST {url}/GetUser with body {"UserName": userName}. */
    public static Resp GetUser(String url, String userName) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("UserName", userName);
        return post(url, "GetUser", body);
    }

    /** POST {url}/AddUser with the user as body. */
    public static Resp AddUser(String url, User user) throws IOException {
        return post(url, "AddUser", user.toJson());
    }

    /** POST {url}/UpdateUser with the user as body (only the fields that were set). */
    public static Resp UpdateUser(String url, User user) throws IOException {
        return post(url, "UpdateUser", user.toJson());
    }

    /** POST {url}/DeleteUser with the user as body (the callers set UserName only). */
    public static Resp DeleteUser(String url, User user) throws IOException {
        return post(url, "DeleteUser", user.toJson());
    }

    /** POST {url}/Isolate with body {"Name": unitName}. */
    public static Resp Isolate(String url, String unitName) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("Name", unitName);
        return post(url, "Isolate", body);
    }

    /** POST {url}/Recover with body {"Name": unitName}. */
    public static Resp Recover(String url, String unitName) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("Name", unitName);
        return post(url, "Recover", body);
    }

    /**
     * POST {url}/AddDb with body {groupName: {unitName: {"Ip": ..., "Port": ...}}}, the group
     * name being the data node group (sub-service) and the unit name the database unit.
     */
    public static Resp AddDb(String url, Map<String, Map<String, DatabaseInfo>> dataNodeGroup) throws IOException {
        JSONObject body = new JSONObject(true);
        if (dataNodeGroup != null) {
            for (Map.Entry<String, Map<String, DatabaseInfo>> group : dataNodeGroup.entrySet()) {
                JSONObject units = new JSONObject(true);
                if (group.getValue() != null) {
                    for (Map.Entry<String, DatabaseInfo> unit : group.getValue().entrySet()) {
                        units.put(unit.getKey(), unit.getValue() == null ? null : unit.getValue().toJson());
                    }
                }
                body.put(group.getKey(), units);
            }
        }
        return post(url, "AddDb", body);
    }

    private static Resp post(String url, String call, JSONObject body) throws IOException {
        if (url == null) {
            throw new IOException("no switch manager address");
        }
        String base = url;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        byte[] payload = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + call).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Resp(status, read(in));
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
