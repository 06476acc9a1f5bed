/*
 * Downloads a signed-in user's progress for one course and one content type from Firebase Realtime
 * Database, merges it with rows in the local user database, and then hands over to
 * ProgressUploader for the upload direction. startSync checks its preconditions and claims the
 * application-wide syncing flag. fetchRemoteProgress then queries one page ordered by each child's
 * ed value, starting at the timestamp stored for the course and type. A parse thread turns the
 * snapshot into AbcProgress or PhraseProgress objects, and SyncTask writes them and pages again
 * until the stored timestamp stops moving. The uploader's or CourseTask's callbacks release the
 * flag through onSyncFinished and move on to the next app or course; the Activity is held only
 * weakly and must be a BaseSignInActivity.
 */
package app.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotix.activities.Application;
import com.norvotix.french6000.R;

import app.animation.ProgressAnimation;
import app.challenge.ChallengeProgressManager;
import app.dashboard3.BaseSignInActivity;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.dialog.ImageInfoDialog;
import app.events.DownloadEvent;
import app.model.AbcProgress;
import app.model.PhraseProgress;
import app.progress.ProgressQueries;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.auth.FirebaseUser;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One instance drives one chain at a time: startSync calls cancelAll before anything else, so a
 * new start abandons the query and tasks still running for this instance.
 */
public class SyncManager {

    /**
     * Held weakly so a running sync does not keep the Activity alive; each callback re-reads it
     * and stops when it is gone. It is replaced on every startSync.
     */
    private WeakReference<Context> contextRef;
    private String userId;
    private Query dbQuery;
    private ValueEventListener listener;
    /**
     * App ids of the language seen by the first startSync that finds this list null or empty; it
     * is not reloaded while it has entries, and startNextApp scans it for the first app not yet
     * marked synchronized.
     */
    ArrayList<Integer> apps;
    /**
     * Highest overall percentage shown so far; showProgress only ever raises it, and startSyncList
     * resets it to 0 for a new course list.
     */
    private int progress;
    /**
     * Course ids passed to startSyncList, synced in list order when the chain walks courses;
     * computeRealProgress gives each entry one equal block of the progress bar.
     */
    private ArrayList<Integer> appIds;
    /**
     * Current write task; every new page cancels the previous task before starting its own.
     */
    SyncTask syncTask;
    /**
     * Located by tag in findViews on every UI update, so they stay null when the current screen
     * has no such views, and progress is then not drawn.
     */
    ProgressBar progressBar;
    TextView progressCount;
    ProgressAnimation progressAnimation;

    /**
     * Both tasks are cancelled and cleared by cancelAll, which runs at every start and finish.
     */
    private CourseTask courseTask;
    private ProgressUploader phraseTask;

    /**
     * Raised when a page moves the stored timestamp, when CourseTask reports open, or when the
     * uploader reports needUpdated; it is passed out through onSyncUpdated, and nothing in this
     * class sets it back to false.
     */
    private boolean needsRefresh = false;

    /**
     * True from the moment startSync claims the syncing flag until onSyncFinished; a refused
     * startSync checks it to decide whether this manager still holds the flag and must release it.
     */
    public boolean transferring = false;

    /**
     * Set to the current time only when a sync of type 2 starts.
     */
    public long startTime = 0;

    /**
     * Created lazily by setCallbackListener; every notification checks both it and its listener
     * for null, so a manager without a listener runs without notifying anyone.
     */
    private CallbackHolder callbacks;

    /**
     * Every method receives the course (language) id first and the content type second; no call in
     * this class reads the boolean results.
     */
    public interface SyncListener {

        boolean onSyncCancelled(int courseId, int appId);

        boolean onSyncProgress(int courseId, int appId);

        boolean onSyncStarted(int courseId, int appId);

        /**
         * needUpdated carries needsRefresh combined with the flag the uploader reports, so it
         * stays true once any page or step asked for a refresh.
         */
        boolean onSyncUpdated(int courseId, int appId, boolean needUpdated);

        boolean onSyncFinished(int courseId, int appId);

        boolean onSyncCompleted(int courseId, int appId);
    }

    /**
     * Stops every query and task of this manager and releases the application-wide syncing flag,
     * so the next startSync, from this or any manager, is not refused. It runs on every finish,
     * skip and error path, sometimes twice in a row; the second call finds nothing left to cancel.
     * The context must be a BaseSignInActivity.
     */
    private void onSyncFinished(Context context) {
        cancelAll();
        transferring = false;
        if (context != null) {
            Application application = (Application) ((BaseSignInActivity)context).getApplication();
            if (application != null)
                application.clearSyncing();
        }
    }

