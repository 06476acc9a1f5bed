// Stand-in internals (not a library class): the data tree of one Firebase Realtime Database on this machine, as
// the stand-in classes of com.google.firebase.database use it. It keeps what is written in
// <stubs dir>/database/<database name>.json (see LocalFiles); before that file exists, it holds the seed folder's
// database/<database name>.json. It tells the watchers of a path when the data at, above or below it changes.
//
// The tree holds what the Realtime Database holds: nested maps of non-empty children, and Long, Double, Boolean
// and String leaves. Lists are kept as maps keyed "0", "1", ...; nulls and empty maps are removed; whole
// numbers come back as Long; the server timestamp placeholder {".sv": "timestamp"} becomes the time of the write.
package stubs.firebase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DatabaseStore {

    /** Told when the data at, above or below its path changes. */
    public interface Watcher {
        List<String> path();

        /** The listener of the app that this watcher serves. */
        Object listener();

        void changed();

        void stop();
    }

    /** Changes the value at one path inside a write; returns the new value (null removes it). */
    public interface Change {
        Object apply(Object current);
    }

    private static final Map<String, DatabaseStore> STORES = new HashMap<>();

    private final File file;
    private Object root;
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    private DatabaseStore(File file, String name) {
        this.file = file;
        File saved = file.exists() ? file : LocalFiles.seed("database", name + ".json");
        root = normalize(LocalFiles.readJson(saved), System.currentTimeMillis());
    }

    /** The store of the database with this name (the host of its URL, or "default"). */
    public static synchronized DatabaseStore get(String name) {
        File file = new File(LocalFiles.dir("database"), name + ".json");
        DatabaseStore store = STORES.get(file.getPath());
        if (store == null) {
            store = new DatabaseStore(file, name);
            STORES.put(file.getPath(), store);
        }
        return store;
    }

    /** Splits a path on "/", dropping empty parts, as the Realtime Database does. */
    public static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /** A copy of the value at a path, or null. */
    public synchronized Object read(List<String> path) {
        return copy(at(root, path));
    }

    /** Writes each value at its path (null removes), in one step; then tells the watchers. */
    public void write(Map<List<String>, Object> values) {
        final Map<List<String>, Change> changes = new LinkedHashMap<>();
        for (final Map.Entry<List<String>, Object> e : values.entrySet()) {
            changes.put(e.getKey(), current -> e.getValue());
        }
        change(changes);
    }

    /** Applies each change at its path, in one step (no other write runs between reading and writing). */
    public void change(Map<List<String>, Change> changes) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Map.Entry<List<String>, Change> e : changes.entrySet()) {
                Object value = e.getValue().apply(copy(at(root, e.getKey())));
                root = put(root, e.getKey(), 0, normalize(value, now));
            }
            LocalFiles.writeJson(file, root);
        }
        for (Watcher watcher : watchers) {
            for (List<String> path : changes.keySet()) {
                if (overlaps(path, watcher.path())) {
                    watcher.changed();
                    break;
                }
            }
        }
    }

    public void watch(Watcher watcher) {
        watchers.add(watcher);
    }

    /** Stops the watchers of this listener at this path. */
    public void unwatch(Object listener, List<String> path) {
        for (Watcher watcher : watchers) {
            if (watcher.listener() == listener && watcher.path().equals(path)) {
                watchers.remove(watcher);
                watcher.stop();
            }
        }
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** The node at a path ("a/b") below a node, or null. */
    public static Object child(Object node, String path) {
        return at(node, split(path));
    }

    @SuppressWarnings("unchecked")
    private static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        Object child = put(map.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            map.remove(path.get(index));
        } else {
            map.put(path.get(index), child);
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                copy.put(e.getKey(), copy(e.getValue()));
            }
            return copy;
        }
        return node;
    }

    /** The stored form of a written value (see the top of this file). */
    public static Object normalize(Object value, long now) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) value;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) {
                return now;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) {
                    out.put(String.valueOf(e.getKey()), child);
                }
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof List) {
            Map<String, Object> out = new LinkedHashMap<>();
            List<?> in = (List<?>) value;
            for (int i = 0; i < in.size(); i++) {
                Object child = normalize(in.get(i), now);
                if (child != null) {
                    out.put(String.valueOf(i), child);
                }
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        throw new IllegalArgumentException("Realtime Database stand-in cannot store " + value.getClass().getName());
    }

    /** The value that getValue() gives for a stored node: HashMap, ArrayList (for "0", "1", ... keys), leaves. */
    @SuppressWarnings("unchecked")
    public static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            int index = arrayIndex(key);
            if (index < 0) {
                max = -1;
                break;
            }
            max = Math.max(max, index);
        }
        if (max >= 0 && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toValue(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), toValue(e.getValue()));
        }
        return out;
    }

    private static int arrayIndex(String key) {
        if (key.isEmpty() || key.length() > 9 || (key.length() > 1 && key.charAt(0) == '0')) {
            return -1;
        }
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(key);
    }

    /** The Realtime Database order of keys: 32-bit integer keys first, by value, then the others as text. */
    public static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        try {
            return key.equals(String.valueOf(Integer.parseInt(key))) ? Integer.parseInt(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The Realtime Database order of values: null, false, true, numbers, strings, then objects. */
    public static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }
}
