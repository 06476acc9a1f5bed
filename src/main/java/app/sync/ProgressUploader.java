/*
 * Copies locally changed learning progress from the user's SQLite tables to the Firebase Realtime
 * Database under v1/users/<userKey>/cs/<languageId>/<contentType>. doInBackground checks the
 * signed-in user and the language, then calls startUpload, which picks one of two paths. Content
 * type 1 sends each changed topic row as its own write and clears its flag on success. Other types
 * send up to 200 changed rows as one multi-path write, reset them in a transaction, and call
 * startUpload again until nothing is left. The fields set in doInBackground are read later by the
 * Firebase callbacks, and progress is reported through the ListenerHolder.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import app.dashboard3.BaseSignInActivity;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.model.AbcProgress;
import app.model.ProgressUpdate;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.auth.FirebaseUser;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Integer params must hold languageId, contentType and groupId in that order. The task's own
 * lifecycle ends long before the upload does, because the work continues in Firebase completion
 * callbacks.
 */
public class ProgressUploader extends AsyncTask<Integer, Void, Void> {

    /**
     * Held weakly so a running upload does not keep the activity alive; every database and
     * preference call reads the context through it.
     */
    public WeakReference<Context> contextRef;
    /**
     * Document id of the signed-in user, set in doInBackground and used as a path segment by every
     * write and by the timestamp fetch.
     */
    public String userKey;
    public int languageId;
    public int contentType;
    public int groupId;
    /**
     * Set to true once a non-empty batch is pushed and never reset, so onUploadFinished reports
     * whether this task sent anything at all.
     */
    public boolean hasPendingChanges;
    public FirebaseDatabase database;
    /**
     * Callbacks read the listener through this holder at call time, so replacing or clearing it
     * also affects notices from writes already in flight.
     */
    public ListenerHolder listenerHolder;

    public ProgressUploader(Context context) {
        contextRef = new WeakReference<>(context);
        if (getStatus() == Status.RUNNING) {
            cancel(true);
        }
    }

    @Override
    public Void doInBackground(Integer... params) {
        // params needs at least three elements; fewer throws before any check runs.
        languageId = params[0];
        contentType = params[1];
        groupId = params[2];
        boolean shouldUpload = false;
        // Uploads only from a BaseSignInActivity with a current user, when canShowOffer allows it
        // and languageId equals AppUtils.getLanguageId2; otherwise onUploadSkipped is sent.
        if (contextRef != null && contextRef.get() != null && contextRef.get() instanceof BaseSignInActivity) {
            FirebaseUser userProfile = ((BaseSignInActivity) contextRef.get()).getCurrentUser();
            if (userProfile != null && AppUtils.canShowOffer(contextRef.get()) && languageId == AppUtils.getLanguageId2(contextRef.get())) {
                userKey = AppUtils.getUserDocId(userProfile);

                if (database == null)
                    database = FirebaseDatabase.getInstance();
                if (listenerHolder != null && listenerHolder.getListener() != null) {
                    listenerHolder.getListener().onUploadStarted(languageId, contentType);
                }
                // This returns as soon as the first write is queued; onUploadStarted has fired,
                // and onUploadFinished or onUploadSkipped comes later from a Firebase callback.
                startUploadWithoutTimestamp(languageId, contentType, groupId);
                shouldUpload=true;
            }
        }
        if(!shouldUpload) {
            if (listenerHolder != null && listenerHolder.getListener() != null) {
                listenerHolder.getListener().onUploadSkipped(languageId, contentType);
            }
        }
        return null;
    }

    /**
     * The fields are reassigned because this is also called again from completion callbacks.
     * lastTimestamp is -1 on a fresh start; after a pushed batch it is the id of that batch's last
     * line.
     */
    public final void startUpload(int languageId, int contentType, int groupId, final int lastTimestamp) {
        this.languageId = languageId;
        this.contentType = contentType;
        this.groupId = groupId;
        // Content type 1 goes to the topic table and the sp node; every other type goes to the
        // line tables and the si node.
        if (contentType == 1) {
            final ArrayList<AbcProgress> progressAbcs = loadTopicProgress();
            if (!progressAbcs.isEmpty()) {
                uploadTopicProgress(progressAbcs);
            } else {
                notifyFinished();
            }
        } else {
            final ArrayList<ProgressUpdate> progressUpdates = collectProgressUpdates();
            if (!progressUpdates.isEmpty()) {
                pushProgressUpdates(progressUpdates);
            } else {
                // After a batch pushed by this run, the fetch stores the server ed, then restarts
                // the upload, which lands here again with -1 and reports finished.
                if(lastTimestamp != -1) {
                    fetchServerTimestamp(String.valueOf(lastTimestamp));
                } else {
                    notifyFinished();
                }
            }
        }
    }

