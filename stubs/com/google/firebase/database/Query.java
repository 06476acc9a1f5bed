// Stand-in for Firebase Realtime Database's Query (outside code that no registry serves): orders, filters and
// limits the children of one location of the local database stand-in (stubs.firebase.DatabaseStore), and reads
// them once or on every change, delivering on the main thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import stubs.firebase.DatabaseStore;
import stubs.firebase.LocalFiles;

public class Query {

    final DatabaseStore store;
    final List<String> path;
    private final String orderChild;
    private final boolean orderKey;
    private final Object start;
    private final Object equal;
    private final int first;
    private final int last;

    Query(DatabaseStore store, List<String> path) {
        this(store, path, null, false, null, null, 0, 0);
    }

    private Query(DatabaseStore store, List<String> path, String orderChild, boolean orderKey, Object start, Object equal,
                  int first, int last) {
        this.store = store;
        this.path = path;
        this.orderChild = orderChild;
        this.orderKey = orderKey;
        this.start = start;
        this.equal = equal;
        this.first = first;
        this.last = last;
    }

    /**
     * A later orderByChild or orderByKey replaces the earlier ordering here, whereas Firebase
     * throws on a second orderBy call.
     */
    public Query orderByChild(String child) {
        return new Query(store, path, child, false, start, equal, first, last);
    }

    public Query orderByKey() {
        return new Query(store, path, null, true, start, equal, first, last);
    }

    public Query startAt(double value) {
        return new Query(store, path, orderChild, orderKey, value, equal, first, last);
    }

    public Query equalTo(double value) {
        return new Query(store, path, orderChild, orderKey, start, value, first, last);
    }

    /**
     * Unlike Firebase, which throws when a second limit or a limit below 1 is set, any limit call
     * here replaces the earlier limit of either kind, and a limit of 0 or less means no limit.
     */
    public Query limitToFirst(int limit) {
        return new Query(store, path, orderChild, orderKey, start, equal, limit, 0);
    }

    public Query limitToLast(int limit) {
        return new Query(store, path, orderChild, orderKey, start, equal, 0, limit);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = read();
        LocalFiles.post(() -> listener.onDataChange(snapshot));
    }

    /** Delivers the data now and again after each write that changes it, until removeEventListener. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        // No path in this stub ever calls onCancelled, which Firebase calls when a read is denied.
        Listening watcher = new Listening(listener);
        store.watch(watcher);
        watcher.changed();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        store.unwatch(listener, path);
    }

    /** One addValueEventListener: delivers the data when it differs from what was delivered last. */
    private final class Listening implements DatabaseStore.Watcher {
        private final ValueEventListener listener;
        private Object delivered = new Object();
        private volatile boolean removed;

        Listening(ValueEventListener listener) {
            this.listener = listener;
        }

        @Override
        public List<String> path() {
            return path;
        }

        @Override
        public Object listener() {
            return listener;
        }

        @Override
        public void stop() {
            removed = true;
        }

        @Override
        public void changed() {
            final DataSnapshot snapshot = read();
            LocalFiles.post(() -> {
                if (!removed && !Objects.equals(delivered, snapshot.getValue())) {
                    delivered = snapshot.getValue();
                    listener.onDataChange(snapshot);
                }
            });
        }
    }

    /** The data of this query now. */
    DataSnapshot read() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object node = store.read(path);
        // With neither ordering set, startAt, equalTo and the limits are all ignored here and the
        // whole location comes back, whereas Firebase applies them in its default order.
        if ((orderChild == null && !orderKey) || !(node instanceof Map)) {
            return new DataSnapshot(key, node, false);
        }
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        children.sort((a, b) -> {
            int c = orderKey ? 0 : DatabaseStore.compareValues(orderValue(a), orderValue(b));
            return c != 0 ? c : DatabaseStore.compareKeys(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            Object value = orderValue(child);
            if ((start == null || DatabaseStore.compareValues(value, start) >= 0)
                    && (equal == null || DatabaseStore.compareValues(value, equal) == 0)) {
                kept.add(child);
            }
        }
        if (first > 0 && kept.size() > first) {
            kept = kept.subList(0, first);
        }
        if (last > 0 && kept.size() > last) {
            kept = kept.subList(kept.size() - last, kept.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : kept) {
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result, true);
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return orderKey ? child.getKey() : DatabaseStore.child(child.getValue(), orderChild);
    }
}
