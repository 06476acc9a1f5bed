/*
 * Turns JSON text into plain Java collections. decodeIdToken splits a JWT on '.',
 * base64url-decodes its second part as UTF-8 and hands it to parseJsonMap. parseJsonMap builds a
 * JSONObject and converts it with jsonObjectToMap, which recurses with toList so nested objects
 * become maps and arrays become lists at any depth. Other values are kept as org.json returns
 * them.
 */
package auth.user;

import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.common.util.Base64Utils;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Splitter;
import api.ParsingException;

import androidx.collection.ArrayMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parser utility class to decode strings of JSON into Java collections.
 */
public final class JsonParser {

    public static final Logger logger = new Logger("JSONParser");

    /**
     * Decodes the payload part of a JWT into a map.
     */
    public static Map<String, Object> decodeIdToken(String idToken) {
        // A null or empty token throws IllegalArgumentException before any splitting.
        Preconditions.checkNotEmpty(idToken);
        List<String> parts = Splitter.on('.').splitToList(idToken);
        // Example: "a.b.c" splits into three parts and "b" is decoded; "abc" yields one part and
        // an empty map is returned.
        if (parts.size() < 2) {
            logger.e("Invalid idToken");
            return new HashMap<>();
        }
        String json = parts.get(1);
        try {
            // Only UnsupportedEncodingException is caught; a payload that is not valid JSON makes
            // parseJsonMap throw ParsingException out of this method.
            Map<String, Object> map = parseJsonMap(
                    new String(Base64Utils.decodeUrlSafeNoPadding(json), "UTF-8"));
            return map != null ? map : new HashMap<String, Object>();
        } catch (UnsupportedEncodingException e) {
            logger.e("Unable to decode token", e);
        }
        return new HashMap<>();
    }

    /**
     * Parses out the content of a JSON object and returns the parsed version as a
     * {@link Map}.
     */
    public static Map<String, Object> parseJsonMap(String content) {
        // Empty or null input gives null rather than an empty map, which decodeIdToken replaces
        // with an empty map.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            return json == JSONObject.NULL ? null : jsonObjectToMap(json);
        } catch (Exception e) {
            // Every failure, malformed JSON included, is rethrown unchecked as ParsingException.
            throw new ParsingException(e);
        }
    }

    @VisibleForTesting
    public static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        // Recursion on nested objects builds a new map per level, so the result contains no
        // org.json objects.
        Map<String, Object> map = new ArrayMap<>();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    @VisibleForTesting
    public static List<Object> toList(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<>();
        // Keeps element order and positions, recursing into nested arrays and objects the same way
        // as jsonObjectToMap.
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
