// Stand-in for Cloud Firestore's DocumentReference (outside code that no registry serves): reads, writes, merges,
// updates and deletes one document of the local Firestore stand-in (stubs.firebase.FirestoreStore).
// Written values are stored as Firestore stores them: whole numbers as Long, other numbers as Double, Date as
// Timestamp, lists and maps copied; FieldValue.serverTimestamp() becomes the time of the write and
// FieldValue.delete() removes its field.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.firebase.FirestoreStore;

public class DocumentReference {

    final FirestoreStore store;
    final String path;

    DocumentReference(FirestoreStore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(store, path + "/" + String.join("/", split(collectionPath)));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, store.read(path)));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Object data) {
        final Timestamp now = Timestamp.now();
        final Map<String, Object> fields = fields(data);
        // A FieldValue.delete() in the data just drops its field here, whereas Firestore rejects
        // it in a set without merge.
        store.write(path, old -> merge(new LinkedHashMap<>(), fields, now));
        return Tasks.forResult(null);
    }

    /** With SetOptions.merge(), merges the given fields (nested maps field by field) into the document. */
    public Task<Void> set(Object data, SetOptions options) {
        if (!options.merge) {
            return set(data);
        }
        final Timestamp now = Timestamp.now();
        final Map<String, Object> fields = fields(data);
        store.write(path, old -> merge(old == null ? new LinkedHashMap<>() : old, fields, now));
        return Tasks.forResult(null);
    }

    /** Sets the given fields (keys may be dotted paths, "a.b"); fails when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> data) {
        final Timestamp now = Timestamp.now();
        final boolean[] missing = new boolean[1];
        store.write(path, old -> {
            if (old == null) {
                missing[0] = true;
                return null;
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String[] parts = e.getKey().split("\\.");
                Map<String, Object> node = old;
                for (int i = 0; i < parts.length - 1; i++) {
                    Object next = node.get(parts[i]);
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        node.put(parts[i], next);
                    }
                    node = (Map<String, Object>) next;
                }
                put(node, parts[parts.length - 1], e.getValue(), now);
            }
            return old;
        });
        if (missing[0]) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path,
                    FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        store.write(path, old -> null);
        return Tasks.forResult(null);
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object data) {
        // Only maps are accepted; Firestore also maps plain Java objects to fields, and those
        // throw IllegalArgumentException here.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Firestore stand-in stores maps only, not " + data);
        }
        return (Map<String, Object>) data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> into, Map<String, Object> fields, Timestamp now) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object old = into.get(e.getKey());
            if (e.getValue() instanceof Map && old instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue(), now);
            } else {
                put(into, e.getKey(), e.getValue(), now);
            }
        }
        return into;
    }

    private static void put(Map<String, Object> node, String key, Object value, Timestamp now) {
        if (value instanceof FieldValue && ((FieldValue) value).delete) {
            node.remove(key);
        } else {
            node.put(key, stored(value, now));
        }
    }

    /** The stored form of a written value (see the top of this file). */
    @SuppressWarnings("unchecked")
    static Object stored(Object value, Timestamp now) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Timestamp) {
            return value;
        }
        // Every FieldValue other than a delete becomes the write time here, while in Firestore
        // only serverTimestamp() does so; a delete() inside a list also becomes the time instead
        // of failing as it does in Firestore.
        if (value instanceof FieldValue) {
            return now;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            return merge(new LinkedHashMap<>(), (Map<String, Object>) value, now);
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(stored(item, now));
            }
            return out;
        }
        // Types that Firestore also stores, such as GeoPoint, Blob and DocumentReference, reach
        // this line and throw.
        throw new IllegalArgumentException("Firestore stand-in cannot store " + value.getClass().getName());
    }
}
