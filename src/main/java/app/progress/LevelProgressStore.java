/*
 * Reads and stores course progress, drawing on the content database's Media table and the user
 * database's progressAbc and levelProgress tables. getProgressPercent yields one float chosen by a
 * type code. getAverageProgress and getLevelProgress return three-slot arrays ordered "in", "ac",
 * "kn". The two save methods write levelProgress rows with an update first and an insert only when
 * nothing matched, and the read methods query those same rows: type 3 of getProgressPercent reads
 * the "al" row that saveCourseProgress writes. Ids are pasted straight into the SQL text.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;

public class LevelProgressStore {

    /**
     * Each type code runs its own branch. Any type other than 1, 2 or 3, or a query that returns
     * no rows, leaves the result at 0.
     */
    public float getProgressPercent(Context context, int langID, int type) {
        float counter = 0;
        BaseDatabase db = AlphabetDatabase.getInstance(context);
        BaseDatabase userdb = LanguageUserDatabase.getUserInstance(context);

        if (type == 1) {
            int maxsize = 0;
            int topicId = 0;
            // Only the first result row is read: its parent id becomes the topic whose progress is
            // summed below, and its count becomes the divisor.
            String childCountSql = "Select ParentMediaID, count() from Media " +
                    "where ParentMediaID in (Select MediaId from Media where ParentMediaId in (Select MediaID from Media where LanguageID = " + langID + " and TypeID = 5 and InfoN1 = 1))";
            Cursor childCountCursor = db.rawQuery(childCountSql);
            if (childCountCursor != null) {
                if (childCountCursor.getCount() > 0) {
                    childCountCursor.moveToFirst();
                    topicId = childCountCursor.getInt(0);
                    maxsize = childCountCursor.getInt(1);
                }
                childCountCursor.close();
            }

            // When the count query found nothing, topicId stays 0 and the sum runs over TopicID 0.
            String progressSumSql = "Select Sum(Progress) from progressAbc where languageID = " + langID + " and TopicID = " + topicId;
            Cursor progressSumCursor = userdb.rawQuery(progressSumSql);
            if (progressSumCursor != null) {
                if (progressSumCursor.getCount() > 0) {
                    progressSumCursor.moveToFirst();
                    counter = progressSumCursor.getFloat(0);
                    // Averages the summed progress over the child count, so a sum of 12.5 over 25
                    // children gives 0.5. The guard returns 0 instead of dividing by zero, which
                    // for a float would give NaN or infinity.
                    counter = maxsize > 0 ? counter / maxsize : 0;
                }
                progressSumCursor.close();
            }
        }

        if (type == 2) {
            // Collects the ids of the children of type-5 media with InfoN1 = 2 for this language.
            String sql = "Select MediaID from Media where ParentMediaID in(Select MediaID from Media where LanguageID = " + langID + " and TypeID = 5 and InfoN1 = 2)";
            int[] Ids = new int[0];
            Cursor c = db.rawQuery(sql);
            if (c != null) {
                if (c.getCount() > 0) {
                    Ids = new int[c.getCount()];
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        // The cursor position doubles as the array index, so the array sized from
                        // getCount is filled in query order.
                        int index = c.getPosition();
                        int value = c.getInt(0);
                        Ids[index] = value;
                        c.moveToNext();
                    }
                }
                c.close();
            }

            if (Ids.length > 0) {
                float avg = 0;
                for (int i : Ids) {
                    // A new DashboardBuilder is made for each id, and the active progress values
                    // are added and then divided by the id count, so 0.2, 0.4 and 0.9 average to
                    // 0.5.
                    avg += new DashboardBuilder(context, langID).getTopicProgress(context, null, i).getActiveProgress();
                }
                counter = avg / Ids.length;
            }
        }

        if (type == 3) {
            // Reads only the first "al" row for app 1, the row saveCourseProgress writes.
            String cmdstr = "Select progress from levelProgress where course = " + langID + " and app = 1 and type = 'al'";
            Cursor cur = userdb.rawQuery(cmdstr);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    counter = cur.getFloat(0);
                }
                cur.close();
            }
        }

        return counter;
    }

    /**
     * Adds up progress per type across every level of the course and app, then averages the sums.
     */
    public float[] getAverageProgress(Context context, int langID, int myVersionID) {
        float[] levelData = new float[3];
        BaseDatabase userdb = LanguageUserDatabase.getUserInstance(context);

        String cmdstr = "Select type,progress from levelProgress where course = " + langID + " and app = " + myVersionID;
        Cursor cur = userdb.rawQuery(cmdstr);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                int count = 0;

                while (!cur.isAfterLast()) {
                    // Type names match case-insensitively, and rows of any other type, such as
                    // "al", are skipped.
                    if (cur.getString(0).equalsIgnoreCase("in")) {
                        levelData[0] += cur.getFloat(1);
                        count++;
                    }
                    if (cur.getString(0).equalsIgnoreCase("ac")) {
                        levelData[1] += cur.getFloat(1);
                    }
                    if (cur.getString(0).equalsIgnoreCase("kn")) {
                        levelData[2] += cur.getFloat(1);
                    }
                    cur.moveToNext();
                }

                // All three sums are divided by the number of "in" rows only. So "in" rows 0.4 and
                // 0.6 plus "ac" rows 0.2 and 0.8 give 0.5 and 0.5, and with no "in" rows the raw
                // sums are returned.
                if (count > 0) {
                    levelData[0] /= count;
                    levelData[1] /= count;
                    levelData[2] /= count;
                }
            }
            cur.close();
        }

        return levelData;
    }

    /**
     * level goes into the SQL unquoted, so it must be text the query reads as a value, such as a
     * number. Slots with no matching row stay 0.
     */
    public float[] getLevelProgress(Context context, int langID, int myVersionID, String level) {
        float[] levelData = new float[3];
        BaseDatabase userdb = LanguageUserDatabase.getUserInstance(context);

        String cmdstr = "Select type, progress from levelProgress where course = " + langID + " and app = " + myVersionID + " and level = " + level;

        Cursor cur = userdb.rawQuery(cmdstr);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    // If several rows share a type, the last one read wins.
                    if (cur.getString(0).equalsIgnoreCase("in")) {
                        levelData[0] = cur.getFloat(1);
                    }
                    if (cur.getString(0).equalsIgnoreCase("ac")) {
                        levelData[1] = cur.getFloat(1);
                    }
                    if (cur.getString(0).equalsIgnoreCase("kn")) {
                        levelData[2] = cur.getFloat(1);
                    }
                    cur.moveToNext();
                }
            }
            cur.close();
        }

        return levelData;
    }

    /**
     * Update first and insert only when no row matched. The update matches on course, app and
     * the "al" type.
     */
    public void saveCourseProgress(Context context, int langID, float counter) {
        // Returns without writing when the user database is unavailable.
        BaseDatabase MyDatabase = LanguageUserDatabase.getUserInstance(context);
        if (MyDatabase == null) return;

        ContentValues values = new ContentValues();
        values.put("course", Integer.valueOf(langID));
        // App 1 and level 0 are fixed, matching the row that type 3 of getProgressPercent reads.
        values.put("app", Integer.valueOf(1));
        values.put("level", Integer.valueOf(0));
        values.put("type", "al");
        values.put("progress", Float.valueOf(counter));

        int row_id = MyDatabase.updateRows("levelProgress", values, "course=? AND app=? AND type=? ", new String[]{String.valueOf(langID), String.valueOf(1), "al"});
        if (row_id == 0) {
            MyDatabase.insertRow("levelProgress", null, values);
        }
    }

    /**
     * Writes one row per array element: index 0 as "in", index 1 as "ac" and every later index as
     * "kn". So a fourth element would update the "kn" row written by the third.
     */
    public void saveLevelProgress(Context context, int langID, int myversionID, String myLevelID, float[] Valuez) {
        BaseDatabase MyDatabase = LanguageUserDatabase.getUserInstance(context);
        if (MyDatabase == null) return;

        String typeID;
        // One ContentValues is reused, and each pass overwrites all five keys, so nothing from the
        // previous type carries over.
        ContentValues values = new ContentValues();
        for (int i = 0; i < Valuez.length; i++) {
            if (i == 0) {
                typeID = "in";
            } else if (i == 1) {
                typeID = "ac";
            } else {
                typeID = "kn";
            }

            values.put("course", Integer.valueOf(langID));
            values.put("app", Integer.valueOf(myversionID));
            values.put("level", myLevelID);
            values.put("type", typeID);
            values.put("progress", Float.valueOf(Valuez[i]));

            // The update matches on all four key columns, so once a row exists, repeated saves
            // replace its progress instead of adding another row.
            int row_id = MyDatabase.updateRows("levelProgress", values, "course=? AND app=? And level=? And type=? ", new String[]{String.valueOf(langID), String.valueOf(myversionID), myLevelID, typeID});
            if (row_id == 0) {
                MyDatabase.insertRow("levelProgress", null, values);
            }
        }
    }

}
