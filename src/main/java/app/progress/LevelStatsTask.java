/*
 * Computes progress averages for one course on a background thread and hands them to a listener on
 * the main thread. doInBackground takes the course as its first parameter, derives a media score
 * for app 1, then for apps 2 and 3 walks each LevelsState row of the course, averages that level's
 * subtopic stats through a ProgressTask.ProgressUpdater, saves the figures with LevelProgressStore
 * and folds them into per-app and course averages. Before building the LevelResult it also stores
 * decayed progress for apps 2 and 3 in preferences. A listener must be registered through
 * setResultListener before the task finishes, because onPostExecute reads it only once.
 */
package app.progress;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import data.LevelResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.BaseDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;

import app.util.AppPreferences;
import app.util.AppUtils;

public class LevelStatsTask extends AsyncTask<Integer, Void, LevelResult> {
    /**
     * Comma lists of level IDs that decide which topics are considered for app 2 and app 3; they
     * are inserted directly into an IN clause.
     */
    public String levelIdsForTwo, levelIdsForThree;
    public WeakReference<Context> contextRef;
    public ListenerHolder holder;
    /**
     * Assigned in each app block of doInBackground before computeTopicAverages, which calls it for
     * every subtopic.
     */
    public ProgressTask.ProgressUpdater scoreHelper;

    public LevelStatsTask(Context context, String twoIds, String threeIds) {
        contextRef = new WeakReference<>(context);
        levelIdsForTwo = twoIds;
        levelIdsForThree = threeIds;
    }

    @Override
    public LevelResult doInBackground(Integer... params) {

        int course = params[0];
        float[] twoAverage = new float[3];
        float[] threeAverage = new float[3];
        float[] courseAverage = new float[3];

        float mediaScore = 0f;
        LevelProgressStore progressSaver = new LevelProgressStore();

        // The media score is added to the first two course sums but not to levelCount, so it is
        // divided together with the level stats; a media score of 0.6 and two levels with first
        // values 0.2 and 0.4 give (0.6 + 0.2 + 0.4) / 2 = 0.6.
        if (AppUtils.hasDescriptor(contextRef.get(), 1, course)) {
            mediaScore = computeMediaScore();
            courseAverage[0] += mediaScore;
            courseAverage[1] += mediaScore;
            progressSaver.saveCourseProgress(contextRef.get(), course, mediaScore);
        }

        float levelCount = 0f;
        LevelStates stateStore = new LevelStates(contextRef.get());
        if (AppUtils.hasDescriptor(contextRef.get(), 2, course)) {
            scoreHelper = new ProgressTask(contextRef.get(), course).new ProgressUpdater();
            int countRows = 0;
            for (LevelStates.LevelRecord record : stateStore.getLevelRecords(course, 2)) {
                float[] stats = computeTopicAverages(2, String.valueOf(record.getLevelId()));
                twoAverage[0] += stats[0];
                twoAverage[1] += stats[1];
                twoAverage[2] += stats[2];

                courseAverage[0] += stats[0];
                courseAverage[1] += stats[1];
                courseAverage[2] += stats[2];

                progressSaver.saveLevelProgress(contextRef.get(), course, 2, String.valueOf(record.getLevelId()), stats);
                countRows++;
                levelCount++;
            }
            // Division is skipped when all three sums are zero, which also covers an app without
            // rows, where countRows is 0.
            if (twoAverage[0] > 0 || twoAverage[1] > 0 || twoAverage[2] > 0) {
                twoAverage[0] /= countRows;
                twoAverage[1] /= countRows;
                twoAverage[2] /= countRows;
            }
        }

        if (AppUtils.hasDescriptor(contextRef.get(), 3, course)) {
            scoreHelper = new ProgressTask(contextRef.get(), course).new ProgressUpdater();
            int countRows = 0;
            for (LevelStates.LevelRecord record : stateStore.getLevelRecords(course, 3)) {
                float[] stats = computeTopicAverages(3, String.valueOf(record.getLevelId()));
                threeAverage[0] += stats[0];
                threeAverage[1] += stats[1];
                threeAverage[2] += stats[2];

                courseAverage[0] += stats[0];
                courseAverage[1] += stats[1];
                courseAverage[2] += stats[2];

                progressSaver.saveLevelProgress(contextRef.get(), course, 3, String.valueOf(record.getLevelId()), stats);
                countRows++;
                levelCount++;
            }
            if (threeAverage[0] > 0 || threeAverage[1] > 0 || threeAverage[2] > 0) {
                threeAverage[0] /= countRows;
                threeAverage[1] /= countRows;
                threeAverage[2] /= countRows;
            }
        }

        // The course average divides by the number of levels of both apps together, not by the
        // number of apps.
        if (levelCount > 0 && (courseAverage[0] > 0 || courseAverage[1] > 0 || courseAverage[2] > 0)) {
            courseAverage[0] /= levelCount;
            courseAverage[1] /= levelCount;
            courseAverage[2] /= levelCount;
        }

        // Decayed progress uses the capped unlocked ID lists from LevelStates, independent of the
        // rows averaged above.
        float wordsProgress = new ProgressTask(contextRef.get(), course).getDecayedProgress(2, stateStore.getUnlockedLevelIds(2));
        float phrasesProgress = new ProgressTask(contextRef.get(), course).getDecayedProgress(3, stateStore.getUnlockedLevelIds(3));

        AppPreferences.setBatteryStat(contextRef.get(), course, 2, wordsProgress);
        AppPreferences.setBatteryStat(contextRef.get(), course, 3, phrasesProgress);

        // Records the course and its first course average as a custom key in crash reports.
        FirebaseCrashlytics.getInstance().setCustomKey("ureiovnerv", course + " " + courseAverage[0]);
        return new LevelResult(mediaScore, twoAverage, threeAverage, courseAverage);
    }

