/*
 * Saves the outcome of a game session. start copies the word results and answers, then SaveTask
 * runs in the background. It sums the results' progress into one progressAbc row per language,
 * topic and subtopic, tracking what improved in a "changed" bitmask. saveRecords then writes
 * per-word correct and wrong tallies into alphabetWordsState. A DownloadEvent is posted on
 * EventBus between the two writes, and onPostExecute starts a ProgressUploader for the current
 * language. start and the task share the public fields, so the task reads whatever start stored
 * last.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.sync.ProgressUploader;
import app.util.AppUtils;

import app.events.DownloadEvent;

import app.quiz.Answer;

import app.game.WordResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ProgressWriter {
    /**
     * A weak reference does not keep the Context alive while the task runs, so get() can return
     * null if the Context is collected first.
     */
    public WeakReference<Context> contextRef;
    public ArrayList<WordResult> items;
    public float weight;
    public ArrayList<Answer> records;

    /**
     * The lists are copied, so caller changes made after start do not reach the task. The task
     * only launches for non-empty data, which doInBackground depends on when it reads
     * items.get(0).
     */
    public void start(Context context, ArrayList<WordResult> data, float progress, ArrayList<Answer> answers) {
        contextRef = new WeakReference<>(context);
        items = data != null ? new ArrayList<>(data) : null;
        weight = progress;
        if (answers != null) {
            records = new ArrayList<>(answers);
        }
        if (data != null && !data.isEmpty()) {
            new SaveTask().execute();
        }
    }

    /**
     * Passes null answers, so this call supplies no new per-word records.
     */
    public void startDefault(Context context, ArrayList<WordResult> data, float progress) {
        start(context, data, progress, null);
    }

    public class SaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());

            // The whole batch is keyed by the first result's topic, subtopic and game type.
            int topicID = items.get(0).getTopicId();
            int subtopicID = items.get(0).getSubtopicId();
            int gameType = items.get(0).getGameType();
            long now = AppUtils.getNetworkTime();

            // Sums per-item progress. For example, four items of 0.25 give 1.0.
            float progressValue = 0f;
            for (int i = 0; i < items.size(); i++) {
                progressValue += items.get(i).getProgress();
            }


            String orderBy = "";

            // SQL SUM over no matching rows yields NULL, and the null check below treats that as
            // "no row". querytype then stays 1, which selects the insert path.
            String sumSql = "SELECT SUM(Progress), changed FROM progressAbc WHERE languageID = " + AppUtils.getLanguageId2(contextRef.get()) + " and TopicID = " + topicID + " AND SubtopicID = " + subtopicID;
            int querytype = 1;
            Cursor c = db.rawQuery(sumSql);
            int changed = 0;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    if (c.getString(0) != null && !c.getString(0).isEmpty()) {
                        // The stored flags are kept, and new bits are OR-ed onto them. Bit 1 means
                        // the new sum beats the stored one. Bit 2 means the session reached
                        // exactly 1 and beat the stored sum. For example, stored 0.6 and new 1.0
                        // give changed |= 3.
                        changed = c.getInt(1);

                        if (c.getFloat(0) < progressValue) {
                            changed |= 1;
                        }

                        if (progressValue == 1 && c.getFloat(0) < progressValue) {
                            changed |= 2;
                        }
                        // A row exists, so the later branch updates instead of inserting.
                        querytype = 2;
                    }
                }
                c.close();
            }

            // Posted before the write, whether or not the write later succeeds.
            EventBus.getDefault().post(new DownloadEvent(1, 102, topicID));

            try {
                if (querytype == 1) {

                    ContentValues values = new ContentValues();
                    values.put("languageID", AppUtils.getLanguageId2(contextRef.get()));
                    values.put("TopicID", topicID);
                    values.put("SubtopicID", subtopicID);
                    values.put("GameID", 0);
                    values.put("GameType", gameType);
                    values.put("Progress", progressValue);
                    values.put("DataTime", now);
                    // New rows carry both bits, 3, as changed.
                    values.put("changed", 3);
                    db.insertRow("progressAbc", orderBy, values);
                } else if (changed > 0) {
                    // Progress and DataTime are included only when their bit is set, while changed
                    // is always rewritten. With changed = 1 this yields "update progressAbc set
                    // Progress = 0.8, changed = 1 where ..." plus the three key filters.
                    String sql = "update progressAbc set "
                            + ((changed & 1) == 1 ? "Progress = " + progressValue + ", " : "")
                            + (( changed & 2) == 2 ? "DataTime = " + now + ", " : "")
                            + "changed" + " = " + changed + " where "
                            + "languageID" + " = " + AppUtils.getLanguageId2(contextRef.get()) + " and "
                            + "TopicID" + " = " + topicID
                            + " and " + "SubtopicID" + " = " + subtopicID;

                    db.execute(sql);
                }
            } catch (Exception e) {
                Log.e("sql", e + " ");
            }
            // Runs even if the progress write threw, because that exception is caught and logged
            // above.
            saveRecords(contextRef.get(), records);

            return null;
        }



        @Override
        public void onPostExecute(Void unused) {
            // onPostExecute runs on the main thread after the background work, so the upload
            // starts only once both writes have been attempted.
            ProgressUploader uploader = new ProgressUploader(contextRef.get());
            uploader.execute(AppUtils.getLanguageId2(contextRef.get()), 1, 3);
        }

        /**
         * The choice between insert and update is made once for the whole list. It depends on
         * whether the first record's word already has a row.
         */
        public final void saveRecords(Context ctx, ArrayList<Answer> records) {
            //save records
            if (records == null || records.isEmpty()) {
                return;
            }
            boolean first = false;

            int topicID = records.get(0).getTopicId();
            int subtopicID = records.get(0).getSubtopicId();
            int gameType = records.get(0).getGameType();
            int formulaID = records.get(0).getFormulaId();
            int wordID = records.get(0).getWordId();

            BaseDatabase db = LanguageUserDatabase.getUserInstance(ctx);

            Cursor cr = db.rawQuery("Select count() from alphabetWordsState "
                    + "where languageID = " + AppUtils.getLanguageId2(ctx) + " and TopicID = " + topicID + " and SubtopicID = " + subtopicID + " and FormulaID = " + formulaID + " and WordID = " + wordID
            );

            if (cr != null) {
                if (cr.getCount() > 0) {
                    cr.moveToFirst();
                    // first becomes true only when the count for that word is 0.
                    first = cr.getInt(0) == 0;
                }
                cr.close();
            }

            // Game types 3 and 4 clear every word state of the topic, across all subtopics. first
            // is then forced true, so fresh rows are inserted.
            if (gameType == 4 || gameType == 3) {
                Cursor deleteCursor = db.rawQuery("DELETE from alphabetWordsState where languageID = " + AppUtils.getLanguageId2(ctx) + " and TopicID = " + topicID);
                if (deleteCursor != null) {
                    if (deleteCursor.getCount() > 0) {
                        deleteCursor.moveToLast();
                    }
                    deleteCursor.close();
                }
                first = true;
            }

            for (int i = 0; i < records.size(); i++) {
                topicID = records.get(i).getTopicId();
                subtopicID = records.get(i).getSubtopicId();
                gameType = records.get(i).getGameType();
                formulaID = records.get(i).getFormulaId();
                wordID = records.get(i).getWordId();
                int wrong = records.get(i).getWrong();
                int correct = records.get(i).getCorrect();
                boolean lastType = records.get(i).isLastType();

                ContentValues values = new ContentValues();
                values.put("languageID", AppUtils.getLanguageId2(ctx));
                values.put("TopicID", topicID);
                values.put("SubtopicID", subtopicID);
                values.put("GameType", gameType);
                values.put("FormulaID", formulaID);
                values.put("WordID", wordID);
                values.put("Correct", correct);
                values.put("Wrong",wrong);
                values.put("LastType", lastType);

                // Inserts store the record's own counts. Updates add them to the stored ones, so a
                // stored Correct of 2 plus a record's 1 gives 3. LastType is overwritten as 1 or
                // 0.
                if (first) {
                    db.insertRow("alphabetWordsState", null, values);

                } else {
                    db.execute("update alphabetWordsState set Correct = Correct + " + correct + ", "
                            + "Wrong = Wrong + " + wrong + ", LastType = " + (lastType ? 1 : 0)
                            + " where languageID = " + AppUtils.getLanguageId2(ctx) + " and TopicID = " + topicID + " and SubtopicID = " + subtopicID + " and FormulaID = " + formulaID + " and WordID = " + wordID
                    );
                }
            }
            // Empties the list, which here is the records field. A later run started with null
            // answers therefore finds nothing to write again.
            records.clear();
        }
    }
}
