/*
 * Synchronises the signed-in user's current course, native language and per-course states between
 * local storage and the Firebase Realtime Database under v1/users/<doc id>/is. doInBackground
 * reads the cc node once and compares server and locally stored ed timestamps to either adopt the
 * server values or upload local ones. It then chains to downloadCourseProgress, which falls back
 * to mergeCourseProgress when the server returns nothing. Writes go through insertCurrentCourseId
 * and saveCourseState, whose saver classes read the written node back to store the server
 * timestamp. Completion is reported by setting cancelled and calling onSyncFinished on the
 * callback in holder; a ten-second timer calls onSyncCancelled if cancelled is still false by
 * then.
 */
package app.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import app.dashboard3.BaseSignInActivity;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.progress.UserSettings;
import app.challenge.ChallengeProgressManager;
import app.notifications.NotificationScheduler;
import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.DownloadManager;

import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CourseSyncTask extends AsyncTask<Integer, Void, Void> {

    /**
     * Held weakly so the running task does not keep the activity alive; get() is called anew at
     * each use. The code casts it to BaseSignInActivity and to Activity, so it must be an activity
     * of that kind.
     */
    public WeakReference<Context> contextRef;

    /**
     * Created lazily by getCallbackHolder. Listeners read holder.callback only when they fire, so
     * a callback set after execute() is still reached.
     */
    public CallbackHolder holder;

    /**
     * True only when the server's cc node held both a course id and a native language id. Later
     * completion calls pass this value to onSyncFinished.
     */
    public boolean syncDone = false;
    /**
     * Set whenever a completion or cancellation is reported. The ten-second timer fires
     * onSyncCancelled only while this is still false, so it works as a finished flag rather than
     * only a cancellation mark.
     */
    public boolean cancelled = false;

    public CourseSyncTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Left empty because doInBackground returns as soon as the Firebase read is registered, so
     * results are handled in the listeners.
     */
    @Override
    public void onPostExecute(Void unused) {

    }

    @Override
    public Void doInBackground(Integer... voids) {
        // The single argument selects the conflict rule. With 3, a local course whose timestamp is
        // not older than the server's is uploaded; with any other value the server course wins.
        final int action = voids[0];

        final BaseDatabase db = LanguageUserDatabase.getSharedInstance(contextRef.get());
        Cursor cr = db.rawQuery("Select * from Courses");

        if (cr != null && db.isOpen()) {
            // Seeds the Courses table with one row for LanguageID 16 when it holds no rows.
            if (cr.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("LanguageID", 16);
                db.insertRow("Courses", null, values);
            }
            cr.close();
        }

        new ChallengeProgressManager().refreshChallenge(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()));
        // The context must be a BaseSignInActivity or this cast throws. Without a signed-in user,
        // or when getSdkVersionValue returns 0, the sync ends at once with onSyncFinished(false).
        FirebaseUser user = ((BaseSignInActivity) contextRef.get()).getCurrentUser();
        if (user != null && AppUtils.getSdkVersionValue(contextRef.get()) != 0) {

            // Local timestamps are captured before the request as final values for the listener. A
            // stored value of 0 is treated as having no local state.
            final long timeStampLangLocal = AppPreferences.getCnlTimestamp(contextRef.get(), "tr");
            final long timeStampCourseLocal = AppPreferences.getCnlTimestamp(contextRef.get(), "ac");

            FirebaseDatabase databaseRef = FirebaseDatabase.getInstance();
            // Reads v1/users/<doc id>/is/cc once. Its ac child holds the current course (id, ed)
            // and its tr child holds the native language (id, ed).
            databaseRef.getReference("v1").child("users").child(AppUtils.getUserDocId(user))
                    .child("is").child("cc").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (AppUtils.canShowOffer(contextRef.get())) {
                                // A missing snapshot or a missing ac child gives course -1 and
                                // timestamp 0. With course -1, loginCourse changes nothing, except
                                // in a separate app, where it substitutes the applied language.
                                int courseId = dataSnapshot.getValue() == null || dataSnapshot.child("ac").getValue() == null ? -1 : Integer.parseInt(String.valueOf(dataSnapshot.child("ac").child("id").getValue()));
                                long timeStampCourse = dataSnapshot.getValue() == null || dataSnapshot.child("ac").getValue() == null ? 0 : Long.parseLong(String.valueOf(dataSnapshot.child("ac").child("ed").getValue()));
                                // Example: local 500 and server 800 adopts the server course and
                                // stores 800. Local 900 and server 800 uploads the local course
                                // when action is 3 and otherwise still adopts the server course.
                                // Local 0 always adopts the server value.
                                if (timeStampCourseLocal == 0 || timeStampCourseLocal < timeStampCourse) {
                                    AppPreferences.setCnlTimestamp(contextRef.get(), "ac", timeStampCourse);
                                    loginCourse(contextRef.get(), courseId);
                                } else {
                                    // The local course is at least as recent; action 3 pushes it to the server
                                    if (action == 3) {
                                        insertCurrentCourseId(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()));
                                    } else {
                                        AppPreferences.setCnlTimestamp(contextRef.get(), "ac", timeStampCourse);
                                        loginCourse(contextRef.get(), courseId);
                                    }
                                }

                                // The native language follows the same timestamp check but ignores
                                // action, and any server id is applied. When the server has no tr
                                // node, the local native language is uploaded through Tracker only
                                // if a nonzero local timestamp is stored. With 0, the first branch
                                // passes -1 and syncNativeLanguage returns at once.
                                int langId = dataSnapshot.getValue() == null || dataSnapshot.child("tr").getValue() == null ? -1 : Integer.parseInt(String.valueOf(dataSnapshot.child("tr").child("id").getValue()));
                                long timeStampLang = dataSnapshot.getValue() == null || dataSnapshot.child("tr").getValue() == null ? 0 : Long.parseLong(String.valueOf(dataSnapshot.child("tr").child("ed").getValue()));
                                if (timeStampLangLocal == 0 || timeStampLangLocal < timeStampLang) {
                                    AppPreferences.setCnlTimestamp(contextRef.get(), "tr", timeStampLang);
                                    syncNativeLanguage(contextRef.get(), langId);
                                } else {
                                    if (langId != -1) {
                                        AppPreferences.setCnlTimestamp(contextRef.get(), "tr", timeStampLang);
                                        syncNativeLanguage(contextRef.get(), langId);
                                    } else {
                                        (new Tracker()).insertCurrentNativeLanguage(contextRef.get(), AppUtils.getCurrentIndex(contextRef.get()));
                                    }
                                }

                                // Both ids are needed. For example, course 16 present with no tr
                                // node gives langId -1 and syncDone false.
                                syncDone = courseId != -1 && langId != -1;
                                // Separate apps skip the per-course download and finish here.
                                // Other apps continue to downloadCourseProgress, which reports
                                // completion itself.
                                if (!AppUtils.isSeparateApp(contextRef.get())) {
                                    downloadCourseProgress(contextRef.get());
                                } else {
                                    cancelled = true;
                                    if (holder != null && holder.callback != null) {
                                        holder.callback.onSyncFinished(syncDone);
                                    }
                                }
                            } else {
                                // When canShowOffer is false nothing is synced, and the result is
                                // reported as failed.
                                cancelled = true;
                                if (holder != null && holder.callback != null) {
                                    holder.callback.onSyncFinished(false);
                                }
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed or denied read is reported as a failed sync.
                            cancelled = true;
                            if (holder != null && holder.callback != null) {
                                holder.callback.onSyncFinished(false);
                            }
                        }
                    });

            // Report a timeout if the sync has not finished within 10 seconds
            ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is built inside runOnUiThread so that it binds to the main
                    // thread's Looper, since the AsyncTask worker thread has none. After 10000 ms
                    // it reports onSyncCancelled unless cancelled was set first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled && contextRef != null && holder != null && holder.callback != null) {
                                cancelled = true;
                                holder.callback.onSyncCancelled();
                            }
                        }
                    }, 10000);
                }
            });


        } else {
            cancelled = true;
            if (holder != null && holder.callback != null) {
                holder.callback.onSyncFinished(false);
            }
        }

        return null;
    }

    /**
     * Pulls per-course states from is/cs. With no stored cs timestamp it fetches every course
     * whose st is 1 and rebuilds the local list. Otherwise it fetches up to 100 courses whose ed
     * is at or after the stored timestamp and applies only those changes. An empty result hands
     * over to mergeCourseProgress. It returns without reporting when canShowOffer is false or no
     * user is signed in.
     */
    public final void downloadCourseProgress(final Context context) {
        if (AppUtils.canShowOffer(context)) {
            FirebaseUser user = ((BaseSignInActivity) context).getCurrentUser();
            if (user != null) {

                long timeStampLocal = AppPreferences.getCnlTimestamp(context, "cs");

                Query query;

                Query courseRef = FirebaseDatabase.getInstance().getReference("v1")
                        .child("users").child(AppUtils.getUserDocId(user)).child("is")
                        .child("cs");

                ValueEventListener lis = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (AppUtils.canShowOffer(context)) {
                            // endTimestamp starts at the stored value and only grows, so the
                            // stored cs timestamp never moves backwards.
                            long endTimestamp = timeStampLocal;
                            UserSettings userSettings = new UserSettings(context);
                            if (dataSnapshot.getValue() != null) {
                                final int languageID = AppUtils.getLanguageId2(context);
                                // Full download: the local course list is cleared before the
                                // server states are applied.
                                if (timeStampLocal == 0) {
                                    userSettings.clearCourses();
                                }
                                // The current language is added right after any clearing, before
                                // server states are applied. A server entry for it with a state
                                // other than 1 still removes it.
                                userSettings.addCourse(languageID);
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    if (snapshot.getKey() != null) {
                                        // Keys are course ids and must parse as integers. Children
                                        // without ed are skipped entirely.
                                        int courseId = Integer.parseInt(snapshot.getKey());
                                        if (snapshot.child("ed").getValue() != null) {
                                            long timeStamp = Long.parseLong(String.valueOf(snapshot.child("ed").getValue()));
                                            int state = Integer.parseInt(String.valueOf(snapshot.child("st").getValue()));

                                            // Example: stored 1000, with children ed 1100 st 0 and
                                            // ed 1200 st 1. The first removes its course and
                                            // stores 1100; the second adds its course and stores
                                            // 1200.
                                            if (endTimestamp < (timeStamp)) {
                                                endTimestamp = timeStamp;
                                                AppPreferences.setCnlTimestamp(context, "cs", endTimestamp);
                                            }
                                            if (state == 1) {
                                                userSettings.addCourse(courseId);
                                            } else {
                                                userSettings.removeCourse(courseId);
                                            }
                                        }
                                    }
                                }
                                // The current course is reset to the language id read before the
                                // loop.
                                userSettings.setCurrentCourse(languageID);
                                cancelled = true;
                                if (holder != null && holder.callback != null) {
                                    holder.callback.onSyncFinished(syncDone);
                                }

                            } else {
                                // The query matched nothing, so local and server course lists are
                                // merged instead.
                                mergeCourseProgress(context);
                            }
                        } else {
                            cancelled = true;
                            if (holder != null && holder.callback != null) {
                                holder.callback.onSyncFinished(syncDone);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        cancelled = true;
                        if (holder != null && holder.callback != null) {
                            holder.callback.onSyncFinished(syncDone);
                        }
                    }
                };
                if (timeStampLocal == 0) {
                    query = courseRef.orderByChild("st").equalTo(1.0);
                } else {
                    // startAt is inclusive, so a course stamped exactly at the stored time is
                    // fetched again and its state is reapplied.
                    query = courseRef.orderByChild("ed").startAt(timeStampLocal).limitToFirst(100);
                }
                query.addListenerForSingleValueEvent(lis);
            }
        }
    }

    /**
     * Creates the holder on first use so that setCallback works whether called before or after
     * execute.
     */
    public final CallbackHolder getCallbackHolder() {
        if (holder != null) {
            return holder;
        } else {
            holder = new CallbackHolder();
            return holder;
        }
    }

    public void setCallback(final SyncCallback callback) {
        getCallbackHolder().callback = callback;
    }

    /**
     * Writes the given id to is/cc/ac/id and a server-side timestamp to ac/ed in one
     * updateChildren call, so both change together; CourseIdSaver then reads the node back.
     * doInBackground passes the current language id here. Nothing happens unless the context is a
     * BaseSignInActivity with a signed-in user and canShowOffer is true.
     */
    public void insertCurrentCourseId(final Context context, final int courseId) {
        if (context instanceof BaseSignInActivity) {
            FirebaseUser user = ((BaseSignInActivity) context).getCurrentUser();
            if (user != null && AppUtils.canShowOffer(context)) {

                final FirebaseDatabase database = FirebaseDatabase.getInstance();

                DatabaseReference currentCourseRef = database.getReference("v1").child("users").child(AppUtils.getUserDocId(user)).child("is").child("cc");

                Map<String, Object> currentCourseMap = new HashMap<String, Object>();
                currentCourseMap.put("/" + "ac" + "/" + "id" + "/", courseId);
                // ServerValue.TIMESTAMP is filled in by the server, so the actual value is only
                // known after CourseIdSaver reads the node back.
                currentCourseMap.put("/" + "ac" + "/" + "ed" + "/", ServerValue.TIMESTAMP);

                currentCourseRef.updateChildren(currentCourseMap).addOnCompleteListener(new CourseIdSaver(this, database, user, context, courseId));
            }
        }
    }

    /**
     * Switches the local current course to the server's one. In a separate app the id is replaced
     * by the applied language. It returns with no change when the id is -1 or already current.
     * Otherwise it adds and selects the course, calls refreshAll and markCompletedLessons, posts
     * NavigationEvent(9) and saves counts. The context must be a BaseSignInActivity.
     */
    public final void loginCourse(final Context context, int courseId) {
        if (AppUtils.isSeparateApp(context)) courseId = AppUtils.getAppliedLanguage(context);

        if (courseId == -1 || courseId == AppUtils.getLanguageId2(context)) {
            return;
        }

        UserSettings userSettings = new UserSettings(context);
        userSettings.addCourse(courseId);
        userSettings.setCurrentCourse(courseId);
        AppUtils.refreshAll(context);
        ((BaseSignInActivity) context).markCompletedLessons();
        EventBus.getDefault().post(new NavigationEvent(9));
        AppUtils.saveCounts(context);
    }

    /**
     * Applies a native language id from the server, where -1 means none and returns at once. If
     * the language files are missing, the switch waits for the download listener; otherwise it
     * happens immediately. In both cases it applies only when the language differs from
     * getCurrentIndex, and a failed download changes nothing.
     */
    public final void syncNativeLanguage(final Context context, final int nativeLanguage) {

        if (nativeLanguage == -1) {
            return;
        }

        DownloadManager fileDownloadUtil = DownloadManager.getInstance(context, true);

        if (!fileDownloadUtil.isLanguageDownloaded(nativeLanguage)) {
            fileDownloadUtil.setListener(new DownloadManager.LanguageChangeListener() {
                @Override
                public boolean onComplete(int downloadId, int languageId) {
                    // Compares the downloaded language id, not nativeLanguage, with the current
                    // index before storing nativeLanguage.
                    if (languageId != AppUtils.getCurrentIndex(context)) {
                        AppPreferences.setNativeLanguageFromFirebase(context, nativeLanguage);
                        AppUtils.refreshAll(context);
                        EventBus.getDefault().post(new NavigationEvent(8));
                        (new NotificationScheduler()).fetchRemoteNotifications(context);
                    }
                    return false;
                }

                @Override
                public boolean onFailed(int downloadId, int languageId) {
                    return false;
                }
            });
            fileDownloadUtil.downloadLanguage(nativeLanguage);
        } else {
            if (nativeLanguage != AppUtils.getCurrentIndex(context)) {
                AppPreferences.setNativeLanguageFromFirebase(context, nativeLanguage);
                AppUtils.refreshAll(context);
                EventBus.getDefault().post(new NavigationEvent(8));
                (new NotificationScheduler()).fetchRemoteNotifications(context);
            }
        }
    }

    /**
     * onSyncFinished receives syncDone, or false on an early failure. onSyncCancelled comes from
     * the ten-second timeout or from cancelling the task.
     */
    public interface SyncCallback {
        void onSyncFinished(boolean syncDone);

        void onSyncCancelled();
    }

    /**
     * Mutable box shared with the listeners, so the callback can be replaced after they are
     * created.
     */
    public static class CallbackHolder {

        public SyncCallback callback;
    }

    /**
     * Reconciles local and server course lists when the download found nothing to apply. It
     * fetches server courses with st 1 and compares them with the local courses. Local courses
     * missing on the server are saved with state 1, and server courses missing locally are saved
     * with state 0. If the server returns no active courses, nothing is written. Completion is
     * reported even when canShowOffer is false.
     */
    public final void mergeCourseProgress(final Context context) {
        FirebaseUser user = ((BaseSignInActivity) context).getCurrentUser();
        if (user != null) {

            long timeStampLocal = AppPreferences.getCnlTimestamp(context, "cs");

            Query courseRef = FirebaseDatabase.getInstance().getReference("v1")
                    .child("users").child(AppUtils.getUserDocId(user)).child("is")
                    .child("cs");

            ValueEventListener lis = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (AppUtils.canShowOffer(context)) {
                        final int languageID = AppUtils.getLanguageId2(context);
                        if (dataSnapshot.getValue() != null) {
                            UserSettings userSettings = new UserSettings(context);
                            ArrayList<Integer> coursesList = userSettings.getCourses();
                            ArrayList<Integer> onlineCoursesList = new ArrayList<>();
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                if (snapshot.getKey() != null) {
                                    onlineCoursesList.add(Integer.parseInt(snapshot.getKey()));
                                }
                            }

                            // Example: local [16, 20] and server active [16, 30] leads to
                            // saveCourseState(20, 1) and saveCourseState(30, 0).
                            if (!onlineCoursesList.isEmpty()) {
                                // Upload local courses missing on the server
                                for (int course : coursesList) {
                                    boolean shouldAdded = true;
                                    for (int localCourse : onlineCoursesList) {
                                        if (course == localCourse) {
                                            shouldAdded = false;
                                            break;
                                        }
                                    }
                                    if (shouldAdded) {
                                        saveCourseState(course, 1);
                                    }
                                }

                                // Mark server courses missing locally as removed
                                for (int onlineCourse : onlineCoursesList) {
                                    boolean onlineCourseNotAdded = true;
                                    for (int course : coursesList) {
                                        if (onlineCourse == course) {
                                            onlineCourseNotAdded = false;
                                            break;
                                        }
                                    }
                                    if (onlineCourseNotAdded) {
                                        saveCourseState(onlineCourse, 0);
                                    }
                                }

                                // The current course is reset to the language id read before the
                                // lists were compared.
                                userSettings.setCurrentCourse(languageID);
                            }
                        }
                    }
                    cancelled = true;
                    if (holder != null && holder.callback != null) {
                        holder.callback.onSyncFinished(syncDone);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    cancelled = true;
                    if (holder != null && holder.callback != null) {
                        holder.callback.onSyncFinished(syncDone);
                    }
                }
            };
            Query query = courseRef.orderByChild("st").equalTo(1.0);
            query.addListenerForSingleValueEvent(lis);
        }
    }

    /**
     * Writes is/cs/<courseId>/st as action (1 added, 0 removed) and a server timestamp in ed in
     * one updateChildren call. CourseStateSaver then reads the entry back. Nothing is written
     * unless the held context is a BaseSignInActivity with a signed-in user and canShowOffer is
     * true.
     */
    public void saveCourseState(final int courseId, final int action) {
        if (contextRef.get() instanceof BaseSignInActivity) {
            FirebaseUser user = ((BaseSignInActivity) contextRef.get()).getCurrentUser();
            if (user != null && AppUtils.canShowOffer(contextRef.get())) {
                final FirebaseDatabase database = FirebaseDatabase.getInstance();

                DatabaseReference currentCourseRef = database.getReference("v1").child("users")
                        .child(AppUtils.getUserDocId(user))
                        .child("is").child("cs");

                Map<String, Object> currentCourseMap = new HashMap<String, Object>();
                currentCourseMap.put("/" + courseId + "//" + "st" + "/", action);
                currentCourseMap.put("/" + courseId + "//" + "ed" + "/", ServerValue.TIMESTAMP);

                currentCourseRef.updateChildren(currentCourseMap).addOnCompleteListener(new CourseStateSaver(this, courseId, action, database, user));
            }
        }
    }

    /**
     * Runs on the main thread after cancel(). It sets cancelled so the timeout does not also fire,
     * then reports onSyncCancelled.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        cancelled = true;
        if (holder != null && holder.callback != null) {
            holder.callback.onSyncCancelled();
        }
    }

}
