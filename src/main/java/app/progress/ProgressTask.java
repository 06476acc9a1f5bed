/*
 * Saves a batch of game answers into per-item progress rows on a background thread. After the save
 * it marks word and phrase progress as not synchronized, starts one upload for each, posts an
 * event and tells an optional listener. The same instance also answers progress questions: its
 * read methods build SQL from the shared fields languageId, appId, restrictedMode, fullAccess and
 * adultFilter. They run that SQL against the user progress database or the content databases and
 * turn the rows into ratios, day counts, battery groups and topic trees. The flags are set by
 * init, so the constructor that skips init leaves them at their declared defaults. The inner
 * ProgressUpdater writes the rows, and getLevelBucket maps a review cycle and a count of elapsed
 * days to the bucket that several readers test.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.norvotix.french6000.R;

import app.db.course.CourseSyncTask;
import app.db.course.FavoritesRepository;
import app.model4.GameSettings;
import app.model4.LabelScore;
import app.model4.LessonItem;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.events.DownloadEvent;
import app.events.ActionEvent;
import model.GameItem;
import model.BatteryItem;
import model.ProgressItem;
import model.SubtopicData;
import model.TopicData;
import org.greenrobot.eventbus.EventBus;
import score.ScoreResult;
import app.sync.ProgressUploader;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An AsyncTask with no input and no result. The public fields below hold the state that the save
 * path and the query helpers share. Every database and resource access calls contextRef.get(), so
 * the context must still be reachable whenever one of these methods runs.
 */
