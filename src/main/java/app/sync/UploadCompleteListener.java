package app.sync;

import app.progress.StreakTask;

import java.text.Format;

import we.OnCompleteListener;
import we.Task;

import yh.DatabaseReference;

/**
 * After an entry's write completes, reads "gd" back using the "gd" stamp captured when the write
 * was queued, and hands the result to TimestampReader.
 */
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
    public void a(Task<Void> task) {
        TimestampReader timestampReader = new TimestampReader(this);

        ref.l("ed").p(timestamp + 1).k(1).b(timestampReader);
    }
}