    /**
     * Starts one page of the download under v1/users/<userId>/cs/<languageId>/<type>, reading the
     * sp node for type 1 and the si node for other types. The result always reaches a SyncTask,
     * whose onPostExecute calls back here while the stored timestamp keeps changing. When sync is
     * turned off, there is no network, or the course is not the current one outside mode 4, an
     * empty SyncTask still runs so the chain reaches its closing steps.
     */
    private void fetchRemoteProgress(final int languageId, final int type, final int mode) {

        // With the Activity gone this returns at once, without notifying the listener or calling
        // onSyncFinished.
        if (contextRef == null || contextRef.get() == null)
            return;

        if (AppUtils.getSyncSetting(contextRef.get()) != 0 && AppUtils.isNetworkAvailable(contextRef.get()) && (languageId == AppUtils.getCurrentLanguageId(contextRef.get()) || mode == 4))
        {
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            if (type == 1) {
                final Query query = db.getReference("v1").child("users").
                        child(userId).child("cs").child(String.valueOf(languageId)).child(String.valueOf(type)).child("sp");

                // Kept in the field, together with dbQuery, so cancelAll can detach it if the sync
                // is stopped before the result arrives.
                listener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        final DataSnapshot snapshot = dataSnapshot;
                        // Parsing and starting the SyncTask run on a fresh thread, away from the
                        // thread that delivers the Firebase callback.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    ArrayList<AbcProgress> abcProgressList = new ArrayList<>();
                                    for (DataSnapshot data : snapshot.getChildren())
                                    {
                                        if (data.getKey() != null && data.getValue() != null)
                                        {
                                            String studyContext = String.valueOf(data.getKey());

                                            // Keys have the form "topic_subtopic" and are split at
                                            // the first underscore: "12_3" gives topic 12,
                                            // subtopic 3. A key without an underscore throws, and
                                            // the catch below ends the sync as cancelled.
                                            int topicID = Integer.parseInt(studyContext.substring(0, studyContext.indexOf('_')));
                                            int subtopicID = Integer.parseInt(studyContext.substring(studyContext.indexOf('_') + 1));

                                            // The value comes from pr when present, else 1 when ld
                                            // is present, else 0. For example, a child with no pr
                                            // but ld 700 gets progress 1.
                                            float progress = data.child("pr").getValue() != null ? Float.parseFloat(String.valueOf(data.child("pr").getValue())) : data.child("ld").getValue() != null ? 1 : 0;
                                            // Every child must carry ed: String.valueOf of a
                                            // missing value gives "null", parseLong throws, and
                                            // the catch below cancels the whole sync.
                                            long xTimeStamp = Long.parseLong(String.valueOf(data.child("ed").getValue()));
                                            // The local timestamp is taken from ld when present;
                                            // otherwise ed is used for any non-negative progress.
                                            // Only a negative pr value gives 0. So {ld: 700, ed:
                                            // 900} yields 700, and {pr: 0.5, ed: 900} yields 900.
                                            long localTimeStamp = data.child("ld").getValue() != null ? Long.parseLong(String.valueOf(data.child("ld").getValue())) : progress >= 0f ? xTimeStamp : 0;

                                            AbcProgress abcProgress = new AbcProgress(topicID, subtopicID, progress, localTimeStamp, xTimeStamp, 0);
                                            abcProgressList.add(abcProgress);
                                        }
                                    }
                                    // A SyncTask left over from an earlier page is cancelled
                                    // before this page's one starts.
                                    if (syncTask != null)
                                        syncTask.cancel(true);

                                    syncTask = new SyncTask(abcProgressList);
                                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId, type, mode);
                                }catch (Exception ignored){
                                    // Any parse failure ends the sync as cancelled: it posts code
                                    // 105, notifies onSyncCancelled, and releases the flag.
                                    EventBus.getDefault().post(new DownloadEvent(type, 105));
                                    if (callbacks != null && callbacks.listener != null)
                                        callbacks.listener.onSyncCancelled(languageId, type);
                                    onSyncFinished(contextRef.get());
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        EventBus.getDefault().post(new DownloadEvent(type, 105));
                        if (callbacks != null && callbacks.listener != null)
                            callbacks.listener.onSyncCancelled(languageId, type);
                        onSyncFinished(contextRef.get());

                    }
                };

                // The stored value is the boundary item of the previous page. Because startAt is
                // inclusive, the item at the boundary is downloaded again on each following page.
                long startTimeStamp = AppPreferences.getTimestamp(contextRef.get(), languageId, type);

