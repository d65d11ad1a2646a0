/*
 * Shared HTTP plumbing of the stand-in server program (package stubs), a stand-in for
 * development and tests only: it plays, on 127.0.0.1, the site's Consul agent API subset, the
 * site manager "mgm", the Horus monitoring server and the switch manager. This file holds the
 * request/answer types and a small router on top of the JDK's com.sun.net.httpserver; it stands
 * in for nothing by itself.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Request, answer and router types shared by the stand-ins. */
final class Http {

    /** RFC3339 with milliseconds and offset, e.g. 2024-03-05T10:11:12.123+08:00 (Go's time format). */
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private Http() {
    }

    static String format(OffsetDateTime time) {
        return time.format(RFC3339);
    }

    static String now() {
        return format(OffsetDateTime.now());
    }

    /** Builds a JSON object from key/value pairs, keeping their order. */
    static JSONObject obj(Object... keyValues) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    /** A mutable JSON array of the values. */
    static JSONArray arr(Object... values) {
        JSONArray json = new JSONArray();
        json.addAll(Arrays.asList(values));
        return json;
    }

    /** Thrown by handlers to answer with an error status and {"error": message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static Fail fail(int status, String message) {
        return new Fail(status, message);
    }

    /** One request: method, decoded path, query parameters, body and the path variables matched. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;
        final Map<String, String> vars = new LinkedHashMap<>();

        Req(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String var(String name) {
            return vars.get(name);
        }

        String q(String name) {
            return query.get(name);
        }

        /** The body as a JSON object; an empty body gives an empty object, anything else but an object is a 400. */
        JSONObject json() {
            if (body == null || body.trim().isEmpty() || "null".equals(body.trim())) {
                return new JSONObject(true);
            }
            Object parsed;
            try {
                parsed = JSON.parse(body);
            } catch (RuntimeException e) {
                throw fail(400, "body is not JSON: " + e.getMessage());
            }
            if (!(parsed instanceof JSONObject)) {
                throw fail(400, "body is not a JSON object");
            }
            return (JSONObject) parsed;
        }
    }

    /** One answer: status, body (serialized as JSON, none when null) and extra headers. */
    static final class Res {
        final int status;
        final Object body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Res ok(Object body) {
        return new Res(200, body);
    }

    static Res created(Object body) {
        return new Res(201, body);
    }

    static Res noContent() {
        return new Res(204, null);
    }

    static Res error(int status, String message) {
        return new Res(status, obj("error", message));
    }

    interface Handler {
        Res handle(Req req) throws Exception;
    }

    /**
     * Dispatches on method and path pattern. A pattern segment "{name}" matches one segment and
     * binds it; a last segment "*" matches the rest. Routes are tried in the order they were added.
     * Handlers of one router run one at a time, under the router's lock, so that the stand-in's
     * in-memory state changes as a whole.
     */
    static final class Router implements HttpHandler {
        private final String name;
        private final Object lock;
        private final List<Object[]> routes = new ArrayList<>();
        private volatile boolean log;

        Router(String name, Object lock) {
            this.name = name;
            this.lock = lock;
        }

        Router log(boolean log) {
            this.log = log;
            return this;
        }

        Router on(String method, String pattern, Handler handler) {
            routes.add(new Object[] {method, split(pattern), handler});
            return this;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Res res;
            byte[] payload = null;
            String method = exchange.getRequestMethod();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            try {
                Req req = new Req(method, exchange.getRequestURI().getPath(), parseQuery(rawQuery),
                        read(exchange.getRequestBody()));
                synchronized (lock) {
                    res = dispatch(req);
                    if (res.body != null) {
                        payload = JSON.toJSONString(res.body, SerializerFeature.DisableCircularReferenceDetect)
                                .getBytes(StandardCharsets.UTF_8);
                    }
                }
            } catch (Fail f) {
                res = error(f.status, f.getMessage());
                payload = JSON.toJSONString(res.body).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                res = error(500, String.valueOf(e));
                payload = JSON.toJSONString(res.body).getBytes(StandardCharsets.UTF_8);
            }
            if (log) {
                System.out.println("[" + name + "] " + method + " " + exchange.getRequestURI() + " -> " + res.status);
            }
            try {
                for (Map.Entry<String, String> h : res.headers.entrySet()) {
                    exchange.getResponseHeaders().set(h.getKey(), h.getValue());
                }
                if (payload == null || res.status == 204) {
                    exchange.sendResponseHeaders(res.status, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(res.status, payload.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(payload);
                    }
                }
            } finally {
                exchange.close();
            }
        }

        private Res dispatch(Req req) throws Exception {
            String[] segments = split(req.path);
            boolean pathKnown = false;
            for (Object[] route : routes) {
                Map<String, String> vars = match((String[]) route[1], segments);
                if (vars == null) {
                    continue;
                }
                pathKnown = true;
                if (!route[0].equals(req.method)) {
                    continue;
                }
                req.vars.putAll(vars);
                return ((Handler) route[2]).handle(req);
            }
            return pathKnown ? error(405, req.method + " not allowed on " + req.path)
                    : error(404, "not served by the " + name + " stand-in: " + req.method + " " + req.path);
        }

        private static Map<String, String> match(String[] pattern, String[] segments) {
            Map<String, String> vars = new LinkedHashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if ("*".equals(pattern[i]) && i == pattern.length - 1) {
                    return segments.length > i ? vars : null;
                }
                if (i >= segments.length) {
                    return null;
                }
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                    vars.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
                } else if (!pattern[i].equals(segments[i])) {
                    return null;
                }
            }
            return pattern.length == segments.length ? vars : null;
        }
    }

    private static String[] split(String path) {
        String trimmed = path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
