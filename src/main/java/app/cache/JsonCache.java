/*
 * A process-wide map from string keys to JSONObject values, reached through static methods;
 * getJson returns null for an unknown key.
 */
package app.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class JsonCache {
    public final static JsonCache INSTANCE = new JsonCache();
    public static final ConcurrentHashMap<String, JSONObject> cache = new ConcurrentHashMap<>();

    public static JSONObject getJson(final String accessToken) {
        return cache.get(accessToken);
    }

    public static void putJson(final String key, final JSONObject value) {
        cache.put(key, value);
    }
}
