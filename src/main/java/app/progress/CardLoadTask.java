/*
 * Runs in the background. It first reads the distinct topic and subtopic pairs of the chosen
 * levels from the Groups table of the words or phrases database, narrowed to the given topics when
 * there are any. It then recomputes and stores each pair's ring values through
 * SubtopicProgressLoader.compute, using one shared ProgressUpdater. Finally it passes the
 * resulting list to the listener on the main thread. Because the context is held weakly, a cleared
 * context yields an empty list and no callback.
 */
package app.progress;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.model.LessonItem;
import app.util.AppUtils;

/**
 * Recomputes the stored dashboard progress (see SubtopicProgressLoader) of the word (app 2) or
 * phrase (app 3) subtopics of the given topics, or of every topic in the learned levels when no
 * topics are given. execute(courseId, appId). The listener gets one item per subtopic: key is the
 * subtopic id, unit its topic id.
 */
public class CardLoadTask extends AsyncTask<Integer, Void, ArrayList<LessonItem>> {

    /**
     * Held weakly so the task does not keep an activity alive; both doInBackground and
     * onPostExecute check it before use.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Null means the query is not narrowed by topic.
     */
    public final ArrayList<Integer> topicIds;
    /**
     * Must be set before the task finishes, since onPostExecute reads it once on the main thread.
     */
    public CardLoadListener listener;

    public CardLoadTask(Context context, ArrayList<Integer> topicIds) {
        contextRef = new WeakReference<>(context);
        this.topicIds = topicIds;
    }

    public void setListener(CardLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public ArrayList<LessonItem> doInBackground(Integer... params) {
        ArrayList<LessonItem> cards = new ArrayList<>();
        Context context = contextRef.get();
        if (context == null) return cards;
        // params must hold the course id first and the app id second; fewer than two values
        // throws.
        int courseId = params[0];
        int appId = params[1];

        String levelIds = AppUtils.formatNumber(context, appId);
        // Only app id 2 reads the words database; every other id reads phrases.
        BaseDatabase content = appId == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        ArrayList<String> args = new ArrayList<>();
        // Level ids are bound as arguments rather than pasted in; for example "1, 2,,3" gives
        // "?,?,?" with args 1, 2, 3.
        StringBuilder query = new StringBuilder("SELECT DISTINCT TopicID, SubtopicID FROM Groups WHERE LevelID IN (").append(placeholders(levelIds.split(","), args)).append(")");
        if (topicIds != null) {
            String[] ids = new String[topicIds.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = String.valueOf(topicIds.get(i));
            // Topic ids are appended after the level ids, so the order of args matches the order
            // of the question marks.
            query.append(" AND TopicID IN (").append(placeholders(ids, args)).append(")");
        }
        ArrayList<int[]> subtopics = new ArrayList<>();
        // When the database cannot be opened, no subtopics are found and the listener gets an
        // empty list.
        if (content.ensureOpen() && content.database != null) {
            Cursor cursor = content.database.rawQuery(query.toString(), args.toArray(new String[0]));
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                subtopics.add(new int[]{cursor.getInt(0), cursor.getInt(1)});
            }
            cursor.close();
        }

        BaseDatabase user = LanguageUserDatabase.getUserInstance(context);
        // One updater serves every subtopic of this run.
        ProgressTask.ProgressUpdater updater = new ProgressTask(context, courseId).new ProgressUpdater();
        // Cancellation is checked per subtopic; values already stored stay stored, and the list
        // holds only the processed subtopics.
        for (int i = 0; i < subtopics.size() && !isCancelled(); i++) {
            int topicId = subtopics.get(i)[0];
            int subtopicId = subtopics.get(i)[1];
            SubtopicProgressLoader.compute(user, updater, levelIds, courseId, appId, topicId, subtopicId);
            // The loop index is the second value, so items keep the query's row order.
            cards.add(new LessonItem(subtopicId, i, null, null, false, topicId, 0));
        }
        return cards;
    }

    /**
     * Skips blank values and trims the rest into args; it returns an empty string when every value
     * is blank.
     */
    public static String placeholders(String[] values, ArrayList<String> args) {
        StringBuilder marks = new StringBuilder();
        for (String value : values) {
            if (value.trim().isEmpty()) continue;
            if (marks.length() > 0) marks.append(",");
            marks.append("?");
            args.add(value.trim());
        }
        return marks.toString();
    }

    @Override
    public void onPostExecute(ArrayList<LessonItem> cards) {
        // AsyncTask does not call onPostExecute after cancel, so a cancelled run never reaches the
        // listener.
        if (listener != null && contextRef.get() != null) {
            listener.onLoaded(cards);
        }
    }

    public interface CardLoadListener {
        void onLoaded(ArrayList<LessonItem> allCards);
    }
}
