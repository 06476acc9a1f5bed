// Stand-in for Firebase Realtime Database's FirebaseDatabase (outside code that no registry serves): a small
// working database on this machine (stubs.firebase.DatabaseStore), one per database URL, kept in
// <stubs dir>/database/<host of the URL, or "default">.json (see stubs.firebase.LocalFiles).
package com.google.firebase.database;

import android.net.Uri;

import stubs.firebase.DatabaseStore;

public class FirebaseDatabase {

    private final DatabaseStore store;

    private FirebaseDatabase(DatabaseStore store) {
        this.store = store;
    }

    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase(DatabaseStore.get("default"));
    }

    public static FirebaseDatabase getInstance(String url) {
        String host = Uri.parse(url).getHost();
        return new FirebaseDatabase(DatabaseStore.get(host == null || host.isEmpty() ? "default" : host));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(store, DatabaseStore.split(path));
    }
}
