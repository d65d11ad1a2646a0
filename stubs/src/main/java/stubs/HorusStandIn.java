/*
 * Stands in for the site's Horus monitoring server ("hs"): its ping (GET /v1/_ping, which the site
 * check calls) and a generic in-memory keeper of the settings it is sent. A stand-in for development
 * and tests only; it is not the Horus server. A PUT or POST under /v1 is kept under its path (PUT
 * merges into what is there) and a GET of that path answers it back. No metric samples or events are
 * ever recorded here, so the metric and event queries answer with no data: an empty array for the
 * unit queries and events, an empty object for the others.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static stubs.Http.obj;

/** Settings kept by path; no metric samples. */
final class HorusStandIn {

    private final Store store = new Store();

    Http.Router router() {
        return new Http.Router("horus", this)
                .on("GET", "/v1/_ping", r -> Http.ok(obj("status", "ok", "time", Http.now())))
                // metric queries over the samples recorded, of which there are none
                .on("POST", "/v1/units/tags", r -> {
                    r.json();
                    return Http.created(new JSONArray());
                })
                .on("GET", "/v1/units", r -> Http.ok(new JSONArray()))
                .on("GET", "/v1/events", r -> Http.ok(new JSONArray()))
                .on("PUT", "/v1/*", r -> {
                    JSONObject kept = store.get("setting", r.path);
                    if (kept == null) {
                        kept = store.put("setting", r.path, new JSONObject(true));
                    }
                    kept.putAll(r.json());
                    kept.put("updated_at", Http.now());
                    return Http.ok(kept);
                })
                .on("POST", "/v1/*", r -> {
                    JSONObject kept = r.json();
                    kept.put("updated_at", Http.now());
                    return Http.created(store.put("setting", r.path, kept));
                })
                .on("GET", "/v1/*", r -> {
                    JSONObject kept = store.get("setting", r.path);
                    return Http.ok(kept != null ? kept : new JSONObject());
                });
    }
}
