// Stand-in for Firebase Storage's UploadTask (outside code that no registry serves): an upload into the local
// Storage stand-in (StorageReference.putFile).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {
    }

    UploadTask(Task<TaskSnapshot> result) {
        super(result);
    }
}
