package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.util.AppUtils;

/**
 * Ring values of one word or phrase subtopic on the Learn dashboard: [0] active, [1] inactive,
 * [2] know. They are kept in the dashboardProgress table of the user's database (type 0, 1, 2 per
 * subtopic). A subtopic not stored yet is computed from the progress of its words and stored;
 * CardLoadTask recomputes the subtopics of the topics whose words were played.
 */
public class SubtopicProgressLoader {

    static final Object LOCK = new Object();

    public float[] load(Context context, int courseId, int appId, int topicId, int subtopicId) {
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        float[] stored = read(db, courseId, appId, topicId, subtopicId);
        if (stored != null) {
            return stored;
        }
        ProgressTask.ProgressUpdater updater = new ProgressTask(context, courseId).new ProgressUpdater();
        return compute(db, updater, AppUtils.formatNumber(context, appId), courseId, appId, topicId, subtopicId);
    }

    /**
     * Null when the subtopic has no complete set of stored values.
     */
    public static float[] read(BaseDatabase db, int courseId, int appId, int topicId, int subtopicId) {
        float[] progress = new float[3];
        int found = 0;
        synchronized (LOCK) {
            if (!db.ensureOpen() || db.database == null) return null;
            Cursor cursor = db.database.rawQuery("SELECT type, progress FROM dashboardProgress WHERE courseId = ? AND appId = ? AND topicId = ? AND subtopicId = ?",
                    new String[]{String.valueOf(courseId), String.valueOf(appId), String.valueOf(topicId), String.valueOf(subtopicId)});
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int type = cursor.getInt(0);
                if (type >= 0 && type < 3) {
                    progress[type] = cursor.getFloat(1);
                    found |= 1 << type;
                }
            }
            cursor.close();
        }
        return found == 7 ? progress : null;
    }

    public static float[] compute(BaseDatabase db, ProgressTask.ProgressUpdater updater, String levelIds, int courseId, int appId, int topicId, int subtopicId) {
        float[] progress = updater.computeStats(appId, topicId, subtopicId, levelIds);
        String[] key = {String.valueOf(courseId), String.valueOf(appId), String.valueOf(topicId), String.valueOf(subtopicId)};
        synchronized (LOCK) {
            db.deleteRows("dashboardProgress", "courseId = ? AND appId = ? AND topicId = ? AND subtopicId = ?", key);
            for (int type = 0; type < 3; type++) {
                ContentValues values = new ContentValues();
                values.put("courseId", courseId);
                values.put("appId", appId);
                values.put("topicId", topicId);
                values.put("subtopicId", subtopicId);
                values.put("type", type);
                values.put("progress", progress[type]);
                db.insertRow("dashboardProgress", null, values);
            }
        }
        return progress;
    }
}
