/*
 * The in-memory store of the stand-in server program (package stubs), a stand-in for development
 * and tests only. Each stand-in (site manager "mgm", Horus monitoring server) keeps what it is sent
 * here as JSON records, grouped by kind and keyed by id, and answers from them. Nothing is written
 * to disk; a restart starts empty.
 */
package stubs;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** JSON records by kind and id, in insertion order. */
final class Store {

    private final Map<String, Map<String, JSONObject>> kinds = new LinkedHashMap<>();

    /** A new 32-hex-digit id. */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Map<String, JSONObject> kind(String kind) {
        return kinds.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    synchronized JSONObject put(String kind, String id, JSONObject record) {
        kind(kind).put(id, record);
        return record;
    }

    synchronized JSONObject get(String kind, String id) {
        return id == null ? null : kind(kind).get(id);
    }

    /** The record, or a 404 naming what is missing. */
    synchronized JSONObject require(String kind, String id) {
        JSONObject record = get(kind, id);
        if (record == null) {
            throw Http.fail(404, kind + " " + id + " not found");
        }
        return record;
    }

    synchronized List<JSONObject> list(String kind) {
        return new ArrayList<>(kind(kind).values());
    }

    synchronized List<JSONObject> list(String kind, Predicate<JSONObject> filter) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject record : kind(kind).values()) {
            if (filter.test(record)) {
                result.add(record);
            }
        }
        return result;
    }

    synchronized JSONObject remove(String kind, String id) {
        return kind(kind).remove(id);
    }
}
