// Stand-in for Cloud Firestore's Query (outside code that no registry serves): finds the documents of a collection
// of the local Firestore stand-in (stubs.firebase.FirestoreStore) whose fields pass the filters, once or on every
// change (delivered on the main thread). Results come in document id order, or by the field of a range filter.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import stubs.firebase.FirestoreStore;
import stubs.firebase.LocalFiles;

/**
 * Unlike Cloud Firestore, which answers a query asynchronously from a server or cache, this stub
 * checks every document of the collection in this process: get() returns a Task that is already
 * complete, and a listener's error argument is always null.
 */
public class Query {

    final FirestoreStore store;
    final String collection;
    private final List<Object[]> filters;

    Query(FirestoreStore store, String collection) {
        this(store, collection, new ArrayList<>());
    }

    private Query(FirestoreStore store, String collection, List<Object[]> filters) {
        this.store = store;
        this.collection = collection;
        this.filters = filters;
    }

    private Query where(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, op, DocumentReference.stored(value, null)});
        return new Query(store, collection, more);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    /** Delivers the result now and again after each change of the collection that changes it, until removed. */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final boolean[] removed = new boolean[1];
        final Object[] delivered = new Object[1];
        final FirestoreStore.Watcher watcher = new FirestoreStore.Watcher() {
            @Override
            public String collection() {
                return collection;
            }

            @Override
            public void changed() {
                final QuerySnapshot snapshot = run();
                LocalFiles.post(() -> {
                    List<Map<String, Object>> data = new ArrayList<>();
                    for (DocumentSnapshot document : snapshot.getDocuments()) {
                        data.add(document.getData());
                    }
                    if (!removed[0] && !data.equals(delivered[0])) {
                        delivered[0] = data;
                        listener.onEvent(snapshot, null);
                    }
                });
            }
        };
        store.watch(watcher);
        watcher.changed();
        return () -> {
            removed[0] = true;
            store.unwatch(watcher);
        };
    }

    QuerySnapshot run() {
        List<DocumentSnapshot> found = new ArrayList<>();
        String rangeField = null;
        for (String path : store.list(collection)) {
            DocumentSnapshot document = new DocumentSnapshot(new DocumentReference(store, path), store.read(path));
            boolean passes = true;
            for (Object[] filter : filters) {
                Object value = document.get((String) filter[0]);
                if ("==".equals(filter[1])) {
                    passes &= sameType(value, filter[2]) && compare(value, filter[2]) == 0;
                } else {
                    rangeField = (String) filter[0];
                    passes &= sameType(value, filter[2]) && compare(value, filter[2]) > 0;
                }
            }
            if (passes) {
                found.add(document);
            }
        }
        if (rangeField != null) {
            final String field = rangeField;
            // Only the range field is compared, so documents with equal values keep the order
            // store.list gave them. Cloud Firestore breaks such ties by document id.
            found.sort((a, b) -> compare(a.get(field), b.get(field)));
        }
        return new QuerySnapshot(found);
    }

    private static boolean sameType(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return true;
        }
        return a != null && b != null && a.getClass() == b.getClass();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return Objects.equals(a, b) ? 0 : 1;
    }
}
