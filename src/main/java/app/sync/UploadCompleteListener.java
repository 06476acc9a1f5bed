/*
 * Connects an upload's completion, successful or not, to the read-back. It queries "an/gd" for the
 * newest entry stamped after the "gd" stamp captured when the upload was queued, and hands the
 * result to TimestampReader, which reads this listener's fields.
 */
package app.sync;

import app.progress.StreakTask;

import java.text.Format;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.database.DatabaseReference;

class UploadCompleteListener implements OnCompleteListener<Void> {

    final DailyStateUploader uploader;
    final long[] entry;
    final Format format;
    final StreakTask streakTask;
    final DatabaseReference ref;
    final long timestamp;

    UploadCompleteListener(DailyStateUploader uploader, long[] entry, Format format, StreakTask streakTask, DatabaseReference ref, long timestamp) {
        this.uploader = uploader;
        this.entry = entry;
        this.format = format;
        this.streakTask = streakTask;
        this.ref = ref;
        this.timestamp = timestamp;
    }

    @Override
    public void onComplete(Task<Void> task) {
        TimestampReader timestampReader = new TimestampReader(this);

        // On "ed" order, limitToLast(1) returns at most the single entry with the largest stamp.
        ref.orderByChild("ed").startAt(timestamp + 1).limitToLast(1).addListenerForSingleValueEvent(timestampReader);
    }
}
