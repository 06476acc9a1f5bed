/*
 * Finishes the fallback path. When the fallback file's metadata arrives, it passes that file and
 * its metadata to NotificationScheduler.handleRemoteConfig, using the scheduler and context held
 * by the outer FallbackFetchListener.
 */
package app.notifications;

import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import com.google.android.gms.tasks.OnSuccessListener;

public class FallbackSuccessListener implements OnSuccessListener<StorageMetadata> {
    public final StorageReference fallbackRef;
    public final FallbackFetchListener outer;

    public FallbackSuccessListener(FallbackFetchListener outer, final StorageReference fallbackRef) {
        this.outer = outer;
        this.fallbackRef = fallbackRef;
    }

    @Override
    public void onSuccess(StorageMetadata taskSnapshot) {
        // cacheRemoteFile compares the fallback file's update time with the stored time, but it
        // still saves the download under the current index's file name.
        NotificationScheduler.handleRemoteConfig(outer.scheduler, outer.context, fallbackRef, taskSnapshot);
    }
}
