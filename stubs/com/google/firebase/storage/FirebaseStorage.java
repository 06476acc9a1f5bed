// Stand-in for Firebase Storage's FirebaseStorage (outside code that no registry serves): the files of a bucket
// ("gs://<bucket>") kept on this machine under <stubs dir>/storage/<bucket>/ (see stubs.firebase.LocalFiles);
// a file missing there is read from the seed folder's storage/<bucket>/ (see stubs.firebase.LocalFiles).
package com.google.firebase.storage;

import android.net.Uri;

public class FirebaseStorage {

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(Uri.parse(url).getHost());
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