                // Pages hold at most 1000 children. For example, when the stored value is 0 and
                // the page's last item yields 5000, SyncTask stores 5000, and the next query
                // starts at ed 5000.
                dbQuery = query.orderByChild("ed").startAt(startTimeStamp).limitToFirst(1000);
                dbQuery.addListenerForSingleValueEvent(listener);
            } else {
                final Query query = db.getReference("v1").child("users").child(userId).child("cs").
                        child(String.valueOf(languageId)).child(String.valueOf(type)).child("si");

                // DownloadCallback keeps type, course and mode, so the parse thread and the
                // following SyncTask use this call's values.
                listener = new DownloadCallback(type, languageId, mode);

                long startTimeStamp = AppPreferences.getTimestamp(contextRef.get(), languageId, type);
                // Mode 4 reads the whole range from the stored timestamp in one query, without the
                // 1000-child limit.
                if (mode == 4) {
                    dbQuery = query.orderByChild("ed").startAt(startTimeStamp);
                } else {
                    dbQuery = query.orderByChild("ed").startAt(startTimeStamp).limitToFirst(1000);
                }
                dbQuery.addListenerForSingleValueEvent(listener);
            }
        } else
        {
            try
            {
                // Even without a download, SyncTask runs with an empty list. Its boundary value is
                // then 0, so a non-zero stored timestamp is set to 0 and this method runs once
                // more before the chain goes on.
                if (syncTask != null)
                    syncTask.cancel(true);
                syncTask = new SyncTask(new ArrayList<>());
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId, type, mode);
            }catch (Exception ignored){}

        }
    }

    /**
     * Listener for word and phrase pages: each result is merged on its own NodeParseThread, and a
     * failed query ends the sync as cancelled.
     */
    class DownloadCallback implements ValueEventListener {

        int type;
        int languageId;
        int mode;

        public DownloadCallback(int type, int languageId, int mode)
        {
            this.type = type;
            this.languageId = languageId;
            this.mode = mode;
        }

        /**
         * Merges one downloaded page with the matching local rows and produces one PhraseProgress
         * per remote id greater than 0, each carrying the merged values and the bits that still
         * have to go up.
         */
        private class NodeParseThread extends Thread {

            private final DownloadCallback callback;
            private final DataSnapshot snapshot;

            public NodeParseThread(final DownloadCallback callback, final DataSnapshot snapshot) {
                super();
                this.callback = callback;
                this.snapshot = snapshot;
            }

            @Override
            public void run() {
                // The list stays empty when the snapshot has no value or the database is closed.
                // The SyncTask below is started either way.
                ArrayList<PhraseProgress> downloadedProgresses = new ArrayList<>();

                if (snapshot.getValue() != null && snapshot.getValue() != null && !snapshot.getChildren().toString().isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // Each key must parse as an integer id; passing keys through parseInt keeps
                    // the IN clause purely numeric. For example, keys "15" and "42" produce
                    // "15,42" after the trailing comma is dropped.
                    for (DataSnapshot data : snapshot.getChildren()) {
                        if (data.getKey() != null) {
                            sb.append(Integer.parseInt(data.getKey()));
                            sb.append(",");
                        }
                    }
                    if (!sb.toString().isEmpty()) {
                        StringBuilder wpIds = new StringBuilder(sb.substring(0, sb.length() - 1));

                        // Local rows are read from progressWords for type 2 and from
                        // progressPhrases otherwise, limited to this course and the downloaded
                        // ids.
                        String query = "Select p_WP_ID, gamesPlayedStatus,  gamesBestAnswerStatus, gamesLastAnswerStatus,activityState, activityCycle, timestamp, activityCorrectAnswerDate, activityExpiration, isKnow, knowEd, learnedDay from " + (callback.type == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + callback.languageId + " and p_WP_ID in (" + wpIds.toString() + ")";
                        BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());
                        Cursor cursor = db.rawQuery(query);

                        ArrayList<PhraseProgress> localProgresses = new ArrayList<>();
                        // The merge loop below also lives inside this check, so a null cursor or a
                        // closed database yields no downloaded items at all.
                        if (cursor != null && db.isOpen()) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    int p_WP_ID = cursor.getInt(cursor.getColumnIndex("p_WP_ID"));
                                    if (p_WP_ID > 0) {
                                        int gamesPlayedStatus = cursor.getInt(cursor.getColumnIndex("gamesPlayedStatus"));
                                        int gamesBestAnswerStatus = cursor.getInt(cursor.getColumnIndex("gamesBestAnswerStatus"));
                                        int gamesLastAnswerStatus = cursor.getInt(cursor.getColumnIndex("gamesLastAnswerStatus"));
                                        int activityState = cursor.getInt(cursor.getColumnIndex("activityState"));
                                        int iterationCycle = cursor.getInt(cursor.getColumnIndex("activityCycle"));
                                        long iterationCorrectAnswerTimeStamp = cursor.getLong(cursor.getColumnIndex("activityCorrectAnswerDate"));
                                        int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
                                        long expirationTime = cursor.getLong(cursor.getColumnIndex("activityExpiration"));
                                        int isKnow = cursor.getInt(cursor.getColumnIndex("isKnow"));
                                        long knowEd = cursor.getLong(cursor.getColumnIndex("knowEd"));
                                        long learnedDay = cursor.getLong(cursor.getColumnIndex("learnedDay"));

                                        // Local rows pass 0 in the fifth slot and the timestamp
                                        // column in the eighth, with the update flag true; only
                                        // the flag is used by the loop below.
                                        PhraseProgress wordProgress = new PhraseProgress(p_WP_ID, gamesPlayedStatus,
                                                gamesBestAnswerStatus, gamesLastAnswerStatus, 0, activityState, iterationCycle,
                                                timestamp, iterationCorrectAnswerTimeStamp, expirationTime, isKnow, knowEd, learnedDay, true);
                                        localProgresses.add(wordProgress);
                                    }

                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();

                            // currentIndex counts every keyed child, including ids 0 or below, so
                            // in mode 4 the fraction reaches 1 at the last child.
                            int currentIndex = 0;
                            for (DataSnapshot data : snapshot.getChildren()) {
                                if (data.getKey() != null) {
                                    currentIndex++;
                                    int wpID = Integer.parseInt(data.getKey());
                                    if (wpID > 0) {
                                        // The remote ed value becomes the fifth constructor
                                        // argument of the merged item.
                                        long timestamp = Long.parseLong(String.valueOf(data.child("ed").getValue()));

                                        int gamesPlayedStatus = 0;
                                        int gamesBestAnswerStatus = 0;
                                        int gamesLastAnswerStatus = 0;
                                        int activityState = 0;
                                        int activityCycle = 0;
                                        int timestampLocal = 0;
                                        long activityCorrectAnswerDate = 0;
                                        long expirationTime = 0;
                                        int isKnow = 0;
                                        long knowEd = 0;
                                        long learnedDay = 0;
                                        int localBestBit = 0;
                                        boolean needUpdate = false;

                                        // Linear search through the local rows. A match copies the
                                        // local state and sets needUpdate, which sends the item to
                                        // the UPDATE batch; without a match every field starts at
                                        // 0 and the item is inserted.
                                        for (PhraseProgress localProgress : localProgresses) {
                                            if (localProgress.getWordId() == wpID) {
                                                gamesPlayedStatus = localProgress.getPlayedStatus();
                                                gamesBestAnswerStatus = localProgress.getBestAnswerStatus();
                                                gamesLastAnswerStatus = localProgress.getLastAnswerStatus();
                                                activityState = localProgress.getActivityState();
                                                activityCycle = localProgress.getActivityCycle();
                                                timestampLocal = localProgress.getTimestamp();
                                                activityCorrectAnswerDate = localProgress.getActivityCorrectAnswerDate();
                                                expirationTime = localProgress.getActivityExpiration();
                                                isKnow = localProgress.getIsKnow();
                                                knowEd = localProgress.getKnowEd();
                                                learnedDay = localProgress.getLearnedDay();
                                                needUpdate = true;
                                                localBestBit = localProgress.getBestAnswerStatus();
                                                break;
                                            }
                                        }

                                        int fireBaseBestBit = 0;

                                        // Each cg key is a game id; after getTypeOffset converts
                                        // it, its module bit is ORed into all three local status
                                        // masks and into the remote best mask. Remote results are
                                        // only ever added to local ones, never cleared.
                                        for (DataSnapshot dataSnapshot1 : data.child("cg").getChildren()) {
                                            if (dataSnapshot1.getKey() != null) {
                                                int practiceSessionID = utils.AppUtils.getTypeOffset(callback.type, Integer.parseInt(dataSnapshot1.getKey()));
                                                gamesPlayedStatus |= AppUtils.getModuleBit(callback.type, practiceSessionID);
                                                gamesBestAnswerStatus |= AppUtils.getModuleBit(callback.type, practiceSessionID);
                                                gamesLastAnswerStatus |= AppUtils.getModuleBit(callback.type, practiceSessionID);
                                                fireBaseBestBit |= AppUtils.getModuleBit(callback.type, practiceSessionID);
                                            }
                                        }

                                        int firKnow = 0;
                                        long firKnowEd = 0;

                                        // When hd is present, ed under kn must also be present, or
                                        // parseLong throws on this thread.
                                        if (data.child("kn").child("hd").getValue() != null) {
                                            firKnow = Integer.parseInt(String.valueOf(data.child("kn").child("hd").getValue()));
                                            firKnowEd = Long.parseLong(String.valueOf(data.child("kn").child("ed").getValue()));
                                        }

                                        long firLearnedDay = 0;

                                        if (data.child("ld").getValue() != null) {
                                            firLearnedDay = Long.parseLong(String.valueOf((data.child("ld").getValue())));
                                        }

                                        // Starts the upload bits with the modules whose results
                                        // exist locally but not in the remote cg set.
                                        int syncBits = computeBits(callback.type, localBestBit, fireBaseBestBit);

                                        // Remote cycle, state and date of the last correct answer
                                        int iterationCycle = 0;
                                        int st = 0;
                                        long firebaseTimstamp = 0;
                                        DataSnapshot pa = data.child("pa");

                                        if (pa.getValue() != null) {
                                            if (pa.child("cy").getValue() != null && pa.child("ed").getValue() != null) {
                                                // With both cy and ed present, st comes from the
                                                // remote node; a missing st counts as 0.
                                                st = pa.child("st").getValue() != null ? Integer.parseInt(String.valueOf(pa.child("st").getValue())) : 0;

                                                iterationCycle = Integer.parseInt(String.valueOf(pa.child("cy").getValue()));
                                                // A positive cycle never keeps state 0: cy 3 with no
                                                // st gives st 1.
                                                st = iterationCycle > 0 && st == 0 ? 1 : st;

                                                firebaseTimstamp = Long.parseLong(String.valueOf(pa.child("ed").getValue()));
                                            } else {
                                                // A cycle without ed is trusted locally instead. For
                                                // example, cy 2 sets iterationCycle 2, the local
                                                // cycle 3, state 1, and a correct-answer date one
                                                // past the current time. The newer local date then
                                                // makes the cycle check below set the bit for module
                                                // 411, and cy 0 sets that bit here directly.
                                                if (pa.child("cy").getValue() != null) {
                                                    int firebasePA = Integer.parseInt(String.valueOf(pa.child("cy").getValue()));

                                                    iterationCycle = firebasePA;
                                                    activityCycle = firebasePA + 1;
                                                    activityState = 1;

                                                    firebaseTimstamp = pa.child("ed").getValue() != null ? Long.parseLong(String.valueOf(pa.child("ed").getValue())) : AppUtils.getCurrentTime();

                                                    activityCorrectAnswerDate = firebaseTimstamp + 1;
                                                    if (firebasePA == 0)
                                                        syncBits |= AppUtils.getModuleBit(callback.type, 411);
                                                }
                                            }
                                        }

                                        // The newer know state wins, and ties go to the remote
                                        // one. For example, local isKnow 1 at 500 against remote
                                        // hd 0 at 300 keeps the local value and sets the bit for
                                        // module 410; equal values just take the remote pair and
                                        // clear the bit.
                                        if (firKnowEd >= knowEd) {
                                            syncBits &= ~AppUtils.getModuleBit(callback.type, 410);
                                            isKnow = firKnow;
                                            knowEd = firKnowEd;
                                        } else {
                                            if (isKnow != firKnow)
                                                syncBits |= AppUtils.getModuleBit(callback.type, 410);
                                            else {
                                                syncBits &= ~AppUtils.getModuleBit(callback.type, 410);
                                                isKnow = firKnow;
                                                knowEd = firKnowEd;
                                            }
                                        }

                                        // The newer of the local and remote cycle wins; a newer local one is marked for upload
                                        if (iterationCycle > 0 && activityCycle != iterationCycle) {

                                            // For example, local cycle 2 answered at 1000 against
                                            // remote cycle 3 at 1500 takes cycle 3, state st, date
                                            // 1500 and an expiration computed from 1500. A local
                                            // date of 2000 would instead keep cycle 2 and set the
                                            // bit for module 411.
                                            if (activityCorrectAnswerDate <= firebaseTimstamp) {
                                                activityCycle = iterationCycle;
                                                expirationTime = computeTimestamp(activityCycle, firebaseTimstamp);
                                                activityState = st;
                                                activityCorrectAnswerDate = firebaseTimstamp;
                                            } else {
                                                syncBits |= AppUtils.getModuleBit(callback.type, 411);
                                            }
                                        }

                                        // A remote learned day fills an empty local one. When both
                                        // are empty and the remote cycle is positive, the
                                        // correct-answer date is used and the bit for module 412
                                        // is set. When both exist, the local value stays.
                                        if (!(firLearnedDay != 0 && learnedDay == 0)) {
                                            if (firLearnedDay == 0 && learnedDay == 0 && iterationCycle > 0) {
                                                learnedDay = activityCorrectAnswerDate;
                                                syncBits |= AppUtils.getModuleBit(callback.type, 412);
                                            }
                                        } else {
                                            learnedDay = firLearnedDay;
                                        }

                                        // State 2 always ends with cycle 5, whatever the remote or
                                        // local cycle was.
                                        if (activityState == 2)
                                            activityCycle = 5;

                                        // The remote ed goes in the fifth slot and the sync bits
                                        // in the eighth; the needUpdate flag decides between
                                        // UPDATE and INSERT in SyncTask.
                                        PhraseProgress progress = new PhraseProgress(wpID, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus,
                                                timestamp, activityState, activityCycle, syncBits, activityCorrectAnswerDate, expirationTime, isKnow, knowEd, learnedDay, needUpdate);
                                        downloadedProgresses.add(progress);

                                        if (callback.mode == 4) {
                                            // For example, the 250th of 1000 children reports 25
                                            // for the first stage of this course.
                                            float currentProgress = (float) currentIndex / snapshot.getChildrenCount();

                                            showProgress(1, callback.languageId, (int) (100 * currentProgress));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A SyncTask is started even for an empty list, so the chain always moves on to
                // the boundary check and the upload.
                try {
                    if (syncTask != null) {
                        syncTask.cancel(true);
                        syncTask = null;
                    }
                    syncTask = new SyncTask(downloadedProgresses);
                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback.languageId, callback.type, callback.mode);
                }catch (Exception ignored){}
            }
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Parsing and database reads run on a separate thread for each result.
            NodeParseThread thread = new NodeParseThread(this, dataSnapshot);
            thread.start();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A failed query ends the sync as cancelled, in the same way as a parse failure of
            // type 1.
            EventBus.getDefault().post(new DownloadEvent(type, 105));
            if (callbacks != null && callbacks.listener != null)
                callbacks.listener.onSyncCancelled(languageId, type);
            onSyncFinished(contextRef.get());
        }
    }

    /**
     * Returns the union of module bits that are set in the local best mask but absent from the
     * remote one. Modules present on both sides, or only remotely, add nothing. For example, a
     * module completed locally but missing from cg is marked for upload.
     */
    private int computeBits(int appId, int localBestBit, int fireBasteBestBit) {
        int syncBits = 0;
        ArrayList<Integer> modules = AppUtils.getModules(appId);
        for (Integer module : modules) {
            boolean localHasResult = (AppUtils.getModuleBit(appId, module) & localBestBit) > 0;
            boolean firebaseDoesntHaveResult = ((AppUtils.getModuleBit(appId, module) & fireBasteBestBit) == 0);
            if (localHasResult && firebaseDoesntHaveResult) { // local module has complete, remote doesnt
                syncBits |= AppUtils.getModuleBit(appId, module);
            }
        }
        return syncBits;
    }


    /**
     * Writes one downloaded page into the local tables, then decides whether to fetch another page
     * or go on to the upload. Its parameters are course id, type and mode, in that order.
     */
    class SyncTask extends AsyncTask<Integer, Void, Boolean> {

        private int languageId, type, mode;
        /**
         * Holds AbcProgress for type 1 and PhraseProgress for other types; elements are cast one
         * by one according to type.
         */
        private final ArrayList<?> items;

        public SyncTask(ArrayList<?> items) {
            this.items = items;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                languageId = params[0];
                type = params[1];
                mode = params[2];

                // With the Activity gone, false is returned and onPostExecute stops at its own
                // check.
                if (contextRef == null || contextRef.get() == null)
                    return false;

                EventBus.getDefault().post(new DownloadEvent(type, 104));

                // An empty list or a missing network skips the writes but still returns true, so
                // onPostExecute runs its usual checks.
                if (items != null && !items.isEmpty() && AppUtils.isNetworkAvailable(contextRef.get())) {
                    String table = type == 2 ? "progressWords" : type == 1 ? "progressAbc" : "progressPhrases";
                    BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());

                    if (type == 1) {
                        for (int i = 0; i < items.size(); i++) {
                            AbcProgress progressItem = (AbcProgress) items.get(i);

                            if (progressItem != null) {
                                int topicID = progressItem.getTopicId();
                                int subtopicID = progressItem.getSubtopicId();
                                float progress = progressItem.getProgress();

                                ContentValues abcValues = new ContentValues();
                                abcValues.put("languageID", languageId);
                                abcValues.put("TopicID", topicID);
                                abcValues.put("SubtopicID", subtopicID);
                                abcValues.put("GameID", 0);
                                abcValues.put("GameType", 0);
                                abcValues.put("Progress", progress);
                                abcValues.put("DataTime", progressItem.getDataTime());
                                abcValues.put("changed", 0);
                                // The downloaded value replaces the stored rows only when their
                                // sum is not larger, so the higher progress wins. A stored 0.4
                                // against a downloaded 0.7 is replaced by one row of 0.7; a stored
                                // 0.9 is kept.
                                Cursor abcCursor = db.rawQuery("Select SUM(Progress) from " + table + " where languageID = " + languageId + " and TopicID = " + topicID + " and SubtopicID = " + subtopicID);
                                if (abcCursor != null) {
                                    if (abcCursor.getCount() > 0) {
                                        abcCursor.moveToFirst();
                                        progress = Math.max(abcCursor.getFloat(0), progress);
                                        if (abcCursor.getFloat(0) <= progressItem.getProgress()) {
                                            db.execute("delete from " + table + " where languageID = " + languageId + " and TopicID = " + topicID + " and SubtopicID = " + subtopicID);
                                            db.insertRow(table, "", abcValues);
                                        }
                                    } else {
                                        db.insertRow(table, "", abcValues);
                                    }
                                    abcCursor.close();
                                } else {
                                    db.insertRow(table, "", abcValues);
                                }
                            }
                        }
                    } else {
                        // Rows matched by the parse thread are updated in place and all others are
                        // inserted, each group in its own transaction.
                        ArrayList<PhraseProgress> updates = new ArrayList<>();
                        ArrayList<PhraseProgress> inserts = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            PhraseProgress phrase = (PhraseProgress) items.get(i);
                            if (phrase.isUpdate()) {
                                updates.add(phrase);
                            } else {
                                inserts.add(phrase);
                            }
                        }
                        if (!updates.isEmpty()) {
                            StringBuilder sb = new StringBuilder();

                            // The iterations status columns receive the same three masks as the
                            // games columns, and sessionIterationsPlayedStatus receives the played
                            // mask.
                            sb.append("UPDATE").append(" ").append(table).append(" Set ");
                            sb.append("gamesPlayedStatus").append("=?, ").append("gamesBestAnswerStatus").append("=?, ").append("gamesLastAnswerStatus").append("=?, ");
                            sb.append("iterationsPlayedStatus").append("=?, ").append("iterationsBestAnswerStatus").append("=?, ").append("iterationsLastAnswerStatus").append("=?, ");
                            sb.append("activityState").append("=?, ").append("activityCorrectAnswerDate").append("=?, ");
                            sb.append("activityCycle").append("=?, ").append("activityExpiration").append("=?, ");
                            sb.append("sessionIterationsPlayedStatus").append("=?, ").append("changed").append("=?, ").append("timestamp").append("=?, ");
                            sb.append("isKnow").append("=?, ").append("knowEd").append("=?, ").append("learnedDay").append("=? where ").append("languageID").append("=").append(languageId).append(" and ").append("p_WP_ID").append("=?");

                            // Compiled once and rebound for every row; clearBindings resets the
                            // previous row's values before each bind.
                            SQLiteStatement insertStmt = db.database.compileStatement(sb.toString());

                            // An exception inside the loop skips setTransactionSuccessful, so
                            // endTransaction rolls back the whole batch; the outer catch then
                            // returns false.
                            db.database.beginTransaction();
                            try {
                                for (int i = 0; i < updates.size(); i++) {
                                    PhraseProgress phrase = updates.get(i);

                                    insertStmt.clearBindings();

                                    insertStmt.bindLong(1, phrase.getPlayedStatus());
                                    insertStmt.bindLong(2, phrase.getBestAnswerStatus());
                                    insertStmt.bindLong(3, phrase.getLastAnswerStatus());
                                    insertStmt.bindLong(4, phrase.getPlayedStatus());
                                    insertStmt.bindLong(5, phrase.getBestAnswerStatus());
                                    insertStmt.bindLong(6, phrase.getLastAnswerStatus());

                                    insertStmt.bindLong(7, phrase.getActivityState());
                                    insertStmt.bindLong(8, phrase.getActivityCorrectAnswerDate());
                                    insertStmt.bindLong(9, phrase.getActivityCycle());
                                    insertStmt.bindLong(10, phrase.getActivityExpiration());

                                    insertStmt.bindLong(11, phrase.getPlayedStatus());

                                    // changed becomes 1 whenever the item's timestamp getter is
                                    // positive and 0 otherwise.
                                    insertStmt.bindLong(12, phrase.getTimestamp() > 0 ? 1 : 0);

                                    insertStmt.bindLong(13, phrase.getTimestamp());

                                    insertStmt.bindLong(14, phrase.getIsKnow());
                                    insertStmt.bindLong(15, phrase.getKnowEd());
                                    insertStmt.bindLong(16, phrase.getLearnedDay());

                                    insertStmt.bindLong(17, phrase.getWordId());
                                    insertStmt.execute();
                                }
                                db.database.setTransactionSuccessful();
                            } finally {
                                db.database.endTransaction();
                                insertStmt.close();
                            }
                        }

                        if (!inserts.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            // The 23 columns and the 23 placeholders appear in the same order as
                            // the bind indexes below.
                            sb.append("INSERT INTO").append(" ").append(table).append(" (");
                            sb.append("p_WP_ID").append(", ").append("languageID").append(", ").append("gamesPlayedStatus").append(", ");
                            sb.append("gamesBestAnswerStatus").append(", ").append("gamesLastAnswerStatus").append(", ").append("iterationsPlayedStatus").append(", ").append("iterationsBestAnswerStatus").append(", ");
                            sb.append("iterationsLastAnswerStatus").append(", ").append("answers").append(", ").append("correctness").append(", ").append("activityState").append(", ");
                            sb.append("activityCorrectAnswerDate").append(", ").append("activityCycle").append(", ").append("activityExpiration").append(", ").append("sessionDayStamp").append(", ");
                            sb.append("sessionIterationsPlayedStatus").append(", ").append("sessionOptions").append(", ").append("views").append(", ").append("changed").append(", ").append("timestamp").append(", ");
                            sb.append("isKnow").append(", ").append("knowEd").append(", ").append("learnedDay");
                            sb.append(") Values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                            SQLiteStatement insertStmt = db.database.compileStatement(sb.toString());

                            db.database.beginTransaction();
                            try {
                                for (int i = 0; i < inserts.size(); i++) {
                                    PhraseProgress progressItem = inserts.get(i);

                                    insertStmt.clearBindings();
                                    insertStmt.bindLong(1, progressItem.getWordId());
                                    insertStmt.bindLong(2, languageId);

                                    insertStmt.bindLong(3, progressItem.getPlayedStatus());
                                    insertStmt.bindLong(4, progressItem.getBestAnswerStatus());
                                    insertStmt.bindLong(5, progressItem.getLastAnswerStatus());
                                    insertStmt.bindLong(6, progressItem.getPlayedStatus());
                                    insertStmt.bindLong(7, progressItem.getBestAnswerStatus());
                                    insertStmt.bindLong(8, progressItem.getLastAnswerStatus());
                                    // New rows start with answers and correctness 1; further down,
                                    // sessionOptions is 0 and views 1.
                                    insertStmt.bindLong(9, 1);
                                    insertStmt.bindLong(10, 1);

                                    insertStmt.bindLong(11, progressItem.getActivityState());
                                    insertStmt.bindLong(12, progressItem.getActivityCorrectAnswerDate());
                                    insertStmt.bindLong(13, progressItem.getActivityCycle());
                                    insertStmt.bindLong(14, progressItem.getActivityExpiration());

                                    insertStmt.bindLong(15, progressItem.getSessionDayStamp());
                                    insertStmt.bindLong(16, progressItem.getPlayedStatus());
                                    insertStmt.bindLong(17, 0);
                                    insertStmt.bindLong(18, 1);
                                    insertStmt.bindLong(19, progressItem.getTimestamp() > 0 ? 1 : 0);
                                    insertStmt.bindLong(20, progressItem.getTimestamp());

                                    insertStmt.bindLong(21, progressItem.getIsKnow());
                                    insertStmt.bindLong(22, progressItem.getKnowEd());
                                    insertStmt.bindLong(23, progressItem.getLearnedDay());

                                    insertStmt.execute();
                                }
                                db.database.setTransactionSuccessful();
                            } finally {
                                db.database.endTransaction();
                                insertStmt.close();
                            }

                        }

                        // Marks the write stage complete for this course in mode 4; stage 2 at 100
                        // fills 60 percent of the course's block.
                        if (mode == 4)
                            showProgress(2, languageId, 100);
                    }
                }

                // The result picks the boundary item in getBoundaryTime: success uses the last
                // item, failure the first.
                return true;
            } catch (Exception ignored) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (contextRef == null || contextRef.get() == null)
                return;

            long localTimeStamp = AppPreferences.getTimestamp(contextRef.get(), languageId, type);
            // A page whose boundary equals the stored value yields nothing new. This happens when
            // the page holds only the boundary item again, or when an empty page meets a stored 0.
            long xTimeStamp = getBoundaryTime(aBoolean);

            // The indexes are created only once paging has settled, after the final page.
            if (localTimeStamp != xTimeStamp)
                needsRefresh = true;
            else
            {
                String table = type == 2 ? "progressWords" : type == 1 ? "progressAbc" : "progressPhrases";

                BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());
                db.execute("create index wpIndex on " + table + " (p_WP_ID)");
                db.execute("create index bestIndex on " + table + " (gamesBestAnswerStatus)");
                db.execute("create index actStateIndex on " + table + " (activityState)");
            }

            // Stores the new boundary and fetches the next page; the chain repeats until the
            // boundary stops changing.
            if (items != null && localTimeStamp != xTimeStamp) {
                AppPreferences.setTimestamp(contextRef.get(), languageId, type, xTimeStamp);

                fetchRemoteProgress(languageId, type, mode);
            } else {

                // Phrases (type 3) in mode 4 run CourseTask first; its callbacks then start the
                // upload.
                if (mode == 4 && type == 3) {
                    syncOldPhrases();
                } else {
                    startAppSync(type);
                }
            }
        }

        /**
         * Reads the last item on success and the first otherwise, and returns 0 for an empty list.
         */
        private long getBoundaryTime(boolean first) {
            int itemIndex = 0;
            if (items != null && !items.isEmpty()) {
                if (first) {
                    itemIndex = items.size() - 1;
                }

                return type == 1 ? ((AbcProgress) items.get(itemIndex)).getTimestamp() : ((PhraseProgress) items.get(itemIndex)).getSessionDayStamp();
            } else {
                return 0;
            }
        }

        /**
         * Returns the entry after currentAppId in the course list given to startSyncList, or 0
         * when it is the last entry, is absent, or no list was set.
         */
        private int getNextAppId(final int currentAppId) {
            if (appIds != null) {
                int indexOf = appIds.indexOf(currentAppId);
                if (indexOf >= 0 && indexOf + 1 < appIds.size())
                    return appIds.get(indexOf + 1);
            }
            return 0;
        }

        /**
         * Runs the upload step once downloading has finished. It migrates the alphabet progress
         * when needed, reports onSyncFinished, and starts a fresh ProgressUploader whose callbacks
         * end this run and choose the next app or course.
         */
        private void startAppSync(final int type)
        {
            if (contextRef == null || contextRef.get() == null)
                return;

            // syncProgressAbc runs only while the alphabet for this course has not been marked
            // migrated.
            if (!AppPreferences.isAlphabetMigrated(contextRef.get(), languageId))
            {
                LanguageUserDatabase userDatabase = LanguageUserDatabase.getUserInstance(contextRef.get());
                userDatabase.syncProgressAbc(languageId);
            }
            if (callbacks != null && callbacks.listener != null)
                callbacks.listener.onSyncFinished(languageId, type);

            if (phraseTask != null)
            {
                phraseTask.cancel(true);
                phraseTask = null;
            }

            // Any earlier uploader has just been cancelled, so only one upload runs per manager.
            phraseTask = new ProgressUploader(contextRef.get());

            phraseTask.setListener(new ProgressUploader.UploadListener() {
                @Override
                public boolean onUploadStarted(int languageId, int appId) {
                    if (callbacks != null && callbacks.listener != null)
                        callbacks.listener.onSyncProgress(languageId, appId);

                    return false;
                }

                @Override
                public boolean onUploadFinished(int languageId, int appId, boolean needUpdated) {

                    EventBus.getDefault().post(new DownloadEvent(appId, 105));

                    if (callbacks != null && callbacks.listener != null) {
                        needsRefresh = needsRefresh || needUpdated;
                        callbacks.listener.onSyncUpdated(languageId, appId, needsRefresh);
                    }

                    // Runs before the next step, because startSync refuses to start while the
                    // application-wide syncing flag is still set.
                    onSyncFinished(contextRef.get());
                    if (mode != 4) {
                        if (callbacks != null && callbacks.listener != null)
                            callbacks.listener.onSyncCompleted(languageId, appId);
                        AppPreferences.markSynchronized(contextRef.get(), languageId, appId);
                        startNextApp();
                    } else {
                        startNextCourse();
                    }
                    return false;
                }

                @Override
                public boolean onUploadSkipped(int languageId, int appId) {

                    EventBus.getDefault().post(new DownloadEvent(appId, 105));

                    if (callbacks != null && callbacks.listener != null)
                        callbacks.listener.onSyncCancelled(languageId, appId);

                    onSyncFinished(contextRef.get());
                    if (mode != 4) {
                        AppPreferences.markSynchronized(contextRef.get(), languageId, appId);
                        startNextApp();
                    } else {
                        startNextCourse();
                    }

                    return false;
                }
            });
            try
            {
                phraseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId, type, mode);
            }catch (Exception ignored){}
        }

        /**
         * In mode 2, starts the first app of the list that is not yet marked synchronized for this
         * course; in other modes, or when every app is done, the chain ends here.
         */
        private void startNextApp() {
            if (contextRef == null || contextRef.get() == null)
                return;

            onSyncFinished(contextRef.get());

            if (mode == 2) {

                int nextAppId = -1;
                for (int app : apps) {
                    if (!AppPreferences.isSynchronizationDone(contextRef.get(), languageId, app)) {
                        nextAppId = app;
                        break;
                    }
                }

                if (nextAppId != -1) {
                    startSync(contextRef.get(), languageId, nextAppId, mode);
                }
            }
        }

        /**
         * Starts the same type for the next course in the list. After the last course,
         * onSyncCompleted is reported and a confirmation dialog appears one second later on the UI
         * thread, provided the Activity still exists.
         */
        private void startNextCourse() {
            if (contextRef == null || contextRef.get() == null)
                return;

            EventBus.getDefault().post(new DownloadEvent(type, 105));

            int nextCourseId = getNextAppId(languageId);
            if (nextCourseId != 0)
                startSync(contextRef.get(), nextCourseId, type, mode);
            else {
                if (callbacks != null && callbacks.listener != null)
                    callbacks.listener.onSyncCompleted(languageId, type);

                ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (contextRef == null || contextRef.get() == null)
                                    return;

                                ImageInfoDialog infoDialog = new ImageInfoDialog();
                                infoDialog.showImageInfo(contextRef.get(), R.drawable.ok_green_icon_full, contextRef.get().getResources().getString(R.string.dialog_transfer_end_title),
                                        contextRef.get().getResources().getString(R.string.dialog_transfer_end_message));
                            }
                        }, 1000);
                    }
                });
            }
        }

        /**
         * Runs CourseTask in place of the upload's direct start. A download or a cancel both lead
         * to startAppSync, an open result raises needsRefresh, and its progress becomes the third
         * stage of the bar.
         */
        private void syncOldPhrases() {
            courseTask = new CourseTask();
            courseTask.setListener(new CourseTask.CourseListener() {
                @Override
                public boolean onStartDownload(int course, int aAppID) {
                    return false;
                }

                @Override
                public boolean onDownloaded(int course, int aAppID, boolean open) {
                    needsRefresh |= open;
                    startAppSync(aAppID);
                    return false;
                }

                @Override
                public boolean onCancel(int course, int aAppID) {
                    startAppSync(aAppID);
                    return false;
                }

                @Override
                public void onProgress(int progress) {
                    if (mode == 4)
                        showProgress(3, languageId, progress);
                }
            });

            courseTask.start(contextRef.get(), languageId, type, mode);
        }
    }

    // Maps the progress of one app onto the overall progress across all courses
    private int computeRealProgress(int appID, int appId, int subProgress)
    {
        // Stage 1 covers 0–30, stage 2 covers 30–60, and any other stage covers 60–100. For
        // example, stage 2 at 50 gives 45; with three courses the block is 33, so the second
        // course (index 1) shows 33 + (int)(33 × 0.45) = 47.
        float sectionProgress;
        int countApps = appIds.size();

        if (appID == 1)
            sectionProgress = subProgress / 100f * 30;
        else if(appID == 2)
            sectionProgress = 30 + subProgress / 100f * 30;
        else
            sectionProgress = 60 + subProgress / 100f * 40;

        int resultProgress = (int) sectionProgress;

        int nCurrentIndex = appIds.indexOf(appId);
        // Integer division leaves a remainder unused: with three courses the last block ends at
        // 99. appIds must be set and non-empty, so only course-list runs may call this.
        int nBlockSize = 100 / countApps;

        resultProgress = nCurrentIndex * nBlockSize + (int) (nBlockSize * (resultProgress / 100f));

        return resultProgress;
    }

    /**
     * Creates the holder on first use, so setCallbackListener can be called before or after a sync
     * starts.
     */
    private CallbackHolder getOrCreateCallbacks()
    {
        if (callbacks == null)
            callbacks = new CallbackHolder();

        return callbacks;
    }

    /**
     * Searches the Activity's content view by tag, so any screen that carries views with these
     * tags receives the progress.
     */
    private void findViews() {
        if (contextRef == null || contextRef.get() == null)
            return;

        ViewGroup viewGroup = (ViewGroup) ((Activity) contextRef.get()).getWindow().getDecorView();
        ViewGroup content = (ViewGroup) viewGroup.findViewById(android.R.id.content);
        if (content != null) {
            progressBar = content.findViewWithTag("transferProgressTag");
            progressCount = content.findViewWithTag("transferProgressCountTag");
        }
    }

    /**
     * Converts a stage-local percentage into the overall value and draws it on the UI thread. It
     * is called from parse, write and course-task threads, and only in mode 4.
     */
    private void showProgress(int appID, int appId, int nProgress)
    {
        if (contextRef == null || contextRef.get() == null)
            return;

        int realProgress = computeRealProgress(appID, appId, nProgress);

        // Values are shown only when they rise, so the bar never moves back within one course
        // list.
        if (progress < realProgress)
        {
            progress = realProgress;
            ((Activity)contextRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViews();
                    if (progressBar != null) {

                        Animation animation = progressBar.getAnimation();
                        if (animation == null)
                        {
                            // A new animation starts only when none is attached; otherwise the
                            // running one picks up the new value when it ends.
                            progressBar.setProgress(0);

                            // The bar runs from 0 to 1000, so a percentage is scaled by 10; for
                            // example, 47 percent animates to 470 over 700 ms.
                            progressAnimation = new ProgressAnimation(progressBar, progressBar.getProgress(), progress * 10);
                            progressAnimation.setDuration(700);
                            progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                            progressBar.startAnimation(progressAnimation);
                            progressAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (progressBar != null) {
                                        if (progressBar.getProgress() < 1000)
                                            progressAnimation.animateTo(progress * 10);
                                        else
                                            progressBar.setProgress(0);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                    }
                    // The text shows the field as it is when the runnable runs, which may already
                    // be higher than the value that posted it.
                    if (progressCount != null)
                        progressCount.setText(progress + "%");
                }
            });
        }
    }

    /**
     * Expiration for a cycle is computed by ProgressQueries from the cycle number and the
     * correct-answer date.
     */
    private long computeTimestamp(int periodCycle, long activityCorrectDate) {
        return new ProgressQueries().getExpirationTime(periodCycle, activityCorrectDate);
    }

    /**
     * Detaches the pending Firebase listener and cancels the write, course and upload tasks; each
     * reference is cleared, so repeated calls do nothing more.
     */
    private void cancelAll() {

        if (dbQuery != null && listener != null) {
            dbQuery.removeEventListener(listener);

            dbQuery = null;
            listener = null;
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (courseTask != null) {
            courseTask.cancel();
            courseTask = null;
        }

        if (phraseTask != null) {
            phraseTask.cancel(true);
            phraseTask = null;
        }

    }

    /**
     * Entry point for walking several courses: the list must contain at least one id, its first
     * entry starts, and the progress bar starts again from 0.
     */
    public void startSyncList(final Context context, ArrayList<Integer> courses, int appId, final int mode)
    {
        appIds = courses;
        progress = 0;
        startSync(context, appIds.get(0), appId, mode);
    }

    /**
     * Starts one sync run. A download needs an unsynchronized current course (or mode 4), a
     * signed-in user, a network and a free application-wide syncing flag. Otherwise the listener
     * gets onSyncCancelled, and the flag is released only if this manager held it. The context
     * must be a BaseSignInActivity.
     */
    public void startSync(final Context context, final int languageId, final int type, final int mode) {
        if (context == null)
            return;

        contextRef = new WeakReference<>(context);

        // Challenge progress for words is downloaded before cancelAll and independently of the
        // rest of this run.
        if (type == 2) {
            ChallengeProgressManager challenge = new ChallengeProgressManager();
            challenge.downloadProgress(context, languageId);
        }

        cancelAll();

        // An app already marked synchronized for this course is skipped, except in mode 4.
        boolean notDownloaded = !AppPreferences.isSynchronizationDone(context, languageId, type);

        if (apps == null || apps.isEmpty())
            apps = AppUtils.getAppList(context, languageId);

        FirebaseUser user = ((BaseSignInActivity) context).getCurrentUser();

        if (((notDownloaded && languageId == AppUtils.getCurrentLanguageId(context)) || mode == 4) && user != null && AppUtils.isNetworkAvailable(context)) {

            userId = AppUtils.getUserId(user);
            Application application = (Application) ((BaseSignInActivity)context).getApplication();
            // The application-wide flag keeps a second manager from running at the same time; it
            // is released only through onSyncFinished.
            if (!application.isSyncing())
            {
                application.markSyncing();

                if (type == 2)
                    startTime = AppUtils.getCurrentTime();

                transferring = true;

                if (callbacks != null && callbacks.listener != null)
                    callbacks.listener.onSyncStarted(languageId, type);

                // From here on, the chain continues through the Firebase callback, SyncTask and
                // the upload, and ends in onSyncFinished.
                fetchRemoteProgress(languageId, type, mode);
            }
            else
            {
                if (callbacks != null && callbacks.listener != null)
                    callbacks.listener.onSyncCancelled(languageId, type);
                // The flag belongs to the running sync, so only this manager's own run, stopped
                // above, releases it here.
                if (transferring)
                    onSyncFinished(context);
            }
        } else {
            if (callbacks != null && callbacks.listener != null)
                callbacks.listener.onSyncCancelled(languageId, type);
            if (transferring)
                onSyncFinished(context);
        }
    }

    public void setCallbackListener(SyncListener listener)
    {
        // Replaces any earlier listener; every later notification goes to the new one.
        getOrCreateCallbacks().listener = listener;
    }

    /**
     * Holds the listener behind one reference, which is created only when a listener is set.
     */
    private static class CallbackHolder
    {
        private SyncListener listener;
    }
}
