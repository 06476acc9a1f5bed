/*
 * Runs one one-shot server read per start call and writes the result into the local user database.
 * start checks for a signed-in user and a known course key, then asks for answers timed after the
 * stored course time. When the read returns it marks each answer's phrase known and reports
 * progress per answer. It then hands the newest time to FlowerManager and reports completion. The
 * listener fields and the cancelled flag are shared between start, the async callback and cancel,
 * so setListener must come before start to hear the start and cancel events.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import app.dashboard3.BaseSignInActivity;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.progress.FlowerManager;
import app.util.AppUtils;
import course.CourseIdMapper;

/**
 * The transfer of one course's phrases from the old app (SyncManager mode 4): reads the answers
 * the old app kept for the course on its server (https://app-data.example,
 * v_1/<user>/activity/v_1/<course key>/answers, each {id, time}) newer than the last transfer of
 * that course, and makes each answered phrase a known phrase of the course in this app (know flag,
 * learned day, both marked for the upload that follows). The time of the newest answer is kept in
 * OldPhrases, so the next transfer takes only what came after.
 */
public class CourseTask {

    public CourseListener listener;
    public Query query;
    public ValueEventListener queryListener;
    public boolean cancelled;

    public interface CourseListener {
        boolean onStartDownload(int course, int appId);

        boolean onDownloaded(int course, int appId, boolean open);

        boolean onCancel(int course, int appId);

        void onProgress(int progress);
    }

    public void setListener(CourseListener listener) {
        this.listener = listener;
    }

    public void start(final Context context, final int courseId, final int appId, int mode) {
        // A user is found only when the context is a BaseSignInActivity. Any other context ends in
        // onCancel with no query made.
        FirebaseUser user = context instanceof BaseSignInActivity ? ((BaseSignInActivity) context).getCurrentUser() : null;
        String courseKey = new CourseIdMapper().getName(courseId);
        if (user == null || courseKey == null) {
            if (listener != null) {
                listener.onCancel(courseId, appId);
            }
            return;
        }
        if (listener != null) {
            listener.onStartDownload(courseId, appId);
        }

        final FlowerManager flowerManager = new FlowerManager();
        final long lastTime = flowerManager.getCourseTime(context, courseId);
        // startAt(lastTime + 1) on the time field keeps only answers strictly newer than the
        // stored time. For example, a stored 5000 returns answers from 5001 onward, so an answer
        // already transferred is not read again.
        query = FirebaseDatabase.getInstance("https://app-data.example")
                .getReference("v_1")
                .child(AppUtils.getUserDocId(user))
                .child("activity")
                .child("v_1")
                .child(courseKey)
                .child("answers")
                .orderByChild("time")
                .startAt(lastTime + 1);
        queryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A cancel that arrives after the data was delivered but before it is handled is
                // still honoured here, so no rows are written.
                if (cancelled) {
                    return;
                }
                ArrayList<long[]> answers = new ArrayList<>();
                // Children missing either id or time are skipped. The values come back as Objects
                // of unknown numeric type, so they go through String before parsing to long.
                for (DataSnapshot answer : snapshot.getChildren()) {
                    Object id = answer.child("id").getValue();
                    Object time = answer.child("time").getValue();
                    if (id != null && time != null) {
                        answers.add(new long[]{Long.parseLong(String.valueOf(id)), Long.parseLong(String.valueOf(time))});
                    }
                }
                BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
                // Starts at lastTime so an empty result hands back the same time, and an
                // out-of-order list still yields its maximum.
                long newest = lastTime;
                for (int i = 0; i < answers.size(); i++) {
                    markKnown(db, courseId, appId, (int) answers.get(i)[0], answers.get(i)[1]);
                    newest = Math.max(newest, answers.get(i)[1]);
                    if (listener != null) {
                        // Integer percentage after each written answer: with 3 answers the
                        // listener sees 33, 66 and 100. An empty list never calls onProgress.
                        listener.onProgress(100 * (i + 1) / answers.size());
                    }
                }
                flowerManager.addEarnings(db, courseId, newest, flowerManager.getCourseStatus(db, courseId));
                if (listener != null) {
                    // The open flag is true only when at least one answer was written.
                    listener.onDownloaded(courseId, appId, !answers.isEmpty());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (!cancelled && listener != null) {
                    listener.onCancel(courseId, appId);
                }
            }
        };
        // A single-value listener fires once and then detaches, so later server changes do not
        // rerun the transfer.
        query.addListenerForSingleValueEvent(queryListener);
    }

    /**
     * The phrase becomes known as of the answer's time; its know flag (410) and learned day (412)
     * are flagged for upload.
     */
    public final void markKnown(BaseDatabase db, int courseId, int appId, int phraseId, long time) {
        // appId 2 writes to the words table and every other appId to the phrases table; both use
        // the same columns here.
        String table = appId == 2 ? "progressWords" : "progressPhrases";
        int bits = AppUtils.getModuleBit(appId, 410) | AppUtils.getModuleBit(appId, 412);
        String[] args = {String.valueOf(courseId), String.valueOf(phraseId)};
        boolean exists = false;
        if (db.ensureOpen()) {
            Cursor cursor = db.database.rawQuery("SELECT id FROM " + table + " WHERE languageID = ? AND p_WP_ID = ?", args);
            // The cursor is closed before any write. exists stays false when the database cannot
            // be opened, which routes the phrase to the INSERT branch.
            exists = cursor.moveToFirst();
            cursor.close();
        }
        if (exists) {
            // knowEd always takes the new time, but learnedDay is set only while it is 0, so an
            // earlier learned day is kept. timestamp is ORed with the bits, so upload flags
            // already set stay set.
            db.database.execSQL("UPDATE " + table + " SET isKnow = 1, knowEd = ?, learnedDay = CASE WHEN learnedDay = 0 THEN ? ELSE learnedDay END, timestamp = timestamp | ?, changed = 1 WHERE languageID = ? AND p_WP_ID = ?",
                    new Object[]{time, time, bits, courseId, phraseId});
        } else {
            db.database.execSQL("INSERT INTO " + table + " (languageID, p_WP_ID, isKnow, knowEd, learnedDay, timestamp, changed) VALUES (?, ?, 1, ?, ?, ?, 1)",
                    new Object[]{courseId, phraseId, time, time, bits});
        }
    }

    public void cancel() {
        // The flag covers a callback already in flight; removing the listener stops one that has
        // not fired yet. Neither sends onCancel.
        cancelled = true;
        if (query != null && queryListener != null) {
            query.removeEventListener(queryListener);
        }
    }
}
