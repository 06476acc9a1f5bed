package app.util;

import android.content.Context;

import app.database.PatchDatabase;

/**
 * Fetches a newer version of a course database from the content host (AppUtils.syncDatabaseVersions)
 * through the DownloadManager, and records the version once the file is in place.
 */
public class DatabaseUpdater {

    private final Context context;
    private final DownloadManager downloader;

    private DatabaseUpdater(Context context, boolean premium) {
        this.context = context.getApplicationContext();
        this.downloader = DownloadManager.getInstance(context, premium);
    }

    public static DatabaseUpdater getInstance(Context context, boolean premium) {
        return new DatabaseUpdater(context, premium);
    }

    /** The words (2) or phrases (3) database of the language, at the given version. */
    public void update(final int app, final int languageId, final int version) {
        downloader.downloadDatabase(app, new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloaded() {
                PatchDatabase.getInstance(context).setVersion(app, languageId, version);
            }
        });
    }

    /** The course's alphabet, at the given version. */
    public void updateAlphabet(final int languageId, final int version) {
        downloader.downloadLevel(1, languageId, 1, 1, new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloaded() {
                PatchDatabase.getInstance(context).setVersion(1, languageId, version);
            }
        });
    }
}
