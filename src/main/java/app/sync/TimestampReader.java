/*
 * Ends the upload chain started by DailyStateUploader. After UploadCompleteListener queries the
 * newest "gd" entry, this listener rebuilds the uploaded entry's key from its course and day. Only
 * when that key is among the returned entries does it mark the row synced and store the row's
 * stamp as "gd".
 */
package app.sync;

import app.util.AppPreferences;
import app.util.AppUtils;

import java.util.Date;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Reads the "ed" server timestamp of an uploaded study-day entry and marks the entry as synced.
 */
class TimestampReader implements ValueEventListener {
    final UploadCompleteListener listener;

    TimestampReader(UploadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (!AppUtils.canShowOffer(listener.uploader.context)) {
            return;
        }

        if (snapshot.getValue() == null) return;
        Date date = new Date(AppUtils.getDateOffsetMillis((int) listener.entry[1]));
        String dateFormatted = listener.format.format(date);
        DataSnapshot latest = snapshot.child(listener.entry[0] + "_" + dateFormatted);
        // If the returned entry has another key, the row stays unsynced and is tried again on a
        // later upload.
        if (latest.getValue() == null) return;
        long timestamp = Long.parseLong(String.valueOf(latest.child("ed").getValue()));

        listener.streakTask.markSynced(listener.uploader.context, (int) listener.entry[0], (int) listener.entry[1]);
        AppPreferences.setCnlTimestamp(listener.uploader.context, "gd", timestamp);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
