// Stand-in internals (not a library class): the documents of the local Firestore stand-in
// (com.google.firebase.firestore), by path ("app/c_v1/u/<id>"), kept in <stubs dir>/firestore/documents.json
// (see LocalFiles), with timestamps written as {"__timestamp__": [seconds, nanoseconds]}. It tells the watchers of
// a collection when one of its documents changes.
package stubs.firebase;

import com.google.firebase.Timestamp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirestoreStore {

    /** Told when a document of its collection changes. */
    public interface Watcher {
        String collection();

        void changed();
    }

    /** Changes one document: gets a copy of its fields (null if missing), returns the new fields (null deletes). */
    public interface Change {
        Map<String, Object> apply(Map<String, Object> fields);
    }

    private static final Map<String, FirestoreStore> STORES = new HashMap<>();

    private final File file;
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private FirestoreStore(File file) {
        this.file = file;
        Object saved = LocalFiles.readJson(file);
        if (saved instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) saved).entrySet()) {
                documents.put(e.getKey(), (Map<String, Object>) decode(e.getValue()));
            }
        }
    }

    public static synchronized FirestoreStore get() {
        File file = new File(LocalFiles.dir("firestore"), "documents.json");
        FirestoreStore store = STORES.get(file.getPath());
        if (store == null) {
            store = new FirestoreStore(file);
            STORES.put(file.getPath(), store);
        }
        return store;
    }

    /** A copy of the fields of a document, or null when it does not exist. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> read(String path) {
        Map<String, Object> fields = documents.get(path);
        return fields == null ? null : (Map<String, Object>) copy(fields);
    }

    /** The paths of the documents directly in a collection, in path order. */
    public synchronized List<String> list(String collection) {
        List<String> paths = new ArrayList<>();
        String prefix = collection + "/";
        for (String path : documents.tailMap(prefix).keySet()) {
            if (!path.startsWith(prefix)) {
                break;
            }
            if (path.indexOf('/', prefix.length()) < 0) {
                paths.add(path);
            }
        }
        return paths;
    }

    /** Applies a change to one document and saves; an exception from the change leaves everything as it was. */
    public void write(String path, Change change) {
        synchronized (this) {
            Map<String, Object> fields = change.apply(read(path));
            if (fields == null) {
                documents.remove(path);
            } else {
                documents.put(path, fields);
            }
            Map<String, Object> all = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
                all.put(e.getKey(), encode(e.getValue()));
            }
            LocalFiles.writeJson(file, all);
        }
        String collection = path.substring(0, path.lastIndexOf('/'));
        for (Watcher watcher : watchers) {
            if (watcher.collection().equals(collection)) {
                watcher.changed();
            }
        }
    }

    public void watch(Watcher watcher) {
        watchers.add(watcher);
    }

    public void unwatch(Watcher watcher) {
        watchers.remove(watcher);
    }

    /** A deep copy of a stored value (maps and lists copied; leaves are immutable). */
    @SuppressWarnings("unchecked")
    public static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(copy(item));
            }
            return out;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object encode(Object value) {
        if (value instanceof Timestamp) {
            List<Object> parts = new ArrayList<>();
            parts.add(((Timestamp) value).getSeconds());
            parts.add((long) ((Timestamp) value).getNanoseconds());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("__timestamp__", parts);
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), encode(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(encode(item));
            }
            return out;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object decode(Object value) {
        if (value instanceof Map) {
            Map<String, Object> in = (Map<String, Object>) value;
            if (in.size() == 1 && in.get("__timestamp__") instanceof List) {
                List<Object> parts = (List<Object>) in.get("__timestamp__");
                return new Timestamp(((Number) parts.get(0)).longValue(), ((Number) parts.get(1)).intValue());
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : in.entrySet()) {
                out.put(e.getKey(), decode(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(decode(item));
            }
            return out;
        }
        return value;
    }
}