    public final void startUploadWithoutTimestamp(int languageId, int contentType, int groupId){
        startUpload(languageId, contentType, groupId, -1);
    }

    /**
     * Builds one update map per row and issues one updateChildren per non-empty map, so rows
     * succeed or fail independently. Each success starts its own fetch and restart.
     */
    public final void uploadTopicProgress(final ArrayList<AbcProgress> progressAbcs) {
        DatabaseReference reference = database.getReference("v1").child("users").child(userKey).child("cs").child(String.valueOf(languageId)).child(String.valueOf(1)).child("sp");
        for (int i = 0; i < progressAbcs.size(); i++) {
            final AbcProgress progress = progressAbcs.get(i);
            final String key = progress.getTopicId()+"_"+progress.getSubtopicId();
            Map<String, Object> updateLineProgress = new HashMap<>();
            // changed is a bit set: bit 1 sends the progress value, bit 2 the learned day. For
            // example, changed = 3, progress 1.0 and DataTime 0 gives pr = 1.0, ld = the server
            // timestamp, and ed.
            if((progress.getChanged() & 1) == 1) {
                updateLineProgress.put("/" + key + "/pr/", progress.getProgress()); //Prog
            }
            // The learned day is sent only for completed progress (>= 1.0). changed = 2 with
            // progress 0.5 sends only ed.
            if((progress.getChanged() & 2) == 2 && progress.getProgress() >= 1.0f) {
                updateLineProgress.put("/" + key + "/ld/", progress.getDataTime() > 0L ? progress.getDataTime() : ServerValue.TIMESTAMP);   //LearnedDay
            }
            if((progress.getChanged() & 1) == 1 || (progress.getChanged() & 2) == 2) {
                updateLineProgress.put("/" + key + "/ed/", ServerValue.TIMESTAMP);
            }

            // A row whose changed value sets neither bit 1 nor bit 2, such as 4, builds an empty
            // map and is not written.
            if(!updateLineProgress.isEmpty()) {
                reference
                    .updateChildren(updateLineProgress)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The row's changed flag is cleared only after the write succeeds.
                            // A flag that cannot be cleared stops the run; the next run sends it.
                            if (task.isSuccessful() && markUnchanged(progress.getTopicId(), progress.getSubtopicId())) {
                                fetchServerTimestamp(key);
                            } else if (listenerHolder != null && listenerHolder.getListener() != null) {
                                listenerHolder.getListener().onUploadSkipped(languageId, contentType);
                            }
                        }
                    });
                updateLineProgress.clear();
            }
        }

    }

    /**
     * When canShowOffer is false, nothing is touched and true is returned, so the caller carries
     * on with the fetch and restart. The SQL is built only from int values.
     */
    public final boolean markUnchanged(int topicId, int subtopicId){
        if (AppUtils.canShowOffer(contextRef.get())) {
            BaseDatabase userDB = LanguageUserDatabase.getUserInstance(contextRef.get());
            return userDB.execute("Update progressAbc set changed = 0 " + "where languageID = " + languageId + " and TopicID = " + topicId + " and SubtopicID = " + subtopicId);
        }
        return true;
    }

    public final ArrayList<AbcProgress> loadTopicProgress() {
        BaseDatabase umdb = LanguageUserDatabase.getUserInstance(contextRef.get());
        String table = "progressAbc";
        // Rows are grouped by SubtopicID and their progress is summed. TopicID, DataTime and
        // changed are bare columns, so SQLite takes them from one row of each group.
        String sql = "Select TopicID, SubtopicID, SUM(Progress), DataTime, changed from " + table + " where languageID = " + languageId + " and changed != 0 group by SubtopicID";
        ArrayList<AbcProgress> progressAbcs = new ArrayList<>();
        // When canShowOffer is false, the list stays empty, and startUpload reports finished.
        if (AppUtils.canShowOffer(contextRef.get())) {
            Cursor cursor = umdb.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // A sum of 0.999 or more becomes exactly 1, so it passes the >= 1.0f test
                        // for ld. A sum of 0.9995 becomes 1, while 0.998 stays as it is.
                        AbcProgress progress = new AbcProgress(cursor.getInt(0), cursor.getInt(1), (cursor.getFloat(2) >= 0.999f ? 1 : cursor.getFloat(2)), cursor.getLong(3), cursor.getInt(4));
                        progressAbcs.add(progress);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return progressAbcs;
    }

    public final void pushProgressUpdates(final ArrayList<ProgressUpdate> progressUpdates) {
        // Lowers the priority of the calling thread, not only this call, so the main thread is
        // left alone.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }

        // Guards direct callers; startUpload only calls this with a non-empty list.
        if(progressUpdates == null || progressUpdates.isEmpty()){
            notifyFinished();
            return;
        }

        hasPendingChanges = true;

        if(database == null)
            database = FirebaseDatabase.getInstance();
        DatabaseReference reference = database
            .getReference("v1")
            .child("users")
            .child(userKey)
            .child("cs")
            .child(String.valueOf(languageId))
            .child(String.valueOf(contentType))
            .child("si");

        // All lines share one map, so the whole batch goes out as a single multi-path
        // updateChildren, which Firebase applies as one atomic update.
        Map<String, Object> updateLineProgress = new HashMap<>();
        for (int i = 0; i < progressUpdates.size(); i++) {
            ProgressUpdate progressUpdate = progressUpdates.get(i);
            int lineId = progressUpdate.getId();
            if(lineId > 0) {

                if (!progressUpdate.getGameIds().isEmpty()) {
                    for (int gameId : progressUpdate.getGameIds()) {
                        updateLineProgress.put("/" + lineId + "/cg/" + gameId + "/", 1);
                    }
                }

                // An isKnow of -1 means collectProgressUpdates found no know flag, so the kn keys
                // are omitted.
                if (progressUpdate.getIsKnow() != -1) {
                    updateLineProgress.put("/" + lineId + "/kn/hd/", progressUpdate.getIsKnow());
                    updateLineProgress.put("/" + lineId + "/kn/ed/", progressUpdate.getKnowEd());
                }

                // An activityCycle of -1 means the activity flag was absent, so the pa keys are
                // omitted.
                if (progressUpdate.getActivityCycle() != -1) {
                    updateLineProgress.put("/" + lineId + "/pa/st/", progressUpdate.getActivityState());
                    updateLineProgress.put("/" + lineId + "/pa/cy/", progressUpdate.getActivityCycle());
                    updateLineProgress.put("/" + lineId + "/pa/ed/", progressUpdate.getTimestamp());
                }

                if (progressUpdate.getLearnedDay() != 0L && !String.valueOf(progressUpdate.getLearnedDay()).contains(".")) {
                    updateLineProgress.put("/" + lineId + "/ld/", progressUpdate.getLearnedDay());
                }

                // Adds the line's ed server timestamp when any of the groups above was added, so a
                // line with only its id gets no keys at all.
                if (!progressUpdate.getGameIds().isEmpty()
                        || (progressUpdate.getIsKnow() != -1)
                        || (progressUpdate.getActivityState() != -1 && progressUpdate.getActivityCycle() != -1)
                        || (progressUpdate.getLearnedDay() != 0L)) {
                    updateLineProgress.put("/" + lineId + "/ed/", ServerValue.TIMESTAMP);
                }
            }
        }
        reference
            .updateChildren(updateLineProgress)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(task.isComplete() && task.isSuccessful()) {
                        if (!progressUpdates.isEmpty()) {
                            // The query sorts by p_WP_ID ascending, so the last element has the
                            // highest id in the batch.
                            final int lastId = progressUpdates.get(progressUpdates.size()-1).getId();

                            // Rows that could not be reset keep changed = 1, so the next
                            // run sends them again instead of this one looping on them.
                            if (markUploaded(languageId, progressUpdates)) {
                                startUpload(languageId, contentType, groupId, lastId);
                            } else if (listenerHolder != null && listenerHolder.getListener() != null) {
                                listenerHolder.getListener().onUploadSkipped(languageId, contentType);
                            }
                        }
                    }else{
                        // On failure the rows keep changed = 1, and only the stored timestamp
                        // preference is lowered.
                        saveLastTimestamp(progressUpdates);
                        if (listenerHolder != null && listenerHolder.getListener() != null) {
                            listenerHolder.getListener().onUploadSkipped(languageId, contentType);
                        }
                    }
                }
            });

    }

    /**
     * Stores the smallest of the saved value and every update's timestamp. With 1000 saved and a
     * batch holding 800 and 1200, 800 is stored. An empty or null list changes nothing.
     */
    public final void saveLastTimestamp(ArrayList<ProgressUpdate> progressUpdates){
        if(progressUpdates != null && !progressUpdates.isEmpty()){
            long lastSaved = AppPreferences.getTimestamp(contextRef.get(), languageId, contentType);
            for(ProgressUpdate update: progressUpdates){
                if(update.getTimestamp() < lastSaved){
                    lastSaved = update.getTimestamp();
                }
            }
            AppPreferences.setTimestamp(contextRef.get(), languageId, contentType, lastSaved);
        }
    }

    /**
     * Returns up to 200 candidate lines with changed = 1 for the current language and content
     * type. It returns an empty list when the type has no game ids or canShowOffer is false.
     */
    public final ArrayList<ProgressUpdate> collectProgressUpdates() {
        ArrayList<ProgressUpdate> updates = new ArrayList<>();

        final ArrayList<Integer> gameIds = AppUtils.getIdsForType(contentType);
        if (!gameIds.isEmpty() && AppUtils.canShowOffer(contextRef.get())) {
            final BaseDatabase userDB = LanguageUserDatabase.getUserInstance(contextRef.get());

            String queryWhere = "";

            for (int gameId : gameIds) {
                // For each game, adds one column that is 0, 1 or 2: it counts whether that game's
                // mask bit is set in gamesPlayedStatus and in gamesBestAnswerStatus. The trailing
                // comma leads into the fixed columns.
                queryWhere += "((gamesPlayedStatus & " + AppUtils.getFlagMask(contentType, gameId) + ") > 0) + ((gamesBestAnswerStatus & " + AppUtils.getFlagMask(contentType, gameId) + ") > 0), ";
            }

            String sql = "Select p_WP_ID, " + queryWhere + "activityState, activityCycle, timestamp, activityCorrectAnswerDate, isKnow, knowEd, learnedDay"
                    + " from " + tableFor(contentType)
                    + " where languageID = " + languageId + " and changed = 1 order by p_WP_ID ASC Limit 200";

            Cursor cursor = userDB.rawQuery(sql);
            int version = AppPreferences.getLastDbVersion(contextRef.get());
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // With n game ids, column 0 is p_WP_ID and columns 1..n are the per-game
                        // counts. The seven fixed columns are read at shift+1 through shift+7 in
                        // select order.
                        final int shift = gameIds.size();
                        int p_WP_ID = cursor.getInt(0);
                        int state = cursor.getInt(shift+1);
                        int cycle = cursor.getInt(shift+2);
                        int playedBestStatus = cursor.getInt(shift+3);
                        long stateAndCycleDate = cursor.getLong(shift+4);
                        int knowState = cursor.getInt(shift+5);
                        long knowDate = cursor.getLong(shift+6);
                        long learnedDay = cursor.getLong(shift+7);

                        if (p_WP_ID > 0) {

                            ArrayList<Integer> usedGameIds = new ArrayList<>();

                            // i tracks the game columns, which start at index 1 and follow the
                            // order of gameIds.
                            int i = 1;
                            for (int gameId : gameIds) {
                                if (cursor.getInt(i) > 0) {
                                    // A game is kept when its count is positive and its mask bit
                                    // is set in playedBestStatus. When playedBestStatus is 0, a
                                    // game is kept only if the last stored db version is 1 and
                                    // both bits were set (count 2).
                                    if (playedBestStatus > 0) {
                                        if ((AppUtils.getFlagMask(contentType, gameId) & playedBestStatus) > 0) {
                                            usedGameIds.add(AppUtils.removeTypeOffset(contentType, gameId));
                                        }
                                    }else if(version == 1 && cursor.getInt(i)==2) {
                                        usedGameIds.add(AppUtils.removeTypeOffset(contentType, gameId));
                                    }
                                }
                                i++;
                            }

                            // If the mask for id 410 is absent, knowState is set to -1 and no kn
                            // keys are sent. If it is present but knowDate is 0, the current
                            // network time is used instead.
                            if ((AppUtils.getFlagMask(contentType, 410) & playedBestStatus) == 0) {
                                knowState = -1;
                            }else if(knowDate == 0L) {
                                knowDate = AppUtils.getNetworkTime();
                            }
                            if ((AppUtils.getFlagMask(contentType, 412) & playedBestStatus) == 0) {
                                learnedDay = 0L;
                            }

                            // If the mask for id 411 is absent, cycle is set to -1 and no pa keys
                            // are sent. Otherwise a positive cycle with state 0 is raised to state
                            // 1; for example, cycle 2 and state 0 becomes state 1.
                            if ((AppUtils.getFlagMask(contentType, 411) & playedBestStatus) == 0) {
                                cycle = -1;
                            } else {
                                state = (cycle > 0 && state == 0) ? 1 : state;
                            }

                            // Rows with nothing to send are not added, so markUploaded never
                            // resets them and they stay changed = 1.
                            if (!usedGameIds.isEmpty()
                                    || state != -1 && cycle != -1
                                    || knowState != -1
                                    || learnedDay != 0L) {

                                ProgressUpdate update = new ProgressUpdate(p_WP_ID, state, cycle, stateAndCycleDate, usedGameIds, knowState, knowDate, learnedDay);
                                updates.add(update);
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return updates;
    }

    /**
     * Sets timestamp and changed to 0 for every id in the batch through one compiled statement
     * that is rebound per id. When canShowOffer is false, it returns true without touching the
     * database.
     */
    public final boolean markUploaded(final int languageId, final ArrayList<ProgressUpdate> progressUpdates) {

        if (AppUtils.canShowOffer(contextRef.get())) {
            try {
                final BaseDatabase userDB = LanguageUserDatabase.getUserInstance(contextRef.get());

                SQLiteStatement statement = null;
                try {
                    // All rows of a batch are reset in one transaction. On an exception the
                    // transaction ends without success, nothing is committed, false is returned,
                    // and the rows are collected again by the next run.
                    statement = userDB.database.compileStatement("UPDATE " + tableFor(contentType) + " Set timestamp= 0, changed= 0 where languageID = " + languageId + " AND p_WP_ID =? ");
                    userDB.database.beginTransaction();
                    for (ProgressUpdate progressUpdate : progressUpdates) {
                        // The same compiled statement is reused for each row, so the previous id
                        // is cleared before the next one is bound.
                        statement.clearBindings();
                        statement.bindLong(1, progressUpdate.getId());
                        statement.execute();
                    }
                    userDB.database.setTransactionSuccessful();
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                    userDB.database.endTransaction();
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }


    /**
     * 1 maps to progressAbc and 3 to progressPhrases. Any other type, such as 2, falls through to
     * progressWords.
     */
    public final String tableFor(int contentType){
        switch (contentType) {
            case 1:
                return "progressAbc";
            case 3:
                return "progressPhrases";
        }
        return "progressWords";
    }

    /**
     * This is the only place onUploadFinished is sent. It is reached from an empty collection, a
     * refused fetch, or a cancelled fetch.
     */
    public final void notifyFinished(){
        if (listenerHolder != null && listenerHolder.getListener() != null) {
            listenerHolder.getListener().onUploadFinished(languageId, contentType, hasPendingChanges);
        }
    }

    public final void fetchServerTimestamp(final String lastTimestamp){
        if(database == null)
            database = FirebaseDatabase.getInstance();
        DatabaseReference currentData = database.getReference("v1")
            .child("users")
            .child(userKey)
            .child("cs")
            .child(String.valueOf(languageId))
            .child(String.valueOf(contentType))
            .child("si");
        // Orders the si children by ed and keeps only the last one, so the snapshot holds just the
        // line with the greatest ed.
        currentData.orderByChild("ed").limitToLast(1)
            .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if(AppUtils.canShowOffer(contextRef.get())) {

                        String ss = snapshot.toString();
                        // The preference is set only when the requested key is that single child.
                        // The ed value there has already been resolved by the server to a number
                        // of milliseconds, which Long.parseLong reads.
                        if(snapshot.child(String.valueOf(lastTimestamp)).child("ed").getValue() != null) {
                            long ts = Long.parseLong(String.valueOf(snapshot.child(String.valueOf(lastTimestamp)).child("ed").getValue()));
                            AppPreferences.setTimestamp(contextRef.get(), languageId, contentType, ts);
                        }
                        // Restarts with -1, so if nothing new has changed, startUpload reports
                        // finished instead of fetching again.
                        startUploadWithoutTimestamp(languageId, contentType, groupId);
                    } else {
                        notifyFinished();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    notifyFinished();
                }
            });

    }

    /**
     * Separates the listener from the task, so callbacks always read the listener set most
     * recently.
     */
    public static class ListenerHolder {
        public UploadListener listener;

        public UploadListener getListener() {
            return listener;
        }

        public void setListener(UploadListener listener) {
            this.listener = listener;
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

    }

    public void setListener(UploadListener listener){
        getOrCreateListenerHolder().setListener(listener);
    }

    /**
     * Creates the holder lazily on first use, so setListener works before any upload starts.
     */
    public final ListenerHolder getOrCreateListenerHolder() {
        return listenerHolder != null ? listenerHolder : (listenerHolder = new ListenerHolder());
    }

    /**
     * Each callback gets the language and content type of the run; the boolean return values are
     * not read by this class.
     */
    public interface UploadListener {
        boolean onUploadStarted(int languageId, int contentType);
        boolean onUploadSkipped(int languageId, int contentType);
        boolean onUploadFinished(int languageId, int contentType, boolean hasUpdates);
    }
}
