/*
 * Runs on its own thread to push the course's unsynced study-day durations to the user's "an/gd"
 * node. Each row becomes one multi-path update. Each update gets an UploadCompleteListener that
 * reads back the server stamp and marks the row synced. The Context is cast to BaseSignInActivity
 * to find the user, so it must be one.
 */
package app.sync;

import android.content.Context;

import app.dashboard3.BaseSignInActivity;
import app.progress.StreakTask;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.auth.FirebaseUser;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

class DailyStateUploader extends Thread {
    final private ProgressSync progressSync;
    final Context context;
    final private int languageId;

    public DailyStateUploader(ProgressSync progressSync, Context context, int languageId) {
        this.progressSync = progressSync;
        this.context = context;
        this.languageId = languageId;
    }

    @Override
    public void run() {
        // upload every study-day duration of the course that is not synced yet

        StreakTask streakTask = new StreakTask(context);
        // Each entry is read as {course id, day number, duration in milliseconds}. An empty list
        // ends the thread before any user lookup or network work.
        ArrayList<long[]> durations = streakTask.getUnsyncedDurations(languageId);

        if (durations.isEmpty())
            return;

        // Without a signed-in user, or when canShowOffer is false, nothing is sent and the rows
        // stay unsynced for a later run.
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null || !AppUtils.canShowOffer(context)) {
            return;
        }
        final DatabaseReference gdRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("an").child("gd");

        // objects reused for every entry
        long[] state = new long[3];

        Format dFormat = new SimpleDateFormat("yy:M:d", Locale.US);

        for (long[] arr : durations) {
            //form id
            Date date = new Date(AppUtils.getDateOffsetMillis((int) arr[1]));

            String dateFormatted = dFormat.format(date);
            // Course 5 on a day formatted as yy:M:d gives the key 5_yy:M:d. downloadStudyDays
            // splits it on "_" and parses the same pattern back.
            String id = arr[0] + "_" + dateFormatted;

            //prepare
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/" + id + "/co/", arr[0]);
            // Integer division drops the remainder, so 90,500 ms is sent as 90.
            childUpdates.put("/" + id + "/du/", arr[2] / 1000);//send seconds
            childUpdates.put("/" + id + "/ed/", ServerValue.TIMESTAMP);

            state[0] = arr[0];
            state[1] = arr[1];
            state[2] = arr[2];

            //upload
            gdRef.updateChildren(childUpdates).addOnCompleteListener(new UploadCompleteListener(this, state, dFormat, streakTask, gdRef, AppPreferences.getCnlTimestamp(context, "gd")));
        }
    }
}
