/*
 * Reads and writes per-level states in the LevelsState table of the language-user database, keyed
 * by LanguageID, AppID, GroupID and LevelID, with State held as an integer code. Lookups build
 * filtered queries, walk the cursor and turn the rows into booleans, comma lists, records or a
 * remapped status; writes go through saveLevelState, which updates the keyed row or inserts it.
 * The Context is held weakly, so each method first checks it and falls back to a neutral default
 * such as false, true, 0, an empty string or an empty list when it is gone or the database is not
 * found. The language comes either from the caller or from UserSettings, and level names come from
 * AppUtils.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;

import app.util.AppPreferences;
import app.util.AppUtils;

public class LevelStates {

    /**
     * Held weakly so this helper does not keep a Context alive; every method re-reads it with
     * get() before use.
     */
    public WeakReference<Context> context;

    public LevelStates(Context context) {
        this.context = new WeakReference<>(context);
    }

    //check if level available
    public Boolean isLevelUnlocked(int app, int level) {
        // Level 1 counts as unlocked by the preference alone; otherwise any row for this app and
        // level in state 1 or 2 qualifies, and since the query has no LanguageID filter, a row
        // from any course does.
        if (context.get() != null) {
            if (level == 1 && AppPreferences.isFirstLevelUnlocked(context.get()))
                return true;

            BaseDatabase db;
            boolean value = false;
            db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                String query = "Select State from LevelsState Where AppID = " + app + " AND LevelID = " + level;
                Cursor cursor = db.rawQuery(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            int state = cursor.getInt(0);
                            if (state == 1 || state == 2)
                                value = true;
                        }
                    }
                    cursor.close();
                }
            }
            return value;
        }
        return false;
    }


    /**
     * True when at least one level of the course and app is in state 2; Count(*) yields a single
     * row, so the loop only reads that count. Any exception gives false.
     */
    public Boolean countCompletedInLanguage(int app, int course) {
        try {
            if (context.get() != null) {
                boolean value = false;
                BaseDatabase db;
                db = LanguageUserDatabase.findInstance(context.get());

                if (db != null) {
                    String query = "Select Count(*) from LevelsState Where State = 2"
                            + " AND LanguageID = " + course + " AND AppID = " + app;
                    Cursor cursor = db.rawQuery(query);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                if (cursor.getInt(0) > 0)
                                    value = true;
                            }
                        }
                        cursor.close();
                    }
                }
                return value;
            }

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Like countCompletedInLanguage, but accepts states 1 and 2, skips level 1 and spans every
     * course.
     */
    public Boolean hasCompletedLevels(int app) {
        try {
            if (context.get() != null) {
                boolean value = false;
                BaseDatabase db;
                db = LanguageUserDatabase.findInstance(context.get());

                if (db != null) {
                    String query = "Select Count(*) from LevelsState Where (State = 2 OR State = 1) AND AppID = " + app + " AND LevelID > 1";
                    Cursor cursor = db.rawQuery(query);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                if (cursor.getInt(0) > 0)
                                    value = true;
                            }
                        }
                        cursor.close();
                    }
                }
                return value;
            }

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns the course's rows for the app in whatever order the database yields them; nothing is
     * sorted.
     */
    public ArrayList<LevelRecord> getLevelRecords(int course, int app) {
        ArrayList<LevelRecord> levels = new ArrayList<>();

        if (context.get() != null) {
            BaseDatabase db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                Cursor cursor = db.rawQuery("Select LevelID, State from LevelsState Where LanguageID = " + course + " and " +
                        "AppID = " + app);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            levels.add(new LevelRecord(cursor.getInt(0), cursor.getInt(1)));
                        }
                    }
                    cursor.close();
                }
            }
        }

        return levels;
    }

    /**
     * Collects the state-2 levels of the current language whose IDs fall outside 1..level, named
     * in the base language.
     */
    public String buildCompletedLevelList(int app, int level) {
        if (context.get() != null) {
            ArrayList<Integer> levels = new ArrayList<>();
            for (int i = 1; i <= level; i++) {
                levels.add(i);
            }

            int course = new UserSettings(context.get()).getLanguageId();
            int index = AppUtils.getBaseLanguageId(context.get());

            BaseDatabase db;
            String locked = "";
            db = LanguageUserDatabase.findInstance(context.get());

            if (db != null) {
                Cursor cursor = db.rawQuery("Select LevelID from LevelsState Where LanguageID = " + course + " AND AppID = " + app + " AND State = 2");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                            int levelID = cursor.getInt(0);
                            if (!levels.contains(levelID)) {
                                locked += AppUtils.getLevelName(context.get(), app, index, levelID) + ", ";
                            }
                        }
                    }
                    cursor.close();
                }
            }
            // Worked example: with level 2 and state-2 IDs 1, 3 and 4, locked is "N3, N4, ";
            // trimming drops the final space and the substring drops the comma, giving "N3, N4.".
            if (locked.length() > 0) {
                locked = locked.trim();
                // after trimming only the trailing comma of the separator is left
                locked = locked.substring(0, locked.length() - 1) + ".";
            }
            return locked;
        }

        return "";
    }

    /**
     * Builds a comma list of state-2 level IDs, capped by the smaller of the app's maximum level
     * for the base language and for the current language.
     */
    public String getUnlockedLevelList(int app) {
        if (context.get() != null) {
            int course = new UserSettings(context.get()).getLanguageId();
            int index = AppUtils.getBaseLanguageId(context.get());

            BaseDatabase db;
            String ids = "";
            db = LanguageUserDatabase.findInstance(context.get());

            if (db != null) {
                int maxLevelID = AppUtils.getMaxLevelId(context.get(), app, index);
                int levelIDinSet = AppUtils.getMaxLevelId(context.get(), app, course);
                maxLevelID = Math.min(maxLevelID, levelIDinSet);

                Cursor cursor = db.rawQuery("Select LevelID from LevelsState Where LanguageID = " + course + " AND AppID = " + app + " AND State = 2");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            int levelID = cursor.getInt(0);
                            // For example IDs 1, 3 and 9 with a cap of 5 give "1,3,", and the
                            // trailing comma is cut just below.
                            if (levelID <= maxLevelID)
                                ids += levelID + ",";
                        }
                    }
                    cursor.close();
                }
            }
            if (ids.endsWith(","))
                ids = ids.substring(0, ids.length() - 1);

            // With no qualifying rows the app's first level is returned, so while a context exists
            // the list is never empty.
            if (ids.isEmpty())
                ids = String.valueOf(AppUtils.getFirstLevelId(context.get(), app));
            return ids;
        }

        return "";
    }

    //check level status
    public int getLevelStatus(int course, int app, int lessonID, int levelID, boolean typing) {
        // Reads the raw state, which stays 0 when there is no row or the database is already
        // closed, and then remaps it.
        if (context.get() != null) {
            BaseDatabase db;
            int value = 0;
            db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                String query = "Select State from LevelsState Where LanguageID = " + course + " AND AppID = " + app +
                        " AND GroupID = " + lessonID + " AND LevelID = " + levelID;
                Cursor cursor = db.rawQuery(query);
                if (cursor != null) {
                    if (db.isOpen() && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        value = cursor.getInt(0);
                    }
                    cursor.close();
                }
            }
            // With typing, 4 becomes 5; without it, 1 or 2 on any level other than the app's first
            // becomes 4, so the first level keeps its stored 1 or 2. Example: state 2 at level 3
            // without typing returns 4.
            if (typing) {
                if (value == 4)
                    value = 5;
            } else {
                if ((value == 2 || value == 1) && levelID != AppUtils.getFirstLevelId(context.get(), app))
                    value = 4;
            }
            // This runs after the remap, so in app 1 of a limited course only a value still at 0,
            // such as a missing row, turns into 5.
            if (app == 1 && AppUtils.isCourseLimited(context.get(), course) && value == 0) {
                value = 5;
            }
            return value;
        }
        return 0;
    }

    public String getUnlockedLevelIds(int app) {
        if (context.get() != null) {

            // Without a subscription to the current course only the first level is offered,
            // whatever states are stored.
            if (!SubscriptionManager.getInstance(context.get()).isSubscribedTo(AppUtils.getCourseId(context.get())))
                return String.valueOf(AppUtils.getFirstLevelId(context.get(), app));

            int course = new UserSettings(context.get()).getLanguageId();

            BaseDatabase db;
            String ids = "";
            db = LanguageUserDatabase.findInstance(context.get());

            if (db != null) {
                // Unlike getUnlockedLevelList, the cap here is the smaller of the course maximum
                // and the level limit for the base language.
                int maxLevelID = AppUtils.getMaxLevelId(context.get(), app, course);
                int levelIDinSet = AppUtils.getLevelLimit(context.get(), app, AppUtils.getBaseLanguageId(context.get()));
                maxLevelID = Math.min(maxLevelID, levelIDinSet);

                Cursor cursor = db.rawQuery("Select LevelID from LevelsState Where LanguageID = " + course + " AND AppID = " + app + " AND State = 2");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            int levelID = cursor.getInt(0);
                            if (levelID <= maxLevelID)
                                ids += levelID + ",";
                        }
                    }
                    cursor.close();
                }
            }
            if (ids.endsWith(","))
                ids = ids.substring(0, ids.length() - 1);

            if (ids.isEmpty())
                ids = String.valueOf(AppUtils.getFirstLevelId(context.get(), app));
            return ids;
        }

        return "";
    }

    //check if all levels in group completed
    public boolean isGroupCompleted(int languageID, int app, int group) {
        // Starts true and turns false as soon as any row of the group has a state other than 2; a
        // group without rows, a missing database or a lost context all give true.
        if (context.get() != null) {
            boolean value = true;
            BaseDatabase db;
            db = LanguageUserDatabase.findInstance(context.get());

            if (db != null) {
                String query = "Select State from LevelsState Where LanguageID = " + languageID + " AND AppID = " + app + " AND GroupID = " + group;
                Cursor cursor = db.rawQuery(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            int state = cursor.getInt(0);
                            if (state != 2)
                                value = false;
                        }
                    }
                    cursor.close();
                }
            }
            return value;
        }
        return true;
    }

    //check if group is available
    public boolean isGroupAvailable(int courseId, int app, int group) {

        // Returns true when no state-2 level of the group lies at or below the same cap used by
        // getUnlockedLevelIds, and false as soon as one does.
        if (context.get() != null) {
            BaseDatabase db;
            int count = 0;
            db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                int maxLevelID = AppUtils.getMaxLevelId(context.get(), app, courseId);
                int levelIDinSet = AppUtils.getLevelLimit(context.get(), app, AppUtils.getBaseLanguageId(context.get()));
                maxLevelID = Math.min(maxLevelID, levelIDinSet);

                String query = "Select LevelID from LevelsState Where LanguageID = " + courseId + " AND AppID = " + app + " AND GroupID = " + group
                        + " AND State = 2";
                Cursor cursor = db.rawQuery(query);
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            if (cursor.getInt(0) <= maxLevelID)
                                count++;
                        }
                    }
                    cursor.close();
                }
            }
            return count == 0;
        }
        return true;
    }

    public boolean isLevelAvailable(int language, int app, int group, int level, boolean force) {
        if (context.get() != null) {
            BaseDatabase db;
            int count = 0;
            db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                String query = "Select * from LevelsState Where LanguageID = " + language + " AND AppID = " + app + " AND GroupID = " + group +
                        " AND LevelID = " + level + " AND State = 2";
                Cursor cursor = db.rawQuery(query);
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
            }
            // With force set and at least one capped state-2 level in the group, the answer is
            // whether this exact level is in state 2; in every other case only the app's first
            // level is available. Example: force set, level 2 of the group in state 2, and level 3
            // asked without a state-2 row gives false.
            if (force && !isGroupAvailable(language, app, group)) {
                return count > 0;
            } else if (level == AppUtils.getFirstLevelId(context.get(), app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets every row of app 1, in all languages and groups, to state 5; nothing else narrows the
     * update.
     */
    public void resetLevelsForApp() {
        if (context.get() != null) {
            BaseDatabase db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("State", 5);
                db.updateRows("LevelsState", values,
                        "AppID =? ",
                        new String[]{String.valueOf(1)});
            }
        }
    }

    /**
     * Moves every row in state 3, in any language or app, to state 5.
     */
    public void resetInProgressLevels() {
        if (context.get() != null) {
            BaseDatabase db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("State", 5);
                db.updateRows("LevelsState", values,
                        "State =? ",
                        new String[]{String.valueOf(3)});
            }
        }
    }

    /**
     * Update-or-insert on the four key columns: the update rewrites State along with the unchanged
     * keys, and the insert runs only when no row matched, so repeated saves keep one row per key.
     */
    public void saveLevelState(int course, int app, int lesson, int level, int state) {
        if (context.get() != null) {
            BaseDatabase db = LanguageUserDatabase.findInstance(context.get());
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("LanguageID", course);
                values.put("AppID", app);
                values.put("GroupID", lesson);
                values.put("LevelID", level);
                values.put("State", state);

                String selection = "LanguageID=? AND AppID=? AND GroupID=? AND LevelID=?";

                String[] selectionArgs = new String[]{String.valueOf(course), String.valueOf(app), String.valueOf(lesson), String.valueOf(level)};
                int updatedRows = db.updateRows("LevelsState", values,
                        selection, selectionArgs);
                if (updatedRows == 0)
                    db.insertRow("LevelsState", null, values);
            }
        }
    }

    /**
     * Status of level 1 in group 1 of app 1 for the course, through the same remapping as
     * getLevelStatus.
     */
    public int getDefaultStatus(int course, boolean typing) {
        return getLevelStatus(course, 1, 1, 1, typing);
    }

    public void saveDefaultState(int course, int state) {
        saveLevelState(course, 1, 1, 1, state);
    }

    public void saveLevelStateForApp(int course, int app, int lesson, int level, int state) {
        saveLevelState(course, app, lesson, level, state);
    }

    /**
     * Mutable pair of level ID and raw, unremapped state as read by getLevelRecords.
     */
    public static class LevelRecord {
        public int levelId, state;

        public LevelRecord(int levelId, int state) {
            this.levelId = levelId;
            this.state = state;
        }

        public int getLevelId() {
            return levelId;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * True when the course has level rows for the app and group.
     */
    public boolean hasLevelState(int course, int app, int group) {
        boolean found = false;
        if (context.get() != null) {
            BaseDatabase db = LanguageUserDatabase.findInstance(context.get());
            // Unlike the other queries in this class, the values are passed as bound arguments
            // through AppUtils.queryWithArgs.
            Cursor cursor = db != null ? AppUtils.queryWithArgs(db, "Select LevelID from LevelsState Where LanguageID = ? AND AppID = ? AND GroupID = ?",
                    String.valueOf(course), String.valueOf(app), String.valueOf(group)) : null;
            if (cursor != null) {
                found = cursor.getCount() > 0;
                cursor.close();
            }
        }
        return found;
    }

    /**
     * On leaving the levels screen: with none of the app's levels chosen (chosenCount, as
     * AppUtils.getRecordCount counts them), the first level, when it is on the device (state 1),
     * is chosen again (state), as getUnlockedLevelIds falls back to it. No other level changes.
     */
    public void updateLevelState(int course, int app, int group, int chosenCount, int state) {
        // getLevelStatus without typing leaves the first level's state unremapped, so the
        // comparison with 1 sees the stored value; in app 1 of a limited course a missing row
        // reads as 5 and nothing is saved.
        if (chosenCount == 0 && context.get() != null) {
            int first = AppUtils.getFirstLevelId(context.get(), app);
            if (getLevelStatus(course, app, group, first, false) == 1) saveLevelState(course, app, group, first, state);
        }
    }

    /**
     * The purchased flag is passed on as the typing flag of getLevelStatus, which decides the
     * 4-to-5 remap.
     */
    public int getLevelState(int course, int app, int group, int level, boolean purchased) {
        return getLevelStatus(course, app, group, level, purchased);
    }

    public String getLevelIds(int app) {
        return getUnlockedLevelIds(app);
    }

    /**
     * Resolves the name in the base language; without a context it returns an empty string.
     */
    public String getLevelTitle(int app, int level) {
        return context.get() != null ? AppUtils.getLevelName(context.get(), app, AppUtils.getBaseLanguageId(context.get()), level) : "";
    }
}
