// Stand-in for Firebase Storage's StorageReference (outside code that no registry serves): one file of a bucket of
// the local Storage stand-in (see FirebaseStorage), up- and downloaded by copying it, with its file URI as the
// download URL.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.firebase.LocalFiles;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder child = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                child.append(child.length() > 0 ? "/" : "").append(part);
            }
        }
        return new StorageReference(bucket, child.toString());
    }

    /** Where an upload goes. */
    private File target() {
        return new File(new File(LocalFiles.dir("storage"), bucket), path);
    }

    /** The stored file, or the seed file when nothing was stored; null when neither exists. */
    private File source() {
        File file = target();
        if (file.isFile()) {
            return file;
        }
        File seed = LocalFiles.seed("storage", bucket + "/" + path);
        return seed.isFile() ? seed : null;
    }

    /**
     * Failures carry a FileNotFoundException, whereas Firebase Storage reports a StorageException
     * with its object-not-found code.
     */
    private Exception notFound() {
        return new FileNotFoundException("Object does not exist at location: gs://" + bucket + "/" + path);
    }

    public Task<Uri> getDownloadUrl() {
        File file = source();
        return file == null ? Tasks.forException(notFound()) : Tasks.forResult(Uri.fromFile(file));
    }

    public Task<StorageMetadata> getMetadata() {
        File file = source();
        return file == null ? Tasks.forException(notFound()) : Tasks.forResult(new StorageMetadata(file.lastModified()));
    }

    public FileDownloadTask getFile(File destination) {
        File file = source();
        if (file == null) {
            return new FileDownloadTask(Tasks.forException(notFound()));
        }
        try {
            // The copy runs on the calling thread before the task is returned, unlike Firebase
            // Storage, which transfers in the background. putFile works the same way.
            Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(e));
        }
    }

    public UploadTask putFile(Uri uri) {
        File file = target();
        file.getParentFile().mkdirs();
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : LocalFiles.application().getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException | RuntimeException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Void> delete() {
        File file = target();
        // Only the stored copy is deleted. A seed file at the same path remains, and source()
        // still finds it afterwards.
        return file.isFile() && file.delete() ? Tasks.forResult(null) : Tasks.forException(notFound());
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