    @Override
    public void onPostExecute(LevelResult result) {
        // Runs on the main thread; without a registered listener the result is dropped.
        if (holder != null && holder.getListener() != null) {
            holder.getListener().onResult(result);
        }
    }

    /**
     * App 2 reads the words database and any other value the phrases database; a failing query
     * returns whatever IDs were read before the failure.
     */
    public final ArrayList<Integer> loadSubtopicIds(int app, String levelIds, int topic) {
        BaseDatabase database;
        if (app == 2) {
            database = WordsDatabase.getInstance(contextRef.get());
        } else {
            database = PhrasesDatabase.getInstance(contextRef.get());
        }
        ArrayList<Integer> subcategoryIds = new ArrayList<>();
        try {
            String query = "Select SubtopicID from Groups where LevelID in (" + levelIds + ") and TopicID = " + topic;
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        subcategoryIds.add(cursor.getInt(0));
                    }
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return subcategoryIds;
    }

    /**
     * Topics come from the constructor's ID list for the app, while subtopics are limited to
     * levelIds, so a topic with no subtopic in these levels is left out of the average rather than
     * counted as zero.
     */
    public final float[] computeTopicAverages(int app, String levelIds) {
        float[] average = new float[3];
        try {
            ArrayList<Integer> topicIds = new ArrayList<>();
            String topicQuery = "Select TopicID from Topics where TopicID in " +
                    "(Select TopicID from Groups where LevelID in (" + (app == 2 ? levelIdsForTwo : levelIdsForThree) + "))" +
                    " order by OrderID";
            BaseDatabase topicDb = app == 2 ? WordsDatabase.getInstance(contextRef.get()) : PhrasesDatabase.getInstance(contextRef.get());
            Cursor topicCursor = topicDb.rawQuery(topicQuery);
            if (topicCursor != null) {
                if (topicCursor.getCount() > 0) {
                    for (topicCursor.moveToFirst(); !topicCursor.isAfterLast(); topicCursor.moveToNext()) {
                        topicIds.add(topicCursor.getInt(0));
                    }
                }
                topicCursor.close();
            }

            if (!topicIds.isEmpty()) {
                ArrayList<float[]> topicAverages = new ArrayList<>();
                for (int topicId : topicIds) {
                    ArrayList<Integer> subcategoryIds = loadSubtopicIds(app, levelIds, topicId);
                    if (!subcategoryIds.isEmpty()) {
                        float[] topicAverage = new float[3];
                        for (int subcategoryId : subcategoryIds) {
                            float[] scores = scoreHelper.computeStats(app, topicId, subcategoryId, levelIds);
                            topicAverage[0] += scores[0];
                            topicAverage[1] += scores[1];
                            topicAverage[2] += scores[2];
                        }
                        // Each topic takes the mean over its subtopics, and averageVectors then
                        // takes the mean over topics; subtopic values 0.2 and 0.6 give 0.4 for one
                        // topic, and topics at 0.4 and 0.8 give 0.6.
                        topicAverage[0] /= subcategoryIds.size();
                        topicAverage[1] /= subcategoryIds.size();
                        topicAverage[2] /= subcategoryIds.size();

                        topicAverages.add(topicAverage);
                    }
                }
                if (!topicAverages.isEmpty()) {
                    average = averageVectors(app, topicAverages);
                }
            }
        } catch (IllegalStateException ignored) {
        }
        return average;
    }

