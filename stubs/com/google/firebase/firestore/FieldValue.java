// Stand-in for Cloud Firestore's FieldValue (outside code that no registry serves): the placeholders that the local
// Firestore stand-in replaces on writing (the time of the write) or removes (delete).
package com.google.firebase.firestore;

public class FieldValue {

    final boolean delete;

    private FieldValue(boolean delete) {
        this.delete = delete;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(false);
    }

    public static FieldValue delete() {
        return new FieldValue(true);
    }
}
