// Stand-in for Cloud Firestore's FirebaseFirestore (outside code that no registry serves): a small working
// document store on this machine (stubs.firebase.FirestoreStore, kept in <stubs dir>/firestore/documents.json,
// see stubs.firebase.LocalFiles).
package com.google.firebase.firestore;

import stubs.firebase.FirestoreStore;

public class FirebaseFirestore {

    private final FirestoreStore store;

    private FirebaseFirestore(FirestoreStore store) {
        this.store = store;
    }

    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore(FirestoreStore.get());
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(store, String.join("/", DocumentReference.split(collectionPath)));
    }
}
