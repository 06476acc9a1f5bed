// Stand-in for Cloud Firestore's EventListener (outside code that no registry serves).
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
