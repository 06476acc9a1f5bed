package app.sync;

import android.content.Context;

import app.progress.SubscriptionManager;
import app.util.DownloadManager;

/**
 * Before the progress of an app (2 words, 3 phrases) of a course is merged in (SyncManager,
 * transfer mode), makes sure that the app's course database is on the device, fetching it when
 * it is missing. The listener hears onStartDownload, onProgress, then onDownloaded (open: the
 * database was fetched now, so what shows it must reload) or onCancel.
 */
public class CourseTask {

    public interface CourseListener {
        boolean onStartDownload(int course, int appId);

        boolean onDownloaded(int course, int appId, boolean open);

        boolean onCancel(int course, int appId);

        void onProgress(int progress);
    }

    private CourseListener listener;
    private boolean cancelled;

    public void setListener(CourseListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    public void start(Context context, final int course, final int appId, int mode) {
        final CourseListener to = listener;
        if (to == null) return;
        String name = (appId == 3 ? "Phrases_" : "Words_") + course + ".db";
        if (context.getDatabasePath(name).exists()) {
            to.onProgress(100);
            to.onDownloaded(course, appId, false);
            return;
        }
        to.onStartDownload(course, appId);
        boolean premium = SubscriptionManager.getInstance(context).isSubscribedTo(course);
        DownloadManager.getInstance(context, premium).downloadDatabase(appId, new DownloadManager.DownloadCallback() {
            private boolean downloaded;

            @Override
            public void onDownloaded() {
                downloaded = true;
            }

            @Override
            public void onFinished() {
                to.onProgress(100);
                if (downloaded && !cancelled) {
                    to.onDownloaded(course, appId, true);
                } else {
                    to.onCancel(course, appId);
                }
            }
        });
    }
}
