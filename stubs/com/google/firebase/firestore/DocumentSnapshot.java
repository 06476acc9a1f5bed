// Stand-in for Cloud Firestore's DocumentSnapshot (outside code that no registry serves): one document of the
// local Firestore stand-in as it was when read.
package com.google.firebase.firestore;

import java.util.Map;

import stubs.firebase.FirestoreStore;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> fields;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        this.reference = reference;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return fields == null ? null : (Map<String, Object>) FirestoreStore.copy(fields);
    }

    /** The value of a field, or of a nested field by a dotted path ("profile.username"); null if absent. */
    public Object get(String field) {
        Object node = fields;
        for (String part : field.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return FirestoreStore.copy(node);
    }

    public boolean contains(String field) {
        return get(field) != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + fields + "}";
    }
}
