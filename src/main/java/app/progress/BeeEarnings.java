/*
 * Keeps bee counts per course and app in the earnings table of the language-user database, while
 * flower counts live in AppPreferences. addEarnings is the single write path: it adds flowers to
 * preferences, updates or inserts the bee row for the current course and app, mirrors the bees
 * into preferences and reports both amounts to Tracker. The read methods return the raw rows, a
 * grand total, or a two-slot array whose index 0 is the global flower count and index 1 is a bee
 * amount. The wrappers addFlowers and addBees always book against app 2.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.sync.Tracker;

import java.util.ArrayList;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;

import app.util.AppPreferences;
import app.util.AppUtils;

public class BeeEarnings {

    /**
     * Reads every row across all courses and apps; an empty table or a null cursor gives an empty
     * list, never null.
     */
    public ArrayList<EarningRecord> getEarnings(Context context) {
        ArrayList<EarningRecord> earnings = new ArrayList<>();
        BaseDatabase db = LanguageUserDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select courseID, appID, bees from earnings");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    EarningRecord rec = new EarningRecord(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
                    earnings.add(rec);
                }
            }
            cursor.close();
        }
        return earnings;
    }

    /**
     * Sums bees over every course and app, so rows of 10 and 5 bees give 15.
     */
    public int getTotalBees(Context context) {
        ArrayList<EarningRecord> earnings = getEarnings(context);
        int total = 0;
        if (!earnings.isEmpty()) {
            for (EarningRecord rec : earnings) {
                total += rec.getBees();
            }
        }
        return total;
    }

    /**
     * Zero flowers skip preferences and bees at or below zero skip the database, but Tracker is
     * called whenever either amount is non-zero, so a negative bee amount is reported without
     * being stored.
     */
    public void addEarnings(Context context, int app, int flower, int addBees) {
        int courseId = AppUtils.getCourseId(context);

        if (flower != 0) {
            AppPreferences.addFlowers(context, flower);
            AppPreferences.trackFlowers(context, flower);
        }

        if (addBees > 0) {
            BaseDatabase db = LanguageUserDatabase.getInstance(context);

            // Index 1 of the result is 0 when no row exists yet, so the value built below then
            // equals addBees alone.
            int[] oldEarnings = getCourseAppEarnings(context, courseId, app);

            ContentValues values = new ContentValues();
            values.put("courseID", courseId);
            values.put("appID", app);
            values.put("bees", oldEarnings[1] + addBees);

            // Updating first and inserting only when no row matched keeps one row per course and
            // app; for example 10 stored bees plus 5 added rewrites that row to 15.
            int updatedRows = db.updateRows("earnings", values,
                    "courseID = ?  AND appID = ?", new String[]{String.valueOf(courseId), String.valueOf(app)});
            if (updatedRows == 0) {

                values = new ContentValues();
                values.put("courseID", courseId);
                values.put("appID", app);
                values.put("bees", addBees);

                db.insertRow("earnings", null, values);
            }

            AppPreferences.addCourseBees(context, courseId, app, addBees);
        }

        if (flower != 0 || addBees != 0) {
            new Tracker().addEarnings(context, AppUtils.getCourseId(context), app, flower, addBees);
        }
    }

    /**
     * Returns {flowers, summed bees} for the course reported by AppUtils.getCourseId.
     */
    public int[] getCurrentCourseEarnings(Context context) {
        int courseId = AppUtils.getCourseId(context);
        return queryCourseTotal(context, courseId);
    }

    public int[] getCourseTotal(Context context, int courseId) {
        return queryCourseTotal(context, courseId);
    }

    /**
     * Index 1 holds the bees of one course and app row, or 0 when there is none; index 0 is the
     * flower count from preferences, which is not kept per course.
     */
    public int[] getCourseAppEarnings(Context context, int course, int app) {
        int[] earnings = new int[2];
        BaseDatabase db = LanguageUserDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select courseID, bees from earnings where courseID = " + course + " And appID = " + app);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                earnings[1] = cursor.getInt(1);
            }
            cursor.close();
        }
        earnings[0] = AppPreferences.getFlowerCount(context);
        return earnings;
    }

    public final int[] queryCourseTotal(Context context, int courseId) {
        int[] earnings = new int[2];
        BaseDatabase db = LanguageUserDatabase.getInstance(context);
        // The SUM aggregate spans every app of the course, so bees booked under different apps add
        // up.
        Cursor cursor = db.rawQuery("Select courseID, SUM(bees) from earnings where courseID = " + courseId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                earnings[1] = cursor.getInt(1);
            }
            cursor.close();
        }
        earnings[0] = AppPreferences.getFlowerCount(context);
        return earnings;
    }

    public void addFlowers(Context context, int flowers) {
        addEarnings(context, 2, flowers, 0);
    }

    /**
     * Immutable snapshot of one earnings row as read by getEarnings.
     */
    public static class EarningRecord {

        public final int courseId;
        public final int appId;
        public final int bees;

        public EarningRecord(int courseId, int appId, int bees) {
            this.courseId = courseId;
            this.appId = appId;
            this.bees = bees;
        }

        public int getCourseId() {
            return courseId;
        }

        public int getAppId() {
            return appId;
        }

        public int getBees() {
            return bees;
        }
    }

    /**
     * {flowers, bees of the current course}.
     */
    public int[] getCounts(Context context) {
        return getCurrentCourseEarnings(context);
    }

    public int[] getEarnedPoints(Context context) {
        return getCurrentCourseEarnings(context);
    }

    /**
     * Picks the bee slot, index 1, of the course total.
     */
    public int getLanguageBees(Context context, int courseId) {
        return getCourseTotal(context, courseId)[1];
    }

    public void addBees(Context context, int bees) {
        addEarnings(context, 2, 0, bees);
    }
}
