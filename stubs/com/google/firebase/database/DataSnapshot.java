// Stand-in for Firebase Realtime Database's DataSnapshot (outside code that no registry serves): the data at one
// location of the local database stand-in (stubs.firebase.DatabaseStore), as it was when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.firebase.DatabaseStore;

public class DataSnapshot {

    private final String key;
    private final Object node;
    private final boolean ordered;

    /** ordered: the children are in the order of a query (in the node's map order), not in key order. */
    DataSnapshot(String key, Object node, boolean ordered) {
        this.key = key;
        this.node = node;
        this.ordered = ordered;
    }

    public DataSnapshot child(String path) {
        List<String> parts = DatabaseStore.split(path);
        return new DataSnapshot(parts.isEmpty() ? key : parts.get(parts.size() - 1), DatabaseStore.child(node, path), false);
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return DatabaseStore.toValue(node);
    }

    public String getKey() {
        return key;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object k : ((Map<?, ?>) node).keySet()) {
                keys.add((String) k);
            }
            if (!ordered) {
                keys.sort(DatabaseStore::compareKeys);
            }
            for (String k : keys) {
                children.add(new DataSnapshot(k, ((Map<?, ?>) node).get(k), false));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