public class ProgressTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so the task does not keep the context alive. Each access calls get() again
     * rather than caching the context.
     */
    public WeakReference<Context> contextRef;
    /**
     * Goes into every progress query as the languageID filter. The query builders also use it to
     * name the Words_ or Phrases_ translation schema that is joined as langPhrases.
     */
    public int languageId;

    /**
     * The answers that doInBackground passes to saveProgress. countMatchingItems reads it too, so
     * in mode 8 the result of filterBits depends on this list.
     */
    public ArrayList<GameItem> items;
    /**
     * Set by init from AppUtils.getCurrentIndex. It names the Words_ or Phrases_ schema that the
     * query builders join as localPhrases, and it stays 0 when init is not called.
     */
    public int appId;
    /**
     * Defaults to 8. When mode is 8, filterBits may clear one more game bit. When mode is 10,
     * saveProgress records each answer through FavoritesRepository instead of writing progress
     * rows, then starts a CourseSyncTask.
     */
    public int mode = 8;
    /**
     * Created lazily by getListenerHolder. While it is null, neither progress nor completion
     * callbacks are sent.
     */
    public ListenerHolder listenerHolder;
    /**
     * Set to false by init when AppUtils.areLanguagesSimilar returns true. A false value clears
     * extra game bits in filterBits and makes computeStats skip countUnknown.
     */
    public boolean fullAccess = true;
    /**
     * True when the user's jump step is 1, but init forces it back to false whenever fullAccess is
     * false.
     */
    public boolean restrictedMode;
    /**
     * When true, saveProgress posts a DownloadEvent for each item that has no timestamp of its
     * own.
     */
    public boolean shouldUpdate = true;
    /**
     * True when the settings channel id is 1. The query builders then add a join on the base Words
     * or Phrases table that keeps only rows with Adult != 1.
     */
    public boolean adultFilter = false;
    /**
     * Counts saveProgress attempts across recursive retries. It is reset to 0 once a pass succeeds
     * or the retry limit has been passed.
     */
    public int retryCount = 0;
    /**
     * Only read in mode 10, where it and extraLabel are passed to
     * FavoritesRepository.recordAnswer.
     */
    public int extraId;
    public String extraLabel;

    /**
     * Goes through getListenerHolder so the holder exists before the listener is stored in it.
     * From then on, saveProgress and onPostExecute call this listener.
     */
    public void setListener(ProgressListener listener) {
        ListenerHolder.setListener(getListenerHolder(), listener);
    }

    /**
     * Builds a task for queries only: items stays null. If such a task is executed, saveProgress
     * writes nothing, but onPostExecute still marks sync status and starts the uploads.
     */
    public ProgressTask(Context context, int languageId) {
        init(context, languageId);
    }

    /**
     * Does not call init. appId stays 0, mode stays 8, and fullAccess, restrictedMode and
     * adultFilter keep their defaults of true, false and false.
     */
    public ProgressTask(Context context, int languageId, ArrayList<GameItem> gameItems, boolean update) {
        contextRef = new WeakReference<>(context);
        this.languageId = languageId;
        this.items = gameItems;
        this.shouldUpdate = update;
    }

    /**
     * Sets items and mode before init. init only touches the context, the language and the flags
     * derived from settings, so these values survive the call.
     */
    public ProgressTask(Context context, int languageId, ArrayList<GameItem> gameItems, int mode) {
        this.items = gameItems;
        this.mode = mode;
        init(context, languageId);
    }

    /**
     * Also stores extraId and extraLabel, which saveProgress reads only in mode 10.
     */
    public ProgressTask(Context context, int languageId, ArrayList<GameItem> gameItems, int mode, int extraId, String extraLabel) {
        this.items = gameItems;
        this.mode = mode;
        this.extraId = extraId;
        this.extraLabel = extraLabel;
        init(context, languageId);
    }

    /**
     * Derives the access flags from the current user's GameSettings and returns this so calls can
     * be chained. It has a side effect: when fullAccess comes out false, it writes jump step 0
     * back into the settings, so later tasks also see restrictedMode as false.
     */
    public ProgressTask init(Context context, int languageId) {
        contextRef = new WeakReference<>(context);
        this.languageId = languageId;
        appId = AppUtils.getCurrentIndex(context);

        GameSettings gameSettings = AppPreferences.getSettingsForCurrentUser(context);

        fullAccess = !AppUtils.areLanguagesSimilar(context);
        restrictedMode = gameSettings.getJumpStep() == 1;
        adultFilter = gameSettings.getChannelId() == 1;

        // Worked case: the stored jump step is 1 and the languages are similar. fullAccess becomes
        // false, restrictedMode is first true and then false here, and the saved jump step becomes
        // 0.
        if (!fullAccess) {
            gameSettings.setJumpStep(context, 0);
            restrictedMode = false;
        }

        return this;
    }

    @Override
    public Void doInBackground(Void... params) {
        new ProgressUpdater().saveProgress(items);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        AppPreferences.setSynchronizationStatus(contextRef.get(), languageId, 2, false);
        AppPreferences.setSynchronizationStatus(contextRef.get(), languageId, 3, false);

        new ProgressUploader(contextRef.get()).execute(languageId, 2, 3);
        new ProgressUploader(contextRef.get()).execute(languageId, 3, 3);

        EventBus.getDefault().post(new ActionEvent(16));

        if (listenerHolder != null) {
            ListenerHolder.getListener(listenerHolder).onComplete();
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        cancel(true);
    }

    /**
     * Reads the stored progress for one course and app from the totalProgress table and takes only
     * the first row. It returns 0 when there is no row, when the cursor is null or when any
     * exception is thrown.
     */
    public final float getTotalProgress(int type, int app) {
        float result = 0;
        try {
            BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());
            String query = "Select progress from totalProgress where course = " + type + " and app = " + app;
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getFloat(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Averages the totals of apps 1 to 3, counting only the apps for which AppUtils.hasDescriptor
     * is true for this course. Example: descriptors exist for apps 1 and 3 with totals 0.5 and
     * 0.3, so the result is (0.5 + 0.3) / 2 = 0.4, and app 2's total is ignored even if it is
     * nonzero.
     */
    public float getAlphabetProgress(int course) {
        float a1 = getTotalProgress(course, 1);
        float a2 = getTotalProgress(course, 2);
        float a3 = getTotalProgress(course, 3);

        float progress = 0;

        int c = 0;
        if (AppUtils.hasDescriptor(contextRef.get(), 1, course)) {
            progress += a1;
            c++;
        }
        if (AppUtils.hasDescriptor(contextRef.get(), 2, course)) {
            progress += a2;
            c++;
        }
        if (AppUtils.hasDescriptor(contextRef.get(), 3, course)) {
            progress += a3;
            c++;
        }
        // A positive sum can only come from at least one matched descriptor, so c is at least 1
        // whenever this division runs. With no progress at all, the result stays 0.
        if (progress > 0) {
            progress /= c;
        }

        return progress;
    }

    /**
     * Returns the share of a group's items that are not in an active review bucket. First the
     * presentation query yields the item ids as a label and their count as a score. Then the state
     * rows are read: each row with a nonzero correct-answer date whose bucket is neither 0 nor 5
     * is counted. The result is 1 minus counted/total. Example: 10 items, 4 of them counted, gives
     * 0.6. The method returns -1 when the count is 0, the cursor is null, no state rows exist or
     * an exception is thrown.
     */
    public float getDecayedProgress(int type, String groupIds) {

        try {
            LabelScore labelScore = AppUtils.getIdsForQuery(contextRef.get(), type, buildPresentationQuery(type, groupIds));

            float score;
            Cursor cursor;
            // The assignment inside the condition means the user database is only queried when the
            // group has at least one item. Otherwise score becomes -1.
            if (labelScore.getScore() > 0
                    && (cursor = LanguageUserDatabase.getUserInstance(contextRef.get()).rawQuery(buildStateQuery(type, groupIds, labelScore))) != null) {
                if (cursor.getCount() > 0) {
                    long nowDate = AppUtils.getNetworkTime();

                    cursor.moveToFirst();
                    score = 0;
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(1) != 0) {
                            long correctDate = cursor.getLong(1);
                            // Whole days, truncated by integer division. For example, 36 hours
                            // gives 1 day.
                            int elapsedDays = (int) ((nowDate - correctDate) / (24 * 60 * 60 * 1000));

                            int pState = new ProgressQueries().getLevelBucket(cursor.getInt(2), elapsedDays);

                            if (pState != 0 && pState != 5) {
                                score++;
                            }
                        }
                        cursor.moveToNext();
                    }
                } else {
                    // With no state rows the method returns -1 rather than 1, so a group in which
                    // nothing has been studied reports no data.
                    score = -1;
                }
                cursor.close();
            } else {
                score = -1;
            }

            if (score >= 0) {
                return 1 - (score / labelScore.getScore());
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * Averages the first row of the stats query across all of its columns. Only an average of
     * exactly 1 also fetches the activity bucket. Example: columns 1, 1 and 0.5 give 0.833, and
     * the activity state stays 0. Any exception leaves the result at progress 0 and state 0.
     */
    public ScoreResult computeScore(int wp, int type) {
        ScoreResult scoreResult = new ScoreResult(0f, 0);

        try {
            String query = new ProgressQueries().buildStatsQuery(languageId, type, String.valueOf(wp), restrictedMode, fullAccess, 1, false);
            BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    float progress = 0;
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        progress += cursor.getFloat(i);
                    }
                    scoreResult.setProgress(progress / cursor.getColumnCount());
                }
                cursor.close();
            }

            if (scoreResult.getProgress() == 1) {
                scoreResult.setActivityState(getActivityScore(type, wp));
            }
        } catch (Exception ignored) {
        }

        return scoreResult;
    }

    /**
     * Does the same work as computeScore for each id, sharing one ProgressQueries and one database
     * handle. An id whose query throws is left out, so the list can be shorter than the input and
     * positions may not match; each ScoreResult carries its own id. A null or empty input gives an
     * empty list.
     */
    public ArrayList<ScoreResult> computeScores(ArrayList<Integer> wps, int type) {

        ArrayList<ScoreResult> scoreResults = new ArrayList<>();

        if (wps != null && !wps.isEmpty()) {
            ProgressQueries queries = new ProgressQueries();

            BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());

            for (Integer wp : wps) {
                try {

                    ScoreResult scoreResult = new ScoreResult((int) wp, 0f, 0);

                    String query = queries.buildStatsQuery(languageId, type, String.valueOf(wp), restrictedMode, fullAccess, 1, false);
                    Cursor cursor = database.rawQuery(query);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            float progress = 0;
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                progress += cursor.getFloat(i);
                            }

                            scoreResult.setProgress(progress / cursor.getColumnCount());
                        }
                        cursor.close();
                    }

                    if (scoreResult.getProgress() == 1) {
                        scoreResult.setActivityState(getActivityScore(type, wp));
                    }

                    scoreResults.add(scoreResult);

                } catch (Exception ignored) {
                }
            }
        }

        return scoreResults;
    }

    /**
     * Returns the bucket of the last matching row that has a nonzero correct-answer date, or 0
     * when there is no such row. A matching row is in review, with activityState != 0 and
     * activityCycle > 0, and is not marked known. Example: an answer 3 days ago at cycle 2 gives
     * getLevelBucket(2, 3).
     */
    public final int getActivityScore(int type, int wordId) {
        int score = 0;
        try {
            long curTime = AppUtils.getNetworkTime();
            String query = "Select activityCorrectAnswerDate, activityCycle from " + ProgressQueries.getTableName(type) +
                    " where languageID = " + languageId + " and p_WP_ID = " + wordId + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
            BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getLong(0) != 0) {
                            // 86400000 is the number of milliseconds in a day, and the division
                            // truncates to whole days.
                            int elapsedDays = (int) ((curTime - cursor.getLong(0)) / 86400000L);
                            score = new ProgressQueries().getLevelBucket(cursor.getInt(1), elapsedDays);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
        }
        return score;
    }

    /**
     * Returns a pair: index 0 counts distinct calendar days and index 1 counts completed
     * subtopics. First it collects, from the alphabet database, the child media ids of type-5
     * media whose InfoN1 equals groupId, as a comma-separated list. Then it sums progress per
     * subtopic in progressAbc for topics in that list, ordered by DataTime. A subtopic counts when
     * its summed progress is at least 1.
     */
    public int[] getMediaStats(int groupId) {
        int[] stats = new int[2];

        BaseDatabase languageDb = LanguageUserDatabase.getUserInstance(contextRef.get());
        BaseDatabase alphabetDb = AlphabetDatabase.getInstance(contextRef.get());

        String query = "Select MediaID from Media where ParentMediaID in (Select MediaID from Media where languageID = " + languageId + " and TypeID = 5 and InfoN1 = " + groupId + ")";
        Cursor mediaCursor = alphabetDb.rawQuery(query);
        String subTopicIds = "";
        if (mediaCursor != null) {
            if (mediaCursor.getCount() > 0) {
                mediaCursor.moveToFirst();
                while (!mediaCursor.isAfterLast()) {
                    subTopicIds += mediaCursor.getString(0);

                    if (!mediaCursor.isLast()) {
                        subTopicIds += ", ";
                    }

                    mediaCursor.moveToNext();
                }
            }
            mediaCursor.close();
        }

        Cursor cursor = languageDb.rawQuery("SELECT SubtopicID, SUM(Progress), DataTime from progressAbc where languageID = " + languageId + " and DataTime > 0 and TopicID in (" + subTopicIds + ") group by SubtopicID order by DataTime ASC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                long prevTime = 0;

                Calendar calendar = AppUtils.getDefaultCalendar();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                // The try wraps the whole loop, so a date parse failure stops the counting and
                // keeps the partial counts.
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getFloat(1) >= 1) {
                            // Formatting the time to yyyy-MM-dd and parsing it back drops the time
                            // of day. Example: completions at 09:00 and 18:00 on one day and one
                            // the next day give [2, 3]. Comparing only with the previous row works
                            // because the rows are sorted by DataTime, so equal days are adjacent.
                            calendar.setTime(dateFormat.parse(dateFormat.format(new Date(cursor.getLong(2)))));

                            if (prevTime != calendar.getTimeInMillis()) {
                                stats[0]++;
                            }
                            stats[1]++;

                            prevTime = calendar.getTimeInMillis();
                        }

                        cursor.moveToNext();
                    }
                } catch (Exception ignored) {
                }
            }
            cursor.close();
        }

        return stats;
    }

    /**
     * Returns a pair: index 0 counts distinct learned days and index 1 counts learned items. The
     * query groups by p_WP_ID, so the row count is the number of items. Days are counted as in
     * getMediaStats, by cutting each learnedDay to its date and comparing it with the previous
     * row. Any exception leaves the counts reached so far.
     */
    public int[] getLearnedDayStats(int type) {
        int[] stats = new int[2];
        try {
            BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());

            // Type 2 uses the words file and any other type the phrases file. The ".db" suffix is
            // removed, so the name passed on is, for example, FEL_Words.
            String languageDbName = type == 2 ? "FEL_Words.db" : "FEL_Phrases.db";
            languageDbName = languageDbName.replace(".db", "");

            String query = "SELECT learnedDay " +
                    "   FROM Groups AS g " +
                    "   LEFT JOIN GroupRelations AS gr ON g.GroupID = gr.GroupID " +
                    "   LEFT JOIN Presentations AS p ON p.PresentationID = gr.PresentationID " +
                    "   LEFT JOIN " + (type == 2 ? "progressWords" : "progressPhrases") + " AS i ON i.p_WP_ID = p." + (type == 2 ? "WordID" : "PhraseID") + " " +
                    "   WHERE languageID = " + languageId + " and activityState != 0 AND activityCycle != 0 " +
                    "   and learnedDay != 0 and isKnow != 1 group by p_WP_ID " +
                    "   ORDER BY learnedDay ASC";

            // The attach must come before the query, because the Groups, GroupRelations and
            // Presentations tables it joins live in the content database rather than the user
            // database.
            database.attachDatabase(contextRef.get(), languageDbName);
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    stats[1] = cursor.getCount();

                    long prevTime = 0;

                    Calendar calendar = AppUtils.getDefaultCalendar();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            calendar.setTime(dateFormat.parse(dateFormat.format(new Date(cursor.getLong(0)))));

                            if (prevTime != calendar.getTimeInMillis()) {
                                stats[0]++;
                            }

                            prevTime = calendar.getTimeInMillis();

                            cursor.moveToNext();
                        }
                    } catch (Exception ignored) {
                    }
                }
                cursor.close();
            }
            database.detachDatabase(contextRef.get(), languageDbName);

        } catch (Exception ignored) {
        }

        return stats;
    }

    /**
     * Builds a topic-to-subtopic tree of the items to practise for one progress type. The default
     * branch, which also covers 6, selects rows in review and not known. Branch 8 selects the same
     * rows, limited to ids whose translation has a prefix. Branch 5 selects rows whose played bits
     * differ from their last-answer bits. Branch 4 selects rows with no activity state or cycle. A
     * subtopic appears only with its matched ids, and a topic only with at least one such
     * subtopic. totalWp sums the kept ids per topic.
     */
    public ArrayList<ProgressItem> loadGames(int type, String topicIn, int progressType) {

        ArrayList<ProgressItem> mainList = new ArrayList<>();

        GameSettings gameSettings = AppPreferences.getSettingsForCurrentUser(contextRef.get());

        int langId = AppUtils.getCurrentIndex(contextRef.get());
        // The enabled games are only used in the bit checks for progress types 4 and 5.
        ArrayList<LessonItem> enabledGames = AppUtils.getGameList(contextRef.get(), langId, type, 9, progressType, gameSettings.getJumpStep(), 3);

        // One try covers the whole walk, so an exception keeps the topics already added and drops
        // the rest.
        try {
            ArrayList<TopicData> topics = loadTopics(type, topicIn);
            for (TopicData topic : topics) {

                ArrayList<ProgressItem> subList = new ArrayList<>();
                int totalWp = 0;
                for (SubtopicData subtopic : topic.getSubtopics()) {
                    ArrayList<String> wordsIds = new ArrayList<>();

                    if (!subtopic.getWordIds().isEmpty()) {
                        // Arrays.toString gives "[1, 2, 3]", and swapping the brackets turns it
                        // into "(1, 2, 3)" for the SQL IN clause.
                        String wpString = Arrays.toString(subtopic.getWordIds().toArray(new String[subtopic.getWordIds().size()])).replace("[", "(").replace("]", ")");

                        BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());
                        String query = null;

                        switch (progressType) {

                            default: {
                                query = "Select distinct p_WP_ID from " + ProgressQueries.getTableName(type) + " where languageID = "
                                        + languageId + " and p_WP_ID in " + wpString + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                                break;
                            }

                            case 8: {
                                ArrayList<String> prefixIdsList = loadPrefixWordIds(wpString);

                                // When no id has a prefix, query stays null and this subtopic gets
                                // no ids.
                                if (!prefixIdsList.isEmpty()) {
                                    String newIds = Arrays.toString(prefixIdsList.toArray(new String[prefixIdsList.size()])).replace("[", "(").replace("]", ")");
                                    query = "Select distinct p_WP_ID from " + ProgressQueries.getTableName(type) + " where languageID = "
                                            + languageId + " and p_WP_ID in " + newIds + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                                }
                                break;
                            }

                            case 5: {
                                query = "Select distinct p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from " + ProgressQueries.getTableName(type) + " where languageID = "
                                        + languageId + " and p_WP_ID in " + wpString + " and (gamesPlayedStatus - gamesLastAnswerStatus) > 0 and isKnow != 1";
                                break;
                            }

                            case 4: {
                                query = "Select distinct p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from " + ProgressQueries.getTableName(type) + " where languageID = "
                                        + languageId + " and p_WP_ID in " + wpString + " and activityState == 0 and activityCycle == 0 and isKnow != 1";
                                break;
                            }
                        }

                        if (query != null) {
                            Cursor cursor = database.rawQuery(query);
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    ArrayList<String> wordIdsList = new ArrayList<>();

                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {

                                        // For types 6 and 8, every returned id is taken as is. For
                                        // types 4 and 5, an id is kept only if some enabled game's
                                        // bit is missing from the best-answer bits (type 4) or the
                                        // last-answer bits (type 5).
                                        if (progressType == 6 || progressType == 8) {
                                            wordIdsList.add(cursor.getString(0));
                                        } else {
                                            int bestAnswers = cursor.getInt(1);
                                            int lastAnswers = cursor.getInt(2);

                                            for (LessonItem lessonItem : enabledGames) {
                                                int gameBit = AppUtils.getFlagMask(type, lessonItem.getGameId());
                                                // Example: a game bit of 4 and best-answer bits of
                                                // 3. 3 & 4 is 0, so the game is missing and the id
                                                // is kept. The break that follows adds each id at
                                                // most once.
                                                boolean missingFromBest = progressType == 4 && (bestAnswers & gameBit) == 0;
                                                boolean missingFromLast = progressType == 5 && (lastAnswers & gameBit) == 0;

                                                if (missingFromBest || missingFromLast) {
                                                    wordIdsList.add(cursor.getString(0));
                                                    break;
                                                }
                                            }
                                        }

                                        cursor.moveToNext();
                                    }

                                    // wordsIds is only replaced by a non-empty list, so a subtopic
                                    // with no matching rows is skipped below.
                                    if (!wordIdsList.isEmpty()) {
                                        wordsIds = wordIdsList;
                                        totalWp += wordIdsList.size();
                                    }
                                }

                                cursor.close();
                            }
                        }
                    }

                    if (!wordsIds.isEmpty()) {
                        subList.add(new ProgressItem(subtopic.getId(), subtopic.getName(), subtopic.getIconId(), wordsIds.size(), 0, wordsIds));
                    }
                }

                if (!subList.isEmpty()) {
                    mainList.add(new ProgressItem(topic.getId(), topic.getName(), topic.getIconId(), totalWp, 0, false, subList));
                }
            }

        } catch (Exception e) {
        }

        //single
        if (mainList.size() == 1 && mainList.get(0).getChildren().size() == 1) {
            // When the tree has exactly one topic with exactly one subtopic, both are set to state
            // 1 and the topic is flagged single.
            mainList.get(0).setSingle(true);
            mainList.get(0).setState(1);
            mainList.get(0).getChildren().get(0).setState(1);
        }

        return mainList;
    }

    /**
     * Loads word ids for which prefix is available
     *
     * @param ids - WordTranslations ids
     * @return Word IDs list
     */
    public final ArrayList<String> loadPrefixWordIds(String ids) {
        ArrayList<String> wordIds = new ArrayList<>();

        BaseDatabase database = WordsDatabase.getInstance(contextRef.get());
        String appTemp = "Words_" + AppUtils.getLanguageId2(contextRef.get());
        // The query names the attached Words_ schema for AppUtils.getLanguageId2, so the attach
        // must come first. The ids argument must already be a parenthesized list such as "(1, 2)",
        // because it is inserted directly after "in".
        database.attachDatabase(contextRef.get(), appTemp);

        String query = "Select distinct WordID from " + appTemp + ".WordTranslations where LanguageID = "
                + AppUtils.getLanguageId2(contextRef.get())
                + " and WordID in " + ids + " and length(Prefix) > 0";

        Cursor cursor = database.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    wordIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return wordIds;
    }

    /**
     * Lists the topics that have a translation in the current app language. For each topic it adds
     * the subtopics used by the given levels, each with its item ids from buildSubtopicQuery. A
     * topic with no subtopics is dropped, but a subtopic with zero ids is kept. Icons are found by
     * name: for example, type 2 with topic 7 looks up "d_words_top_7".
     */
    public final ArrayList<TopicData> loadTopics(int type, String groupIds) {
        ArrayList<TopicData> items = new ArrayList<>();

        int langId = AppUtils.getCurrentIndex(contextRef.get());
        String query = "Select a.TopicID, b.LanguageTranslation from " +
                "(Select TopicID from Topics group by TopicID) as a Join " +
                "TopicTranslations as b on b.TopicID = a.TopicID and LanguageID = " + langId;

        BaseDatabase database = AppUtils.getDatabaseForApp(contextRef.get(), type);
        Cursor topicCursor = database.rawQuery(query);

        if (topicCursor != null) {
            if (topicCursor.getCount() > 0) {

                topicCursor.moveToFirst();
                while (!topicCursor.isAfterLast()) {
                    int topicId = topicCursor.getInt(0);
                    String topicName = topicCursor.getString(1);
                    int topicIcon = AppUtils.getDrawableId(contextRef.get(), (type == 2 ? "d_words_top_" : "d_ph_top_") + topicId);

                    ArrayList<SubtopicData> subtopics = new ArrayList<>();

                    // groupIds is a bare comma-separated list, such as "1,2", because the query
                    // wraps it in parentheses itself.
                    String subQuery = "Select sub.SubtopicID, tr.LanguageTranslation from " +
                            "(Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (" + groupIds + ") group by SubtopicID) as sub Join " +
                            "SubtopicTranslations as tr on LanguageID = " + langId + " and sub.SubtopicID = tr.SubtopicID";

                    Cursor subtopicCursor = database.rawQuery(subQuery);
                    if (subtopicCursor != null) {
                        if (subtopicCursor.getCount() > 0) {

                            subtopicCursor.moveToFirst();
                            while (!subtopicCursor.isAfterLast()) {

                                int subtopicId = subtopicCursor.getInt(0);
                                String subtopicName = subtopicCursor.getString(1);
                                int subtopicImgId = AppUtils.getDrawableId(contextRef.get(), (type == 2 ? "d_words_sub_" : "d_ph_sub_") + subtopicId);

                                ArrayList<String> ids = new ArrayList<>();

                                Cursor idsCursor = database.rawQuery(buildSubtopicQuery(type, topicId, subtopicId, groupIds));
                                if (idsCursor != null) {
                                    if (idsCursor.getCount() > 0) {
                                        idsCursor.moveToFirst();
                                        while (!idsCursor.isAfterLast()) {
                                            ids.add(idsCursor.getString(0));
                                            idsCursor.moveToNext();
                                        }
                                    }
                                    idsCursor.close();
                                }

                                subtopics.add(new SubtopicData(subtopicId, subtopicName, subtopicImgId, ids));
                                subtopicCursor.moveToNext();
                            }
                        }

                        subtopicCursor.close();
                    }

                    if (!subtopics.isEmpty()) {
                        items.add(new TopicData(topicId, topicName, topicIcon, subtopics));
                    }

                    topicCursor.moveToNext();
                }
            }
            topicCursor.close();
        }

        return items;
    }

    /**
     * Selects the ids of items presented in groups of the given levels. The inner joins keep only
     * items that have translations in both the appId and the languageId schema. Example: type 2,
     * appId 1 and languageId 5 join Words_1.WordTranslations and Words_5.WordTranslations. When
     * adultFilter is set, rows with Adult = 1 are excluded as well.
     */
    public final String buildPresentationQuery(int type, String groupIds) {
        String localPhrases = type == 2 ? "Words_" + appId + ".WordTranslations" :
                "Phrases_" + appId + ".PhraseTranslations";

        String langPhrases = type == 2 ? "Words_" + languageId + ".WordTranslations" :
                "Phrases_" + languageId + ".PhraseTranslations";

        String id = type == 2 ? "WordID" : "PhraseID";
        String baseIds = type == 2 ? "Words" : "Phrases";

        return "Select a." + id + " from " +
                "(Select " + id + " from Presentations where PresentationID in " +
                "(Select PresentationID from GroupRelations where GroupID in " +
                "(Select GroupID from Groups where LevelID in (" + groupIds + ")))) as a Join " +

                localPhrases + " as b on b." + id + " = a." + id + " Join " +

                langPhrases + " as c on c." + id + " = a." + id +
                (adultFilter ? " Join " + baseIds + " as d on d." + id + " = a." + id + " and Adult != 1" : "");
    }

    /**
     * Works like buildPresentationQuery, but the ids are also limited to translationIds. That
     * argument is inserted after "in" without added parentheses, so it must be a parenthesized
     * list such as "(3,8)", as loadLearnedIds builds it.
     */
    public final String buildWordIdQuery(int type, String groupIds, String translationIds) {
        String localPhrases = type == 2 ? "Words_" + appId + ".WordTranslations" :
                "Phrases_" + appId + ".PhraseTranslations";

        String langPhrases = type == 2 ? "Words_" + languageId + ".WordTranslations" :
                "Phrases_" + languageId + ".PhraseTranslations";

        String id = type == 2 ? "WordID" : "PhraseID";
        String baseIds = type == 2 ? "Words" : "Phrases";

        return "Select a." + id + " from " +
                "(Select " + id + " from Presentations where " + id + " in " + translationIds + " and PresentationID in " +
                "(Select PresentationID from GroupRelations where GroupID in " +
                "(Select GroupID from Groups where LevelID in (" + groupIds + ")))) as a Join " +

                localPhrases + " as b on b." + id + " = a." + id + " Join " +

                langPhrases + " as c on c." + id + " = a." + id +
                (adultFilter ? " Join " + baseIds + " as d on d." + id + " = a." + id + " and Adult != 1" : "");
    }

    /**
     * Works like buildPresentationQuery, but the groups are also narrowed to one topic and
     * subtopic. Its id list feeds loadTopics, computeStats, computeKnownRatio and
     * computeGamesRatio.
     */
    public final String buildSubtopicQuery(int appType, int topicId, int subtopicId, String groupIds) {
        String localPhrases = appType == 2 ? "Words_" + appId + ".WordTranslations" :
                "Phrases_" + appId + ".PhraseTranslations";

        String langPhrases = appType == 2 ? "Words_" + languageId + ".WordTranslations" :
                "Phrases_" + languageId + ".PhraseTranslations";

        String id = appType == 2 ? "WordID" : "PhraseID";
        String baseIds = appType == 2 ? "Words" : "Phrases";

        return "Select a." + id + " from " +
                "(Select " + id + " from Presentations where PresentationID in " +
                "(Select PresentationID from GroupRelations where GroupID in " +
                "(Select GroupID from Groups where LevelID in (" + groupIds + ") and TopicID = " + topicId + " and SubtopicID = " + subtopicId + "))) as a Join " +

                localPhrases + " as b on b." + id + " = a." + id + " Join " +

                langPhrases + " as c on c." + id + " = a." + id +
                (adultFilter ? " Join " + baseIds + " as d on d." + id + " = a." + id + " and Adult != 1" : "");
    }

    /**
     * Sorts the items in review into four lists by bucket, 1 through 4. Rows with a zero
     * correct-answer date or zero state are skipped, and any other bucket, including 0 and 5, is
     * ignored. Only non-empty lists become BatteryItems, with ids 3 to 6 in that order. The first
     * three use the passive label filled with "1", "2" or "3"; the fourth uses the discharged
     * label.
     */
    public ArrayList<BatteryItem> buildBatteryGroups(int type, String groupIds) {
        long nowDate = AppUtils.getNetworkTime();

        ArrayList<BatteryItem> passivityList = new ArrayList<>();

        ArrayList<String> notCompleted = new ArrayList<>();
        ArrayList<String> lowCycle = new ArrayList<>();
        ArrayList<String> middleCycle = new ArrayList<>();
        ArrayList<String> highCycle = new ArrayList<>();

        BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());

        try {
            String query = buildStateQuery(type, groupIds, null);
            Cursor cursor = database.rawQuery(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Column 3 is activityState and column 1 is the correct-answer date, in
                        // the column order fixed by buildStateQuery.
                        if (cursor.getInt(1) != 0 && cursor.getInt(3) != 0) {
                            long correctDate = cursor.getLong(1);
                            int activityCycle = cursor.getInt(2);

                            int elapsedDays = (int) ((nowDate - correctDate) / (24 * 60 * 60 * 1000));

                            int pState = new ProgressQueries().getLevelBucket(activityCycle, elapsedDays);

                            switch (pState) {
                                case 1: {
                                    notCompleted.add(cursor.getString(0));
                                    break;
                                }
                                case 2: {
                                    lowCycle.add(cursor.getString(0));
                                    break;
                                }
                                case 3: {
                                    middleCycle.add(cursor.getString(0));
                                    break;
                                }
                                case 4: {
                                    highCycle.add(cursor.getString(0));
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }

        if (notCompleted.size() > 0) {
            passivityList.add(new BatteryItem(3, contextRef.get().getResources().getString(R.string.battery_state_passive, "1"), notCompleted, false));
        }
        if (lowCycle.size() > 0) {
            passivityList.add(new BatteryItem(4, contextRef.get().getResources().getString(R.string.battery_state_passive, "2"), lowCycle, false));
        }
        if (middleCycle.size() > 0) {
            passivityList.add(new BatteryItem(5, contextRef.get().getResources().getString(R.string.battery_state_passive, "3"), middleCycle, false));
        }
        if (highCycle.size() > 0) {
            passivityList.add(new BatteryItem(6, contextRef.get().getResources().getString(R.string.battery_state_passive_discharged), highCycle, false));
        }

        return passivityList;
    }

    /**
     * When labelScore is null, this runs the presentation query at once to get the id list, so
     * building the string already costs a database call. The result columns are, in order, id,
     * correct-answer date, cycle and state, and the readers depend on that order.
     */
    public final String buildStateQuery(int type, String groupIds, LabelScore labelScore) {
        LabelScore tempScore = labelScore == null ? AppUtils.getIdsForQuery(contextRef.get(), type, buildPresentationQuery(type, groupIds)) : labelScore;

        return "Select distinct p_WP_ID, " +
                "activityCorrectAnswerDate, activityCycle, activityState from " + ProgressQueries.getTableName(type) + " where languageID = " + languageId +
                " and activityState != 0 and activityCycle > 0 and isKnow != 1 and p_WP_ID in (" + tempScore.getLabel() + ")";
    }

    /**
     * Chooses a time window by index. Index 0 takes items learned before 180 days back from the
     * latest time. Index 1 takes items from the latest time up to the network time. Any other
     * index takes items from the latest time shifted by index days up to the latest time, so -7
     * covers the 7 days before it, while a positive index puts the start after the end and matches
     * nothing. The ids found are then filtered through buildWordIdQuery against the content
     * database.
     */
    public ArrayList<String> loadLearnedIds(int type, int index, String groupIds) {
        ArrayList<String> ids = new ArrayList<>();

        int firstDay = new ConfigFactory().getFirstDayOfWeek(contextRef.get());
        Calendar calendar = AppUtils.getDefaultCalendar();
        calendar.setFirstDayOfWeek(firstDay);
        calendar.setTimeInMillis(AppUtils.getLatestTime());

        long startDate;
        long endDate = AppUtils.getLatestTime();

        if (index == 0) {
            calendar.add(Calendar.DATE, -180);
            startDate = calendar.getTimeInMillis();
        } else if (index == 1) {
            // Resets the calendar, so for index 1 the start equals the latest time itself.
            calendar.setTimeInMillis(AppUtils.getLatestTime());
            startDate = calendar.getTimeInMillis();
            endDate = AppUtils.getNetworkTime();
        } else {
            calendar.add(Calendar.DATE, index);
            startDate = calendar.getTimeInMillis();
            endDate = AppUtils.getLatestTime();
        }

        try {
            String query = "Select distinct p_WP_ID from " + ProgressQueries.getTableName(type) + " where " +
                    "languageID = " + languageId + " and " + (index == 0 ? "learnedDay < " + startDate : "learnedDay >= " + startDate + " and learnedDay < " + endDate) +
                    " and activityState != 0 and " +
                    "activityCycle > 0 and isKnow != 1";

            String list = "";
            Cursor idsCursor = LanguageUserDatabase.getUserInstance(contextRef.get()).rawQuery(query);
            if (idsCursor != null) {
                if (idsCursor.getCount() > 0) {
                    // The list is built with its own parentheses for buildWordIdQuery. It stays
                    // empty when no rows match, which skips the second query.
                    list = "(";
                    idsCursor.moveToFirst();
                    while (!idsCursor.isAfterLast()) {
                        list += idsCursor.getString(0);
                        if (!idsCursor.isLast()) {
                            list += ",";
                        }
                        idsCursor.moveToNext();
                    }
                    list += ")";
                }
                idsCursor.close();
            }

            if (!list.isEmpty()) {
                query = buildWordIdQuery(type, groupIds, list);

                BaseDatabase database = type == 2 ? WordsDatabase.getInstance(contextRef.get()) : PhrasesDatabase.getInstance(contextRef.get());
                Cursor cursor = database.rawQuery(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ids.add(cursor.getString(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        return ids;
    }

    /**
     * Clears the game bits of games that are unavailable under restrictedMode or without
     * fullAccess; type 2 uses one set of game ids and other types another. In mode 8, when exactly
     * one item matches, the first game bit (209 or 304) is cleared too. Example: type 2 with mask
     * 255 in restricted mode keeps 255 minus the bits for 212 and 213. saveProgress compares the
     * result with the filtered best-answer bits.
     */
    public final int filterBits(int type, int bits) {
        if (type == 2) {
            if (restrictedMode) {
                bits = bits & ~AppUtils.getFlagMask(type, 212)
                        & ~AppUtils.getFlagMask(type, 213);
            }

            if (!fullAccess) {
                bits = bits & ~AppUtils.getFlagMask(type, 209);
            }
        } else {
            if (restrictedMode) {
                bits = bits & ~AppUtils.getFlagMask(type, 306)
                        & ~AppUtils.getFlagMask(type, 311)
                        & ~AppUtils.getFlagMask(type, 308)
                        & ~AppUtils.getFlagMask(type, 309)
                        & ~AppUtils.getFlagMask(type, 307)
                        & ~AppUtils.getFlagMask(type, 310);
            }

            if (!fullAccess) {
                bits = bits & ~AppUtils.getFlagMask(type, 304)
                        & ~AppUtils.getFlagMask(type, 306)
                        & ~AppUtils.getFlagMask(type, 305)
                        & ~AppUtils.getFlagMask(type, 309)
                        & ~AppUtils.getFlagMask(type, 308);
            }
        }
        if (mode == 8) {
            // countMatchingItems walks the items again on every call, and saveProgress calls this
            // method twice per saved item.
            bits = countMatchingItems() == 1 ? bits & ~AppUtils.getFlagMask(type, type == 2 ? 209 : 304) : bits;
        }
        return bits;
    }

    /**
     * Returns -1 when there are no items. Otherwise it counts the items whose iteration id equals
     * the first item's game id, and every item counts when that game id is 216 or 312. Example:
     * the first game id is 205 and the iteration ids are 205, 207 and 205, giving 2.
     */
    public final int countMatchingItems() {
        if (items == null || items.isEmpty()) {
            return -1;
        } else {
            int match = 0;
            int matchId = items.get(0).getGameId();
            for (GameItem temp : items) {
                if (temp.getIterationId() == matchId
                        || matchId == 216
                        || matchId == 312) {
                    match++;
                }
            }
            return match;
        }
    }

    /**
     * An inner class, so it reads and writes the outer task's fields, including retryCount, mode
     * and the access flags. The selection constants mirror the literals -1, 1 and 2 that
     * saveProgress assigns to selectionType.
     */
    public class ProgressUpdater extends ProgressQueries {

        // outcomes of looking up a progress row: no cursor, insert, update
        public final int selectionNone;
        public final int selectionInsert;
        public final int selectionUpdate;

        public ProgressUpdater() {
            selectionNone = -1;
            selectionInsert = 1;
            selectionUpdate = 2;
        }

        /**
         * For each item it reads the existing row, merges the new bits into it and then inserts or
         * updates. The first failed write, or a null status cursor, ends the writing. The whole
         * list is then tried again from the first item after 300 ms, for at most four attempts in
         * all.
         */
        public void saveProgress(ArrayList<GameItem> gameItems) {
            BaseDatabase database;

            // Incremented on entry, so the first call sets it to 1. Together with the check
            // against 3 below, this allows three retries.
            retryCount++;

            long currentTime;
            boolean result = true;

            if (gameItems != null && !gameItems.isEmpty()) {

                currentTime = AppUtils.getNetworkTime();

                FavoritesRepository favoritesRepository = new FavoritesRepository(contextRef.get());

                database = LanguageUserDatabase.getUserInstance(contextRef.get());

                // The indexes are dropped before the bulk writes and created again after the loop.
                database.execute("DROP index wpIndex");
                database.execute("DROP index langIndex");
                database.execute("DROP index bestIndex");
                database.execute("DROP index actStateIndex");

                for (int i = 0; i < gameItems.size(); i++) {
                    GameItem gameItem = gameItems.get(i);
                    int appType = gameItem.getAppType();

                    int id = gameItem.getWpId();
                    // In mode 10 the answer is only recorded as a favorite, and no progress row is
                    // touched.
                    if (mode == 10) {
                        favoritesRepository.recordAnswer(extraLabel, appType, extraId, id, gameItem.getAnswer() != 0);
                        continue;
                    } else {
                        // The assignment persists across items, so a later item without its own
                        // timestamp reuses this one.
                        currentTime = gameItem.getTimestamp() > 0 ? gameItem.getTimestamp() : currentTime;
                    }

                    int gamePlayedBit = AppUtils.getFlagMask(appType, gameItem.getGameId());
                    int letterPlayedBit = AppUtils.getFlagMask(appType, gameItem.getIterationId());

                    // All bits (255 for type 2, 4095 otherwise) minus the unavailable games. An
                    // item's review cycle is only considered once its filtered best-answer bits
                    // equal this value.
                    int guideFlags = filterBits(appType, appType == 2 ? 255 : 4095);

                    if (gameItem.getTimestamp() <= 0 && shouldUpdate) {
                        EventBus.getDefault().post(new DownloadEvent(appType, 102, id));
                    }

                    // Columns used below: 0 played, 1 best, 2 last, 3 played iterations, 4 best
                    // iterations, 5 last iterations, 6 correct-answer date, 7 cycle, 8 state, 9
                    // expiration, 10 session day, 11 session iterations, 12 sync bits, 13 learned
                    // day. The update statement writes them back to the columns of the same names.
                    String selectionQueryCount = buildStatusQuery(languageId, appType, id);

                    Cursor statusCursor = database.rawQuery(selectionQueryCount);

                    // These defaults are what an insert writes, which leaves a new row with zero
                    // activity fields and learnedDay.
                    long expiredTime = 0;
                    long activityCorrectDate = 0;
                    long learnedDay = 0;
                    long sessionDate = currentTime;
                    int syncScore = 0;
                    int variableBit = -1;
                    int selectionType;

                    int pStatus = 0;
                    int bStatus = 0;
                    int lStatus = 0;
                    int pIterations = 0;
                    int bIterations = 0;
                    int lIterations = 0;
                    int activityState = 0;
                    int activityCycle = 0;

                    int sessionIterations = 0;

                    int answerFlag = 0;

                    if (statusCursor != null) {
                        if (statusCursor.getCount() > 0) {
                            statusCursor.moveToFirst();

                            pStatus = statusCursor.getInt(0) | gamePlayedBit;
                            pIterations = statusCursor.getInt(3) | letterPlayedBit;

                            activityCorrectDate = statusCursor.getLong(6);
                            activityCycle = statusCursor.getInt(7);
                            activityState = statusCursor.getInt(8);

                            expiredTime = statusCursor.getLong(9);
                            // A stored expiration of 0 is replaced by the current time.
                            expiredTime = expiredTime == 0 ? currentTime : statusCursor.getLong(9);

                            // When the stored session day is at least a day old, the session
                            // restarts. The session iterations are then only this item's iteration
                            // bit, instead of the stored bits merged with it.
                            sessionDate = computeSessionDay(statusCursor.getLong(10));
                            sessionIterations = sessionDate != statusCursor.getLong(10) ? letterPlayedBit
                                    : statusCursor.getInt(11) | letterPlayedBit;

                            syncScore = statusCursor.getInt(12);
                            learnedDay = statusCursor.getLong(13);
                            // Any nonzero answer counts as correct here. The review step below
                            // treats only answers 1 and 2 as advancing.
                            if (gameItem.getAnswer() != 0) {
                                //correct
                                answerFlag = 1;
                                bStatus = statusCursor.getInt(1) | gamePlayedBit;
                                lStatus = statusCursor.getInt(2) | gamePlayedBit;
                                bIterations = statusCursor.getInt(4) | letterPlayedBit;
                                lIterations = statusCursor.getInt(5) | letterPlayedBit;

                                // The first correct answer in this game sets the game bit in the
                                // sync bits and marks the row changed.
                                if ((statusCursor.getInt(1) & gamePlayedBit) == 0) {
                                    syncScore = syncScore | gamePlayedBit;
                                    variableBit = 1;
                                }

                                // Once the item is in a review cycle, the pack bit (201 or 301) is
                                // added once to the best, last and sync bits.
                                int packBit = AppUtils.getFlagMask(appType, appType == 2 ? 201 : 301);

                                if (activityCycle > 0 && (bStatus & packBit) == 0) {
                                    variableBit = 1;

                                    bStatus = bStatus | packBit;
                                    lStatus = lStatus | packBit;
                                    bIterations = bIterations | packBit;
                                    lIterations = lIterations | packBit;

                                    syncScore = syncScore | packBit;

                                }

                            } else {
                                //incorrect
                                bStatus = statusCursor.getInt(1);
                                // A wrong answer keeps the best-answer bits but clears this game
                                // from the last-answer bits and this iteration from the
                                // last-iteration bits.
                                lStatus = statusCursor.getInt(2) & ~gamePlayedBit;
                                bIterations = statusCursor.getInt(4);
                                lIterations = statusCursor.getInt(5) & ~letterPlayedBit;
                            }

                            // Review steps only happen once every available game has a best-answer
                            // bit. Example: type 2 with nothing filtered needs best bits equal to
                            // 255.
                            int filteredBest = filterBits(appType, bStatus);
                            if (guideFlags == filteredBest) {
                                // Holds the stored state from before this answer, for the same
                                // row.
                                int checkCyclePoint = statusCursor.getInt(8);
                                int elapsedDays = (int) ((currentTime - activityCorrectDate) / 86400000L);
                                int actualPassivity = getLevelBucket(activityCycle, elapsedDays);

                                // Answers 1 and 2 advance the cycle when the cycle is 0 or the
                                // current bucket is neither 0 nor 5. Example: cycle 2 in bucket 3
                                // becomes cycle 3, with a new correct-answer date and
                                // getNextReviewTime(3, date) as the expiration.
                                if (gameItem.getAnswer() == 2 || gameItem.getAnswer() == 1) {
                                    if (activityCycle == 0 || (actualPassivity != 0 && actualPassivity != 5)) {
                                        activityCorrectDate = gameItem.getTimestamp() > 0 ? gameItem.getTimestamp() : AppUtils.getNetworkTime();
                                        activityCycle = activityCycle + 1;
                                        if ((syncScore & AppUtils.getFlagMask(appType, 411)) == 0) {
                                            syncScore = syncScore | AppUtils.getFlagMask(appType, 411);
                                        }

                                        // A stored state of 2 stays 2, and any other state becomes
                                        // 1. Reaching cycle 5 forces state 2, and state 2 pins the
                                        // cycle at 5. Example: stored state 2 at cycle 0 becomes
                                        // cycle 1, then is set to 5.
                                        activityState = checkCyclePoint == 2 ? 2 : 1;

                                        if (activityCycle == 5) {
                                            activityState = 2;
                                        }
                                        if (activityState == 2) {
                                            activityCycle = 5;
                                        }
                                        expiredTime = getNextReviewTime(activityCycle, activityCorrectDate);

                                        // Only the first entry into review, from stored state 0,
                                        // sets sync bit 412 and the learned day.
                                        if (checkCyclePoint == 0) {
                                            syncScore = syncScore | AppUtils.getFlagMask(appType, 412);
                                            learnedDay = activityCorrectDate;
                                        }

                                        variableBit = 1;
                                    }
                                } else {
                                    // Any other answer, including a wrong one, resets the cycle to
                                    // 1. The next review time is taken from the old correct-answer
                                    // date, which stays unchanged.
                                    if ((syncScore & AppUtils.getFlagMask(appType, 411)) == 0) {
                                        syncScore = syncScore | AppUtils.getFlagMask(appType, 411);
                                    }
                                    expiredTime = getNextReviewTime(1, activityCorrectDate);
                                    activityCycle = 1;

                                    variableBit = 1;
                                }
                            }

                            selectionType = 2;

                        } else {
                            selectionType = 1;
                        }
                        statusCursor.close();
                    } else {
                        // A null cursor sets result to false, which stays false for the rest of
                        // the loop. The remaining items are skipped and the list is retried.
                        selectionType = -1;
                        result = false;
                    }

                    if (result) {
                        // A new row starts with the game bit as played, 1 answer and 1 view. When
                        // the first answer is wrong, the best and last bits stay 0.
                        if (selectionType == 1) {
                            //insert
                            if (gameItem.getAnswer() != 0) {
                                answerFlag = 1;

                                bStatus = gamePlayedBit;
                                lStatus = gamePlayedBit;

                                bIterations = letterPlayedBit;
                                lIterations = letterPlayedBit;

                                syncScore = syncScore | gamePlayedBit;
                                variableBit = 1;
                            }

                            ContentValues cv = new ContentValues();

                            cv.put("p_WP_ID", id);
                            cv.put("languageID", languageId);

                            cv.put("gamesPlayedStatus", gamePlayedBit);

                            cv.put("gamesBestAnswerStatus", bStatus);
                            cv.put("gamesLastAnswerStatus", lStatus);

                            cv.put("iterationsPlayedStatus", letterPlayedBit);
                            cv.put("iterationsBestAnswerStatus", bIterations);
                            cv.put("iterationsLastAnswerStatus", lIterations);

                            cv.put("answers", 1);
                            cv.put("correctness", answerFlag);

                            cv.put("activityState", activityState);
                            cv.put("activityCorrectAnswerDate", activityCorrectDate);
                            cv.put("activityCycle", activityCycle);
                            cv.put("activityExpiration", expiredTime);

                            cv.put("sessionDayStamp", sessionDate);
                            cv.put("sessionIterationsPlayedStatus", letterPlayedBit);
                            cv.put("sessionOptions", 0);

                            cv.put("views", 1);

                            // changed is only written when this answer set it, so the column
                            // default applies otherwise.
                            if (variableBit != -1) cv.put("changed", variableBit);

                            // The sync bits are stored in the timestamp column.
                            cv.put("timestamp", syncScore);
                            cv.put("learnedDay", learnedDay);

                            // A failed insert breaks the loop. The indexes are still recreated,
                            // and then the retry runs.
                            result = database.insert(ProgressQueries.getTableName(appType), "", cv);
                            if (!result) {
                                break;
                            }
                        } else {
                            //update

                            String updateQuery = "update " + ProgressQueries.getTableName(appType) + " set gamesPlayedStatus = " + pStatus + ", "
                                    + "gamesBestAnswerStatus = " + bStatus + ", "
                                    + "gamesLastAnswerStatus = " + lStatus + ", "

                                    + "iterationsPlayedStatus = " + pIterations + ", "
                                    + "iterationsBestAnswerStatus = " + bIterations + ", "
                                    + "iterationsLastAnswerStatus = " + lIterations + ", "

                                    + "answers = answers + 1, "
                                    + "correctness = correctness + " + answerFlag + ", "

                                    + "activityState = " + activityState + ", "
                                    + "activityCorrectAnswerDate = " + activityCorrectDate + ", "
                                    + "activityCycle = " + activityCycle + ", "
                                    + "activityExpiration = " + expiredTime + ", "

                                    + "sessionDayStamp = " + sessionDate + ", "
                                    + "sessionIterationsPlayedStatus = " + sessionIterations + ", "

                                    + "views = views + 1, "

                                    + (variableBit != -1 ? "changed = " + variableBit + ", " : "")
                                    + (learnedDay != 0 ? "learnedDay = " + learnedDay + ", " : "")

                                    + "timestamp = " + syncScore
                                    + " where languageID = " + languageId + " and p_WP_ID = " + id;

                            // The SQL itself increments answers and views, and correctness grows
                            // by answerFlag. learnedDay is only written when nonzero, so a stored
                            // day is never overwritten with 0.
                            result = database.execute(updateQuery);

                            if (!result) {
                                break;
                            }
                        }

                        if (listenerHolder != null) {
                            // Uses the index before the step, so 4 items report 0, 25, 50 and 75.
                            // The report is sent only after the item's write succeeded.
                            float progress = (i / (float) gameItems.size()) * 100f;
                            ListenerHolder.getListener(listenerHolder).onProgress(Math.round(progress));
                        }
                    }
                }

                // Indexes are recreated on both the type 2 and type 3 tables, whichever types this
                // batch held.
                database.execute("create index wpIndex on " + ProgressQueries.getTableName(2) + " (p_WP_ID)");
                database.execute("create index bestIndex on " + ProgressQueries.getTableName(2) + " (gamesBestAnswerStatus)");
                database.execute("create index actStateIndex on " + ProgressQueries.getTableName(2) + " (activityState)");

                database.execute("create index wpIndex on " + ProgressQueries.getTableName(3) + " (p_WP_ID)");
                database.execute("create index bestIndex on " + ProgressQueries.getTableName(3) + " (gamesBestAnswerStatus)");
                database.execute("create index actStateIndex on " + ProgressQueries.getTableName(3) + " (activityState)");

                // In mode 10, once the loop has finished, a course sync is started for the
                // recorded favorites.
                if (mode == 10) {
                    CourseSyncTask syncTask = new CourseSyncTask(contextRef.get());
                    syncTask.startTask();
                }
            }

            // If the sleep is interrupted, the retry happens at once.
            if (!result && retryCount <= 3) {
                try {
                    Thread.sleep(300);
                    saveProgress(gameItems);
                } catch (Exception e) {
                    saveProgress(gameItems);
                }
            } else {
                retryCount = 0;
            }
        }

        /**
         * Returns the current network time when at least a full day has passed since the start of
         * the day containing the given time; otherwise it returns the time unchanged. Example: a
         * time from 10:00 yesterday with now at 09:00 today is 33 hours after the start of
         * yesterday, so the result is now.
         */
        public final long computeSessionDay(long time) {
            long todayStart = AppUtils.getStartOfDay(time);
            long curTime = AppUtils.getNetworkTime();

            long difference = curTime - todayStart;
            long days = difference / 86400000L;

            return days >= 1 ? AppUtils.getNetworkTime() : time;
        }

        /**
         * Returns three values: index 0 is the learned average, index 1 the share that is decayed
         * or never reviewed, and index 2 the known ratio, all for one subtopic. When the subtopic
         * has no items, all three stay 0. Index 1 is only computed when the average is positive.
         * Any exception leaves the values reached so far.
         */
        public float[] computeStats(int type, int topicId, int subtopicId, String groupIds) {
            float[] result = new float[3];

            try {
                String query = buildSubtopicQuery(type, topicId, subtopicId, groupIds);

                LabelScore labelScore = AppUtils.getIdsForQuery(contextRef.get(), type, query);

                float countWp = labelScore.getScore();
                if (countWp > 0) {
                    LanguageUserDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());

                    result[2] = firstColumnRatio(database, buildKnownCountQuery(languageId, type, labelScore.getLabel()), labelScore.getScore());

                    // The unknown count is only looked up with full access. Otherwise 0 is passed
                    // to buildStatsQuery.
                    int unknownCount = fullAccess ? countUnknown(type, database, labelScore.getLabel()) : 0;
                    query = buildStatsQuery(languageId, type, labelScore.getLabel(), restrictedMode, fullAccess, unknownCount, false);
                    result[0] = averageColumns(database, query, labelScore.getScore());

                    if (result[0] > 0) {
                        query = "SELECT activityCorrectAnswerDate, activityCycle, activityState from " + ProgressQueries.getTableName(type) + " where p_WP_ID in(" + labelScore.getLabel() + ") and languageID = " + languageId + " and activityState != 0";
                        result[1] = computeDecayedScore(database, query, labelScore.getScore(), result[0]);
                    } else {
                        result[0] = 0;
                        result[1] = 0;
                    }
                } else {
                    Log.e("djfkbnaskoireun", "countWp <= 0");
                }
            } catch (Exception e) {
                Log.e("oerihnvjkerrev" + type, e.getMessage() + "");
            }

            return result;
        }

        /**
         * Divides the number of rows marked known by countWp. Example: 3 known out of 12 gives
         * 0.25. A failure or missing row gives 0.
         */
        public final float computeKnownRatio(int type, BaseDatabase database, String groupIds, int topicId, int subtopicId, float countWp, String list) {
            if (database == null) {
                database = LanguageUserDatabase.getUserInstance(contextRef.get());
            }

            String query;
            float rCountIs = 0;
            try {
                // A null list means the ids and count are derived from the subtopic, replacing
                // countWp. Otherwise the given list (comma-separated, no parentheses) and count
                // are used as they are.
                if (list == null) {
                    query = buildSubtopicQuery(type, topicId, subtopicId, groupIds);
                    LabelScore labelScore = AppUtils.getIdsForQuery(contextRef.get(), type, query);
                    countWp = labelScore.getScore();
                    list = labelScore.getLabel();
                }

                query = "Select count() from " + ProgressQueries.getTableName(type) + " where languageID = " + languageId + " and p_WP_ID in(" + list + ") and isKnow = 1 ";
                Cursor queryCursor = database.rawQuery(query);
                if (queryCursor != null) {

                    if (queryCursor.getCount() > 0) {
                        queryCursor.moveToFirst();
                        rCountIs = queryCursor.getInt(0) / countWp;
                    }
                    queryCursor.close();
                }

            } catch (Exception ignored) {
            }
            return rCountIs;
        }

        /**
         * Counts the rows in the list that are not marked known. This query has no languageID
         * filter. An error gives 0.
         */
        public final int countUnknown(int type, BaseDatabase database, String list) {
            int rUnknown = 0;

            try {
                String query = "Select Count(p_WP_ID) from " + ProgressQueries.getTableName(type) + " where isKnow != 1 and p_WP_ID in (" + list + ")";
                Cursor queryCursor = database.rawQuery(query);
                if (queryCursor != null) {

                    if (queryCursor.getCount() > 0) {
                        queryCursor.moveToFirst();
                        rUnknown = queryCursor.getInt(0);
                    }

                    queryCursor.close();
                }

            } catch (Exception ignored) {
            }

            return rUnknown;
        }

        /**
         * Returns the share of not-known items whose best-answer bits contain the pack bit. The
         * number of items to play is round((1 - known ratio) × count). Example: 20 items with 0.25
         * known gives 15, and 6 of them with the bit gives 0.4. The method returns 0 when no items
         * are left to play or on any error.
         */
        public float computeGamesRatio(int type, int topicId, int subtopicId, int packCode, String groupIds) {
            float rNoProgress = 0;
            try {
                LabelScore labelScore;
                String query;

                query = buildSubtopicQuery(type, topicId, subtopicId, groupIds);

                labelScore = AppUtils.getIdsForQuery(contextRef.get(), type, query);

                float countWp = labelScore.getScore();
                String list = labelScore.getLabel();

                BaseDatabase database = LanguageUserDatabase.getUserInstance(contextRef.get());
                int packBit = AppUtils.getFlagMask(type, packCode);

                float rCountIs = computeKnownRatio(type, database, groupIds, topicId, subtopicId, countWp, String.valueOf(list));
                float rToPlay = Math.round((1 - rCountIs) * countWp);

                query = "Select SUM((gamesBestAnswerStatus & " + packBit + ") > 0) as g  from " + ProgressQueries.getTableName(type) + " where languageID = " + languageId + " and p_WP_ID in(" + list + ") and isKnow != 1";
                Cursor queryCursor = database.rawQuery(query);
                if (queryCursor != null) {

                    if (queryCursor.getCount() > 0) {
                        queryCursor.moveToFirst();
                        if (rToPlay > 0) {
                            rNoProgress = queryCursor.getFloat(0) / rToPlay;
                        }
                    }
                    queryCursor.close();
                }

            } catch (Exception ignored) {
            }

            return rNoProgress;
        }

        /**
         * Divides the first column of the first row by countWp, and returns 0 when there is no row
         * or an error occurs.
         */
        public final float firstColumnRatio(BaseDatabase database, String query, float countWp) {
            float result = 0;
            try {
                Cursor queryCursor = database.rawQuery(query);
                if (queryCursor != null) {
                    if (queryCursor.getCount() > 0) {
                        queryCursor.moveToFirst();
                        result = queryCursor.getFloat(0) / countWp;
                    }
                    queryCursor.close();
                }
            } catch (Exception ignored) {
            }
            return result;
        }

        /**
         * Divides each column by countWp and averages the results. Example: columns 6 and 3 with
         * 12 items give (0.5 + 0.25) / 2 = 0.375. A zero result logs the query.
         */
        public final float averageColumns(BaseDatabase database, String query, float countWp) {
            float rLearned = 0;
            try {
                Cursor queryCursor = database.rawQuery(query);
                if (queryCursor != null) {
                    if (queryCursor.getCount() > 0) {
                        queryCursor.moveToFirst();
                        int rColumns = queryCursor.getColumnCount();
                        float rTemp = 0;
                        for (int j = 0; j < rColumns; j++) {
                            rTemp += queryCursor.getFloat(j) / countWp;
                        }
                        rLearned = rTemp / rColumns;
                    } else {
                        Log.e("djfkbnaskoireun", "cursor.getCount() < 0");
                    }
                    queryCursor.close();
                } else {
                    Log.e("djfkbnaskoireun", "cursor == null");
                }
            } catch (Exception e) {
                Log.e("djfkbnaskoireun", e.getMessage() + "");
            }

            if (rLearned == 0) {
                Log.e("djfkbnaskoireun", query);
            }

            return rLearned;
        }

        /**
         * Counts the items without a state row plus the rows in bucket 0 or 5, then scales
         * avgScore by that share. Example: 10 words, 4 rows and 1 row in bucket 0 give 7, so the
         * result is avgScore × 0.7. With no rows it returns avgScore; with a null cursor or an
         * error it returns 0.
         */
        public final float computeDecayedScore(BaseDatabase database, String query, float wordCount, float avgScore) {
            try {
                Cursor cursor = database.rawQuery(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {

                        float decayedCount = wordCount - cursor.getCount();

                        long nowDate = AppUtils.getNetworkTime();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long correctDate = cursor.getLong(0);
                            int elapsedDays = (int) ((nowDate - correctDate) / (24 * 60 * 60 * 1000));
                            int pState = getLevelBucket(cursor.getInt(1), elapsedDays);

                            if (pState == 0 || pState == 5) {
                                decayedCount++;
                            }

                            cursor.moveToNext();
                        }
                        cursor.close();

                        return avgScore * (decayedCount / wordCount);
                    }
                    cursor.close();

                    return avgScore;
                }
            } catch (Exception ignored) {
            }
            return 0;
        }
    }

    /**
     * onProgress receives a rounded percentage after each item is saved, always below 100.
     * onComplete is called once from onPostExecute.
     */
    public interface ProgressListener {
        void onComplete();

        void onProgress(int progress);
    }

    /**
     * The static accessors dereference the holder, so they must be given a non-null holder.
     */
    public static class ListenerHolder {

        public static ProgressListener getListener(ListenerHolder holder) {
            return holder.listener;
        }

        public static ProgressListener setListener(ListenerHolder holder, ProgressListener listener) {
            holder.listener = listener;
            return listener;
        }

        public ProgressListener listener;
    }

    /**
     * Creates the holder on first use and returns the same one afterwards, so a listener set
     * through it stays attached to this task.
     */
    public final ListenerHolder getListenerHolder() {
        if (this.listenerHolder != null) return this.listenerHolder;
        return (this.listenerHolder = new ListenerHolder());
    }
}
