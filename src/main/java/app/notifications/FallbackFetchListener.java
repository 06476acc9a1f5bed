/*
 * Handles a failed metadata lookup for the current index's notification file by looking up a fixed
 * fallback file instead. If that lookup succeeds, FallbackSuccessListener passes the fallback file
 * to the scheduler and context stored here.
 */
package app.notifications;

import android.content.Context;

import com.google.firebase.storage.StorageReference;

import com.google.android.gms.tasks.OnFailureListener;

public class FallbackFetchListener implements OnFailureListener {
    public final NotificationScheduler scheduler;
    public final Context context;
    public final StorageReference storageRef;

    public FallbackFetchListener(NotificationScheduler scheduler, final StorageReference storageRef, Context context) {
        this.scheduler = scheduler;
        this.storageRef = storageRef;
        this.context = context;
    }

    @Override
    public void onFailure(Exception exception) {
        new StringBuilder().append(exception.getMessage()).append("");
        // fall back to the notification file with index 16
        final StorageReference defaultRef = storageRef.child("pushnotifications/android/16.json");
        // storageRef must be the bucket root, because the child path is given in full from the
        // root. No failure listener is added here, so if the fallback lookup also fails, nothing
        // more is scheduled from this path.
        defaultRef.getMetadata().addOnSuccessListener(new FallbackSuccessListener(this, defaultRef));
    }
}
