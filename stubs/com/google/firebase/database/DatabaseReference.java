// Stand-in for Firebase Realtime Database's DatabaseReference (outside code that no registry serves): a location
// of the local database stand-in (stubs.firebase.DatabaseStore) that writes, removes and runs transactions there.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.firebase.DatabaseStore;
import stubs.firebase.LocalFiles;

public class DatabaseReference extends Query {

    DatabaseReference(DatabaseStore store, List<String> path) {
        super(store, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> child = new ArrayList<>(path);
        child.addAll(DatabaseStore.split(pathString));
        return new DatabaseReference(store, child);
    }

    /** Writes each value at its path relative to this location ("/a/b/" or "a/b"), all in one step. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> at = new ArrayList<>(path);
            at.addAll(DatabaseStore.split(e.getKey()));
            values.put(at, e.getValue());
        }
        store.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        store.write(Collections.singletonMap(path, null));
        return Tasks.forResult(null);
    }

    /**
     * Runs the handler on the current value and writes what it leaves, with no other write in between; then
     * tells the handler on the main thread.
     */
    public void runTransaction(final Transaction.Handler handler) {
        final boolean[] committed = new boolean[1];
        final DatabaseError[] error = new DatabaseError[1];
        store.change(Collections.singletonMap(path, current -> {
            MutableData data = new MutableData(current);
            try {
                Transaction.Result result = handler.doTransaction(data);
                committed[0] = result.data != null;
                return committed[0] ? result.data.root() : current;
            } catch (RuntimeException e) {
                error[0] = new DatabaseError(-11, "User code called from the Firebase Database runloop threw an exception:\n" + e);
                return current;
            }
        }));
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), store.read(path), false);
        LocalFiles.post(() -> handler.onComplete(error[0], committed[0], snapshot));
    }
}
