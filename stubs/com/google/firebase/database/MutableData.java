// Stand-in for Firebase Realtime Database's MutableData (outside code that no registry serves): the value that a
// transaction of the local database stand-in reads and changes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.firebase.DatabaseStore;

public class MutableData {

    private final Object[] holder;
    private final List<String> path;

    MutableData(Object value) {
        this(new Object[] {value}, Collections.<String>emptyList());
    }

    private MutableData(Object[] holder, List<String> path) {
        this.holder = holder;
        this.path = path;
    }

    /** The whole value of the transaction, as it stands now. */
    Object root() {
        return holder[0];
    }

    public MutableData child(String pathString) {
        List<String> child = new ArrayList<>(path);
        child.addAll(DatabaseStore.split(pathString));
        return new MutableData(holder, child);
    }

    public Object getValue() {
        return DatabaseStore.toValue(DatabaseStore.child(holder[0], String.join("/", path)));
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        Object stored = DatabaseStore.normalize(value, System.currentTimeMillis());
        if (path.isEmpty()) {
            holder[0] = stored;
            return;
        }
        if (!(holder[0] instanceof Map)) {
            holder[0] = new LinkedHashMap<String, Object>();
        }
        Map<String, Object> node = (Map<String, Object>) holder[0];
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        if (stored == null) {
            node.remove(path.get(path.size() - 1));
        } else {
            node.put(path.get(path.size() - 1), stored);
        }
    }

    @Override
    public String toString() {
        return "MutableData { key = " + (path.isEmpty() ? null : path.get(path.size() - 1)) + ", value = " + getValue() + " }";
    }
}
