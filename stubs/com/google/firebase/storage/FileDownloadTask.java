// Stand-in for Firebase Storage's FileDownloadTask (outside code that no registry serves): a download of the local
// Storage stand-in into a file (StorageReference.getFile).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot {
    }

    FileDownloadTask(Task<TaskSnapshot> result) {
        super(result);
    }
}
