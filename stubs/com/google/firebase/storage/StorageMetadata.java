// Stand-in for Firebase Storage's StorageMetadata (outside code that no registry serves): what the local Storage
// stand-in knows of a stored file.
package com.google.firebase.storage;

public class StorageMetadata {

    private final long updated;

    StorageMetadata(long updated) {
        this.updated = updated;
    }

    public long getUpdatedTimeMillis() {
        return updated;
    }
}