    /**
     * For app 1 only the first component is summed and the result has length 1; an empty list
     * would divide by zero, so both callers check it first.
     */
    public final float[] averageVectors(int app, ArrayList<float[]> topicAverages) {
        float[] average = new float[app == 1 ? 1 : 3];
        for (float[] topicAvg : topicAverages) {
            average[0] += topicAvg[0];
            if (app != 1) {
                average[1] += topicAvg[1];
                average[2] += topicAvg[2];
            }
        }
        average[0] /= topicAverages.size();
        if (app != 1) {
            average[1] /= topicAverages.size();
            average[2] /= topicAverages.size();
        }
        return average;
    }

    /**
     * Creates the holder lazily, so setResultListener works regardless of when the holder is first
     * needed.
     */
    public final ListenerHolder getHolder() {
        if (holder != null) return holder;
        else {
            holder = new ListenerHolder();
            return holder;
        }
    }

    public final float computeMediaScore() {

        float result = 0f;
        try {
            ArrayList<Integer> parents = new ArrayList<>();

            // Uses the course from AppUtils.getCourseId rather than the course parameter passed to
            // doInBackground.
            String mediaQuery = "Select MediaID from Media where ParentMediaID in(Select MediaID from Media where LanguageID = "
                    + AppUtils.getCourseId(contextRef.get()) + " and TypeID = 5 and (InfoN1 = 1 or InfoN1 = 2))";
            Cursor mediaCursor = AppUtils.getDatabase(contextRef.get(), 1).rawQuery(mediaQuery);

            if (mediaCursor != null) {
                if (mediaCursor.getCount() > 0) {
                    for (mediaCursor.moveToFirst(); !mediaCursor.isAfterLast(); mediaCursor.moveToNext()) {
                        parents.add(mediaCursor.getInt(0));
                    }
                }
                mediaCursor.close();

                ArrayList<float[]> scores = new ArrayList<>();
                DashboardBuilder tracker = new DashboardBuilder(contextRef.get(), 1);
                for (int parent : parents) {
                    float[] avg = new float[1];
                    // Each child media contributes its active progress from DashboardBuilder as
                    // one sample; the score is their plain mean, and 0 when none are found.
                    avg[0] = tracker.getTopicProgress(contextRef.get(), null, parent).getActiveProgress();
                    scores.add(avg);
                }

                if (!scores.isEmpty()) {
                    result = averageVectors(1, scores)[0];
                }
            }
        } catch (IllegalStateException ignored) {
        }

        return result;
    }

    public void setResultListener(ResultListener listener) {
        getHolder().setListener(listener);
    }

    public interface ResultListener {

        void onResult(LevelResult average);
    }

    /**
     * Gives the task one mutable slot for its listener, filled through setResultListener and read
     * in onPostExecute.
     */
    public static class ListenerHolder {
        public ResultListener listener;

        ResultListener getListener() {
            return listener;
        }

        ResultListener setListener(ResultListener listener) {
            this.listener = listener;
            return listener;
        }
    }
}
