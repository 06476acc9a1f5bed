/*
 * Loads review lists on a background thread and delivers a ReviewResult on the main thread to the
 * listener set through setResultListener. doInBackground reads three integers, type, starType and
 * countHours. A starType of 1 selects the alphabet loaders, which query the alphabet and user
 * databases directly; every other starType dispatches on countHours to loaders that delegate to
 * ProgressTask. The listener sits in a lazily created CallbackHolder, and a task with no listener
 * at completion drops its result. The context is held weakly, so the task does not keep it alive.
 */
package app.review3;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.french6000.R;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.progress.ProgressTask;
import util.AppUtils;

import model.AlphabetItem;
import model.BatteryItem;
import model.ProgressItem;
import model.ReviewItem;
import model.ReviewResult;
import model.ReviewTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ListLoadTask extends AsyncTask<Integer, Void, ReviewResult> {

    public WeakReference<Context> contextRef;
    public boolean showAll;
    public CallbackHolder callbackHolder;

    public ListLoadTask(Context context, boolean showAll) {
        this.contextRef = new WeakReference<>(context);
        this.showAll = showAll;
    }

    @Override
    public ReviewResult doInBackground(Integer... params) {
        Context context = contextRef.get();
        int type = params[0];
        int starType = params[1];
        int countHours = params[2];

        if (starType == 1){
            if (countHours == 1)
                return loadCompletedTopics(context);
            else
                return loadAlphabetTopics(context);
        } else {
            switch (countHours) {
                case 3:
                    ArrayList<ReviewTime> times = loadWordsByTime(context, type, starType);
                    return new ReviewResult(times,null, null);

                case 4:
                case 5:
                case 6:
                case 8:
                    ArrayList<ProgressItem> list = loadLessons(context, type, starType, countHours);
                    return new ReviewResult(null, list, null);

                case 7:
                    ArrayList<BatteryItem> battery = loadTopics(context, type, starType);
                    return new ReviewResult(null, null, battery);
            }
        }

        return null;
    }

    public CallbackHolder getCallbackHolder() {
        // Creates the holder on first use, so a later setResultListener replaces the listener
        // instead of adding a second one.
        return callbackHolder != null ? callbackHolder : (callbackHolder = new CallbackHolder());
    }

    public void setResultListener(ResultListener listener) {
        getCallbackHolder().setListener(listener);
    }

    @Override
    public void onPostExecute(ReviewResult result) {
        // Runs on the main thread. With no listener set, the result is discarded.
        if (callbackHolder != null && callbackHolder.getListener() != null) {
            callbackHolder.getListener().onResult(result);
        }
    }

    /**
     * Builds review items for alphabet topics that are fully completed. Each row is a type-7 topic
     * whose parent is a type-5, InfoN1 = 2 entry of the current language, and column 3 counts the
     * topic's children.
     */
    public final ReviewResult loadAlphabetTopics(Context context) {
        ArrayList<ReviewItem> list = new ArrayList<>();
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        BaseDatabase userDB = LanguageUserDatabase.getUserInstance(context);
        Cursor cursor = db.rawQuery("Select a.MediaID, a.InfoS1, a.InfoN3, (Select count() from Media where ParentMediaID = a.MediaID) as t from (Select MediaID, InfoS1, InfoN3 from Media where TypeId = 7 and ParentMediaID in (Select MediaID from Media where TypeID = 5 and infoN1 = 2 and LanguageID = " + AppUtils.getLanguageId2(context) + ")) as a");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Counts the distinct subtopics that have progress rows for this topic and
                    // language. A subtopic with several progress rows is still counted once.
                    Cursor completedCursor = userDB.rawQuery("Select count() from (Select count() from progressAbc where languageID = " + AppUtils.getLanguageId2(context) + " and TopicID = " + cursor.getInt(0) + " group By SubtopicID)");
                    if (completedCursor != null) {
                        if (completedCursor.getCount() > 0) {
                            completedCursor.moveToFirst();
                            // unless showAll is set, only the first topics are offered
                            if ((cursor.getPosition() <= 3 || showAll) && completedCursor.getInt(0) == cursor.getInt(3)) {
                                int id = AppUtils.getDrawableId(context, "d_alph_top_" + cursor.getInt(0));
                                list.add(new ReviewItem(cursor.getInt(0), cursor.getInt(3), context.getResources().getString(R.string.review_alphabet_rules_title, cursor.getString(1)), context.getResources().getString(R.string.review_alphabet_rules_item, String.valueOf(cursor.getInt(3))), id, false));
                            }
                        }

                        // Each per-topic cursor is closed inside the loop, and the outer cursor is
                        // closed after the loop.
                        completedCursor.close();
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return new ReviewResult(null, list);
    }

    /**
     * Asks ProgressTask for learned ids over nine fixed offsets (1, -1, -3, -7, -14, -30, -90,
     * -180 and 0), all at the level formatted from starType. Only non-empty buckets are added, in
     * that order, each with its own title and icon, so the list can hold anywhere from zero to
     * nine entries.
     */
    public final ArrayList<ReviewTime> loadWordsByTime(Context context, int type, int starType) {
        ArrayList<ReviewTime> list = new ArrayList<>();
        String currentLevel = AppUtils.formatNumber(context, starType);
        String timeToday = context.getResources().getString(R.string.words_time_today);
        String timeYesterday = context.getResources().getString(R.string.words_time_yesterday);
        String time3Days = context.getResources().getString(R.string.words_time_3_days);
        String timeWeek = context.getResources().getString(R.string.words_time_week);
        String time2Week = context.getResources().getString(R.string.words_time_2_weeks);
        String timeMonth = context.getResources().getString(R.string.words_time_month);
        String time3Month = context.getResources().getString(R.string.words_time_month_3);
        String time6Month = context.getResources().getString(R.string.words_time_month_6);
        String timeAll = context.getResources().getString(R.string.words_time_life_time);

        ProgressTask task = new ProgressTask(context, type);
        ArrayList<String> today = task.loadLearnedIds(starType, 1, currentLevel);
        ArrayList<String> yesterday = task.loadLearnedIds(starType, -1, currentLevel);
        ArrayList<String> days3 = task.loadLearnedIds(starType, -3, currentLevel);
        ArrayList<String> week = task.loadLearnedIds(starType, -7, currentLevel);
        ArrayList<String> week2 = task.loadLearnedIds(starType, -14, currentLevel);
        ArrayList<String> month = task.loadLearnedIds(starType, -30, currentLevel);
        ArrayList<String> month3 = task.loadLearnedIds(starType, -90, currentLevel);
        ArrayList<String> month6 = task.loadLearnedIds(starType, -180, currentLevel);
        ArrayList<String> all = task.loadLearnedIds(starType, 0, currentLevel);

        if (!today.isEmpty())
            list.add(new ReviewTime(timeToday, today, R.drawable.r_time_1, false));

        if (!yesterday.isEmpty())
            list.add(new ReviewTime(timeYesterday, yesterday, R.drawable.r_time_7, false));

        if (!days3.isEmpty())
            list.add(new ReviewTime(time3Days, days3, R.drawable.r_words_time_3, false));

        if (!week.isEmpty())
            list.add(new ReviewTime(timeWeek, week, R.drawable.r_time_8, false));

        if (!week2.isEmpty())
            list.add(new ReviewTime(time2Week, week2, R.drawable.r_time_9, false));

        if (!month.isEmpty())
            list.add(new ReviewTime(timeMonth, month, R.drawable.r_time_a, false));

        if (!month3.isEmpty())
            list.add(new ReviewTime(time3Month, month3, R.drawable.r_time_d, false));

        if (!month6.isEmpty())
            list.add(new ReviewTime(time6Month, month6, R.drawable.r_time_e, false));

        if (!all.isEmpty())
            list.add(new ReviewTime(timeAll, all, R.drawable.r_time_10, false));

        if (starType == 3) {
            for (int i = 0; i < list.size(); i++) {
                new StringBuilder().append(list.get(i).getTitle()).append(" ");
            }
        }

        return list;
    }

    /**
     * Lists alphabet subtopics with any progress. Rows sit two levels below the current language's
     * type-5, InfoN1 = 1 entries, and each row carries topic id, subtopic id and two text columns.
     */
    public final ReviewResult loadCompletedTopics(Context context) {
        ArrayList<AlphabetItem> list = new ArrayList<>();
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        BaseDatabase userDB = LanguageUserDatabase.getUserInstance(context);

        Cursor cursor = db.rawQuery("Select ParentMediaID, MediaID, InfoS1, InfoS2 from Media where ParentMediaId in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + AppUtils.getLanguageId2(context) + " and TypeId = 5 and InfoN1 = 1))");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Cursor completedCursor = userDB.rawQuery("Select count() from progressAbc where languageID = " + AppUtils.getLanguageId2(context) + " and TopicID = " + cursor.getInt(0) + " And SubtopicID = " + cursor.getInt(1));
                    if (completedCursor != null) {
                        if (completedCursor.getCount() > 0) {
                            completedCursor.moveToFirst();
                            new StringBuilder().append(cursor.getInt(0)).append(" ").append(cursor.getInt(1)).append(" ").append(cursor.getString(2)).append(" ").append(completedCursor.getInt(0));

                            // One progress row for the topic and subtopic pair is enough to add
                            // the item.
                            if (completedCursor.getInt(0) >= 1)
                                list.add(new AlphabetItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), false));
                        }

                        completedCursor.close();
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return new ReviewResult(list, null);
    }

    /**
     * countHours is passed to loadGames as its third argument, so cases 4, 5, 6 and 8 differ only
     * in that value.
     */
    public final ArrayList<ProgressItem> loadLessons(Context context, int type, int starType, int countHours) {
        String currentLevel = AppUtils.formatNumber(context, starType);
        return new ProgressTask(context, type).loadGames(starType, currentLevel, countHours);
    }

    public final ArrayList<BatteryItem> loadTopics(Context context, int type, int starType) {
        String currentLevel = AppUtils.formatNumber(context, starType);
        return new ProgressTask(context, type).buildBatteryGroups(starType, currentLevel);
    }

    /**
     * Holds the single listener for the task. setListener returns the listener it just stored.
     */
    public static class CallbackHolder {
        public ResultListener listener;

        public ListLoadTask.ResultListener setListener(ResultListener listener) {
            return this.listener = listener;
        }

        public ResultListener getListener() {
            return listener;
        }
    }

    /**
     * Receives the ReviewResult on the main thread, which may be null for countHours values that
     * match no case.
     */
    public interface ResultListener {
        void onResult(ReviewResult result);
    }

}
