// Stand-in for Cloud Firestore's CollectionReference (outside code that no registry serves): a collection of the
// local Firestore stand-in.
package com.google.firebase.firestore;

import java.security.SecureRandom;

import stubs.firebase.FirestoreStore;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirestoreStore store, String path) {
        super(store, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(store, collection + "/" + String.join("/", DocumentReference.split(documentPath)));
    }

    /** A new document with a random id of 20 letters and digits, as Firestore makes them. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return document(id.toString());
    }
}
