// Stand-in for Cloud Firestore's ListenerRegistration (outside code that no registry serves): stops a snapshot
// listener of the local Firestore stand-in.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
