// Stand-in internals (not a library class): where the Firebase stand-ins of this folder keep their data on this
// machine, JSON reading and writing for their stores, and delivery of their callbacks on the main thread.
//
// The stores live under the folder named by the system property "firebase.stubs.dir", or else under
// <files dir of the running app>/firebase-stubs. What the stores hold before anything is written (data that the
// app reads from the cloud) comes from the read-only seed folder named by "firebase.stubs.seed", by default
// target/content (the folder that the build fills from src/main/data/content): Storage files as
// storage/<bucket>/<path>, a Realtime Database as database/<database name>.json (as under the stubs folder).
package stubs.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalFiles {

    private LocalFiles() {
    }

    /** The running app; null outside an app. */
    public static Application application() {
        return ActivityThread.currentApplication();
    }

    /** The folder of one kind of store ("database", "firestore", "storage", ...), created if missing. */
    public static File dir(String kind) {
        String root = System.getProperty("firebase.stubs.dir");
        File base = root != null ? new File(root) : new File(application().getFilesDir(), "firebase-stubs");
        File dir = new File(base, kind);
        dir.mkdirs();
        return dir;
    }

    /** A file or folder of the read-only seed folder (see the top of this file); it may not exist. */
    public static File seed(String kind, String name) {
        return new File(new File(System.getProperty("firebase.stubs.seed", "target/content"), kind), name);
    }

    /** Reads a JSON file into maps, lists, Long, Double, Boolean and String; null if the file is missing. */
    public static Object readJson(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? null : fromJson(new JSONTokener(text).nextValue());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** Writes maps, lists, numbers, booleans and strings as JSON, through a temporary file. */
    public static void writeJson(File file, Object value) {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            Object json = toJson(value);
            out.write((json == null ? "" : json.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        if (!tmp.renameTo(file)) {
            throw new IllegalStateException("cannot write " + file);
        }
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : toJson(e.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(item == null ? JSONObject.NULL : toJson(item));
            }
            return array;
        }
        return value;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        if (json instanceof Number) {
            return ((Number) json).doubleValue();
        }
        return json;
    }

    /** Runs a callback on the main thread, later, as the real libraries deliver theirs. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
