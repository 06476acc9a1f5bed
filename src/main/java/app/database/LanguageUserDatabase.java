/*
 * Keeps two user-progress databases through BaseDatabase, each cached in a static field and opened
 * on first use at schema version 20. One is per user, with its file name taken from
 * AppPreferences.getCurrentUserDb, and the other is the fixed file languages_user_data.db.
 * onUpgrade chooses migration steps by the old version number; each step adds columns or tables,
 * rewrites rows, or moves userSettings values into AppPreferences, and several steps act only on
 * per-user files. syncProgressAbc runs apart from onUpgrade and takes a version argument: it
 * remaps alphabet progress rows with ids found in AlphabetDatabase and records that version in
 * preferences. The level setters hand their values to LevelsDatabase, and closeInstances clears
 * both caches so the getters open the files again.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model4.GameSettings;
import app.util.AppPreferences;
import app.util.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LanguageUserDatabase extends BaseDatabase {
    /**
     * Per-user database, built by the first getInstance call that has a non-null context; later
     * calls return it unchanged even if the preference naming the file changes, until
     * closeInstances sets it back to null.
     */
    public static LanguageUserDatabase instance;
    /**
     * Database on languages_user_data.db; when the current user file has that same name, instance
     * and sharedInstance are two separate objects on one file.
     */
    public static LanguageUserDatabase sharedInstance;

    /**
     * Returns null if nothing is cached yet and context is null. The value 20 is the schema
     * version; onUpgrade has its own branches for old versions up to 18.
     */
    public static synchronized LanguageUserDatabase getInstance(final Context context) {
        if (instance == null && context != null) {
            String dbName = AppPreferences.getCurrentUserDb(context);
            instance = new LanguageUserDatabase(context, dbName, 20);
        }
        return instance;
    }

    public static synchronized LanguageUserDatabase getSharedInstance(final Context context) {
        if (sharedInstance == null && context != null) {
            sharedInstance = new LanguageUserDatabase(context, "languages_user_data.db", 20);
        }
        return sharedInstance;
    }

    /**
     * The current user's database (the file named by AppPreferences.getCurrentUserDb).
     */
    public static LanguageUserDatabase getUserInstance(final Context context) {
        return getInstance(context);
    }

    /**
     * The database that holds LevelsState, languages_user_data.db.
     */
    public static LanguageUserDatabase findInstance(final Context context) {
        return getSharedInstance(context);
    }

    /**
     * Stores in Levels_Database.db whether the language has an alphabet course.
     */
    public void setLanguageAvailable(int languageId, int available) {
        LevelsDatabase.getInstance(contextRef.get()).updateAlphabetLevel(languageId, available);
    }

    /**
     * Stores in Levels_Database.db the word levels of the course: the audio levels of the learned
     * language (audioLevel) and the translation levels of the native language (translationLevel).
     */
    public void setWordDescriptors(int languageId, int nativeLanguageId, int audioLevel, int translationLevel) {
        // The LevelsDatabase call receives translationLevel before audioLevel, the reverse of this
        // method's parameter order; setPhraseDescriptors passes them the same way.
        LevelsDatabase.getInstance(contextRef.get()).updateWordLevels(languageId, nativeLanguageId, translationLevel, audioLevel);
    }

    /**
     * As setWordDescriptors, for the phrase levels.
     */
    public void setPhraseDescriptors(int languageId, int nativeLanguageId, int audioLevel, int translationLevel) {
        LevelsDatabase.getInstance(contextRef.get()).updatePhraseLevels(languageId, nativeLanguageId, translationLevel, audioLevel);
    }

    /**
     * Closes both cached databases and clears the fields, so the next getInstance reads the
     * current user file name again and the next getSharedInstance reopens the shared file.
     */
    public static void closeInstances() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        if (sharedInstance != null) {
            sharedInstance.close();
            sharedInstance = null;
        }
    }

    /**
     * Closes both static instances, which can include this object itself.
     */
    public void releaseInstances() {
        closeInstances();
    }

    public LanguageUserDatabase(Context context, String dbName, Integer version) {
        super(context, dbName, version);
    }

    /**
     * Discards any existing userSettings rows and recreates the table with column defaults. The
     * new table has no stressMarks or userDataPrivacy column; onUpgrade adds them later, because
     * any old version at or below 3 also passes the <= 6 and <= 11 branches.
     */
    public final void recreateUserSettings(SQLiteDatabase db) {
        try {
            // DROP fails when the table is absent; the SQLException is swallowed so the CREATE
            // still runs.
            db.execSQL("DROP TABLE userSettings");
        } catch (SQLException ignored) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS userSettings "
                    + "( id integer primary key autoincrement, sound INTEGER DEFAULT (1), speechRate FLOAT DEFAULT (0.6),"
                    + " goal INTEGER DEFAULT (1), child INTEGER DEFAULT (0), imageQuality INTEGER DEFAULT (1),"
                    + " learnArticles INTEGER DEFAULT (0), justToSpeak INTEGER DEFAULT (0), transliteration INTEGER DEFAULT (0),"
                    + " keyboard INTEGER DEFAULT (0), userFbLike INTEGER DEFAULT (-1));");
        } catch (SQLException ignore2) {
        }
    }

    /**
     * Not guarded: if a column already exists or a table is missing, the SQLException skips the
     * remaining statements and propagates to the caller.
     */
    public final void addLearnedColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Notifications ADD COLUMN " + "language INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE Notifications ADD COLUMN " + "question TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN " + "isKnow INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN " + "knowEd NUMERIC DEFAULT (0)");
        db.execSQL("ALTER TABLE progressWords ADD COLUMN " + "learnedDay NUMERIC DEFAULT (0)");
        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN " + "isKnow INTEGER DEFAULT (0)");
        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN " + "knowEd NUMERIC DEFAULT (0)");
        db.execSQL("ALTER TABLE progressPhrases ADD COLUMN " + "learnedDay NUMERIC DEFAULT (0)");

        // Must follow the ALTERs because learnedDay has to exist; rows with activityState 0, or
        // with activityCycle 0 or less, keep learnedDay 0.
        db.execSQL("Update progressWords set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0");
        db.execSQL("Update progressPhrases set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0");
    }

    /**
     * Rows hold time per course and day; convertInAppDurationDays later rewrites the day values
     * and resetInAppDurationSync deletes rows whose sync is 1.
     */
    public final void createInAppDurationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS inAppDuration " +
                "( id INTEGER primary key autoincrement, courseID INTEGER, day NUMERIC DEFAULT (0), " +
                "duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));");
    }

    /**
     * IF NOT EXISTS lets this step and the next two table steps run without error on a database
     * that already has the table.
     */
    public final void createLevelProgressTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS levelProgress " +
                "( id INTEGER primary key autoincrement, course INTEGER DEFAULT (0), app INTEGER DEFAULT (0), " +
                "level TEXT NOT NULL, type TEXT NOT NULL, progress FLOAT);");
    }

    public final void createOldPhrasesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS OldPhrases " +
                "( id INTEGER primary key autoincrement, courseID INTEGER DEFAULT (0), lastTimestamp NUMERIC DEFAULT (0), " +
                "status INTEGER DEFAULT (0));");
    }

    public final void createDashboardProgressTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS dashboardProgress " +
                "( id INTEGER primary key autoincrement, courseId INTEGER DEFAULT (0), appId INTEGER DEFAULT (0), " +
                "topicId INTEGER DEFAULT (0), subtopicId INTEGER DEFAULT (0), type INTEGER DEFAULT (0), " +
                "progress FLOAT DEFAULT (0));");
    }

    /**
     * Wrapped so that an existing stressMarks column, or a missing userSettings table, is ignored
     * instead of ending the upgrade; addUserDataPrivacyColumn follows the same pattern.
     */
    public final void addStressMarksColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE userSettings ADD COLUMN stressMarks INTEGER DEFAULT (0)");
        } catch (SQLException ignored) {
        }
    }

    public final void addUserDataPrivacyColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE userSettings ADD COLUMN userDataPrivacy INTEGER DEFAULT (0)");
        } catch (SQLException ignored) {
        }
    }

    public final void applyUserSettingsUpgrade(SQLiteDatabase db) {
        recreateUserSettings(db);
    }

    /**
     * Runs only when the current user file is not languages_user_data.db, compared ignoring case.
     * It sets the gd timestamp to 0 and deletes the rows already marked synced, keeping rows with
     * sync 0. Any exception is swallowed, so onUpgrade continues.
     */
    public final void resetInAppDurationSync(SQLiteDatabase db) {
        try {
            if (!AppPreferences.getCurrentUserDb(contextRef.get()).equalsIgnoreCase("languages_user_data.db")) {
                AppPreferences.setCnlTimestamp(contextRef.get(), "gd", 0L);
                db.execSQL("Delete from inAppDuration where sync = 1");
            }
        } catch (Exception ignore2) {
        }
    }

    /**
     * Per-user files only, as in resetInAppDurationSync: rows with Progress of 1 or more get
     * changed = 2, and the catch absorbs the error if progressAbc is missing.
     */
    public final void flagProgressAbcChanged(SQLiteDatabase db) {
        try {
            if (!AppPreferences.getCurrentUserDb(contextRef.get()).equalsIgnoreCase("languages_user_data.db")) {
                db.execSQL("update progressAbc set changed = 2 where Progress >= 1");
            }
        } catch (Exception ignore2) {
        }
    }

    /**
     * Copies the global keyboard preference into the kb scene setting of the language returned by
     * AppUtils.getLanguageId2; nothing here catches exceptions.
     */
    public final void migrateKeyboardSetting() {
        int keyboard = AppPreferences.getKbSetting(contextRef.get());
        AppPreferences.saveSceneSetting(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()), "kb", keyboard);
    }

    /**
     * Reads only the first userSettings row. The query names stressMarks and userDataPrivacy,
     * which exist by this point because onUpgrade runs the <= 6 and <= 11 column steps before the
     * <= 12 branch; if the query fails, the catch skips every save.
     */
    public final void migrateUserSettingsToPrefs(SQLiteDatabase db) {
        try {
            Cursor cursor = db.rawQuery("Select " + "sound" + ", " + "speechRate" + ", " + "goal" + ", " + "child" + ", " + "imageQuality" + ", " + "learnArticles" + ", " + "justToSpeak" + ", " + "stressMarks" + ", " + "transliteration" + ", " + "keyboard" + ", " + "userFbLike" + ", " + "userDataPrivacy" + " from " + "userSettings", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Cursor columns follow the select order: 0 sound, 1 speechRate, 2 goal, 3
                    // child, 4 imageQuality, 5 learnArticles, 6 justToSpeak, 7 stressMarks, 8
                    // transliteration, 9 keyboard, 10 userFbLike, 11 userDataPrivacy. The two 1f
                    // values come right after speechRate, and 0, 0 and an int[2] fill the last
                    // constructor arguments.
                    GameSettings gameSetting = new GameSettings(cursor.getInt(0), cursor.getFloat(1), 1f, 1f, cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), 0, 0, new int[2]);

                    int languageId = AppUtils.getLanguageId2(contextRef.get());

                    // The keys so, sr, ch, fs, dp and ir are stored globally, while la, js, sm, tr
                    // and kb are stored per language id; ir gets the fixed value 10 rather than a
                    // column value.
                    AppPreferences.saveGlobalSetting(contextRef.get(), "so", gameSetting.getSoundEffects());
                    AppPreferences.saveGlobalSetting(contextRef.get(), "sr", gameSetting.getSpeedRate());
                    AppPreferences.saveGlobalSetting(contextRef.get(), "ch", gameSetting.getChannelId());

                    AppPreferences.saveSceneSetting(contextRef.get(), languageId, "la", gameSetting.getLanguage());
                    AppPreferences.saveSceneSetting(contextRef.get(), languageId, "js", gameSetting.getJumpStep());
                    AppPreferences.saveSceneSetting(contextRef.get(), languageId, "sm", gameSetting.getStreakMax());
                    AppPreferences.saveSceneSetting(contextRef.get(), languageId, "tr", gameSetting.effectiveTryCount(contextRef.get()));
                    AppPreferences.saveSceneSetting(contextRef.get(), languageId, "kb", gameSetting.getKeyboardMode());
                    AppPreferences.saveGlobalSetting(contextRef.get(), "fs", gameSetting.getFetchStamp());
                    AppPreferences.saveGlobalSetting(contextRef.get(), "dp", gameSetting.getDisplayPoints());
                    AppPreferences.saveGlobalSetting(contextRef.get(), "ir", 10);
                }
                cursor.close();
            }
        } catch (Exception ignore2) {
        }
    }

    /**
     * Reached only when the old version is exactly 1. Word and phrase progress is marked changed =
     * 1 with timestamp 0. The progressAlphabet rows are then copied into the new progressAbc with
     * changed = 1 before the old table is dropped.
     */
    public final void migrateToProgressAbc(SQLiteDatabase db) {
        db.execSQL("Update progressWords Set changed = 1 ");
        db.execSQL("Update progressPhrases Set changed = 1 ");
        db.execSQL("Update progressWords Set timestamp = 0 ");
        db.execSQL("Update progressPhrases Set timestamp = 0 ");


        db.execSQL("CREATE TABLE IF NOT EXISTS progressAbc " +
                "(id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, "
                + "GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));");
        db.execSQL("Insert into progressAbc (languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) Select languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, 1 FROM progressAlphabet");

        db.execSQL("Drop Table progressAlphabet");

        // Must run before earnings is rebuilt, because the rebuilt table has no flowers column.
        // SUM over an empty table still returns one NULL row, so getCount is 1 even then.
        Cursor cursor = db.rawQuery("Select SUM(flowers) from earnings", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                AppPreferences.setFlowers(contextRef.get(), cursor.getInt(0));
            }
            cursor.close();
        }

        // Rebuilds earnings through a temporary copy that keeps id and bees, turns languageID into
        // courseID and sets appID to 2; for example, a row with id 5, languageID 3 and bees 40
        // becomes (5, 3, 2, 40).
        db.execSQL("CREATE TEMPORARY TABLE earnings_backup ( id integer primary key autoincrement, courseID integer, appID integer, bees integer);");
        db.execSQL("INSERT INTO earnings_backup SELECT id, languageID, 2, bees FROM earnings;");
        db.execSQL("DROP TABLE earnings;");
        db.execSQL("CREATE TABLE IF NOT EXISTS earnings ( id integer primary key autoincrement, courseID integer, appID integer, bees integer);");
        db.execSQL("INSERT INTO earnings SELECT id, courseID, appID, bees FROM earnings_backup;");
        db.execSQL("DROP TABLE earnings_backup;");

        // Saves the hint columns before userSettings is rebuilt without them.
        db.execSQL("CREATE TABLE IF NOT EXISTS hints as select id, easyHints, smartHints, crownHints from userSettings");

        // When AppUtils.isUserDataDatabase is false, the table name gets the languages_user_data
        // schema prefix, so the rebuild acts on the userSettings of the database attached under
        // that name rather than db's main schema.
        String table = "userSettings";
        if (!AppUtils.isUserDataDatabase(contextRef.get()))
            table = "languages_user_data." + table;
        String backup = "userSettings_backup";

        // The backup keeps nine columns. The rebuilt table adds justToSpeak and transliteration,
        // both filled with 0, and drops every other old column, including the hint columns saved
        // into hints above.
        db.execSQL("CREATE TEMPORARY TABLE " + backup + " ( id integer primary key autoincrement, sound integer, speechRate float, goal integer, child integer, imageQuality integer, learnArticles integer, keyboard integer, userFbLike integer);");
        db.execSQL("INSERT INTO " + backup + " SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles, keyboard, userFbLike FROM " + table + ";");
        db.execSQL("DROP TABLE " + table + ";");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ( id integer primary key autoincrement, sound integer, speechRate float, goal integer, child integer, imageQuality integer, learnArticles integer, justToSpeak integer, transliteration integer, keyboard integer, userFbLike integer);");
        db.execSQL("INSERT INTO " + table + " SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles,  0,  0, keyboard, userFbLike FROM " + backup + ";");
        db.execSQL("DROP TABLE " + backup + ";");
    }

    /**
     * Rows are grouped by language and subtopic. Each entry holds language, topic, subtopic,
     * summed progress, DataTime and GameType; the columns that are not aggregated come from one
     * row of the group, chosen by SQLite.
     */
    public void syncProgressAbc(int version) {
        List<String[]> abcList = new ArrayList<>();
        List<String[]> replacedList = new ArrayList<>();
        List<String[]> abcTempList = new ArrayList<>();


        // Reads and writes the per-user database returned by getInstance, which need not be the
        // object this method was called on.
        BaseDatabase databaseLessons = LanguageUserDatabase.getInstance(contextRef.get());
        Cursor c = databaseLessons.rawQuery("Select LanguageID, TopicID, SubtopicID, Sum(Progress), DataTime, GameType from progressAbc group by LanguageID, SubtopicID");

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String[] entry = {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)};
                    abcList.add(entry);
                    new StringBuilder().append(entry[0]).append(" ").append(entry[1]).append(" ").append(entry[2]).append(" ")
                            .append(entry[3]).append(" ").append(entry[4]).append(" ").append(entry[5]);
                    // Each write overwrites the same custom key, so a crash report carries only
                    // the last value written.
                    FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", (entry[0] + " " + entry[1] + " " + entry[2] + " " + entry[3] + " " + entry[4] + " " + entry[5]));
                    c.moveToNext();
                }
            }
            c.close();
        }

        if (!abcList.isEmpty()) {
            BaseDatabase databaseAbc = AlphabetDatabase.getInstance(contextRef.get());
            for (String[] entry : abcList) {
                // Type 11 media under the entry's subtopic give the letter text in InfoS1. Each
                // letter is then looked up among the type 9 media of the same language whose
                // grandparent is a type 5 medium with InfoN1 = 1; the letter text is escaped with
                // sqlEscapeString.
                Cursor cursor = databaseAbc.rawQuery("Select InfoS1 from Media where ParentMediaID = " + entry[2] + " and LanguageID = " + entry[0] + " and TypeID = 11");
                new StringBuilder().append("getLetter. lang: ").append(entry[0]).append(", subtopic: ").append(entry[2]);
                FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", "getLetter. lang: " + entry[0] + ", subtopic: " + entry[2]);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            new StringBuilder().append("letter: ").append(cursor.getString(0));
                            FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", "letter: " + cursor.getString(0));
                            Cursor letCursor = databaseAbc.rawQuery("Select ParentMediaID, MediaID, InfoS1 from Media where LanguageID = " + entry[0] + " and TypeID = 9 and InfoS1 = " + DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(0))) + " and ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + entry[0] + " and TypeID = 5 and InfoN1 = 1))");
                            if (letCursor != null) {
                                if (letCursor.getCount() > 0) {
                                    letCursor.moveToFirst();
                                    // The first match's ParentMediaID and MediaID become the new
                                    // topic and subtopic. For example, entry (3, 10, 42, 2.5, t,
                                    // 1) whose letter matches ParentMediaID 700 and MediaID 701
                                    // yields (3, 700, 701, 2.5, t, 1). Each matching letter adds
                                    // one row here and appends the entry again.
                                    String[] temp = {entry[0], letCursor.getString(0), letCursor.getString(1), entry[3], entry[4], entry[5]};
                                    abcTempList.add(temp);
                                    replacedList.add(entry);
                                    new StringBuilder().append(temp[0]).append(" ").append(temp[1]).append(" ")
                                            .append(temp[2]).append(" ").append(temp[3]).append(" ").append(temp[4])
                                            .append(" ").append(temp[5]);
                                    FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", (temp[0] + " " + temp[1] + " " + temp[2] + " " + temp[3] + " " + temp[4] + " " + temp[5]));
                                }
                                letCursor.close();
                            }

                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        }

        if (!abcTempList.isEmpty()) {
            if (!replacedList.isEmpty()) {
                for (String[] entry : replacedList) {
                    // Deletes only the old rows that have the entry's GameType; the inserts below
                    // write GameID 0 and changed = 1, together with the summed progress.
                    databaseLessons.execute("Delete from progressAbc where TopicID = " + entry[1] + " and SubtopicID = " + entry[2] + " and LanguageID = " + entry[0] + " and GameType = " + entry[5]);
                }
            }

            for (String[] entry : abcTempList) {
                databaseLessons.execute("insert into progressAbc (LanguageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) values (" + entry[0] + ", " + entry[1] + ", " + entry[2] + ", 0, " + entry[5] + ", " + entry[3] + ", " + entry[4] + ", 1)");
                new StringBuilder().append("insert: ").append(entry[0]).append(" ").append(entry[1]).append(" ").append(entry[2])
                        .append(" ").append(entry[3]).append(" ").append(entry[4]).append(" ").append(entry[5]);
                FirebaseCrashlytics.getInstance().setCustomKey("fdhundfsfskjgr", ("insert: " + entry[0] + " " + entry[1] + " " + entry[2] + " " + entry[3] + " " + entry[4] + " " + entry[5]));
            }
        }

        // The version is recorded when there was nothing to remap or when at least one row was
        // remapped; if rows existed but none matched, the preference is left unchanged.
        if (abcList.isEmpty() || !abcTempList.isEmpty()) {
            AppPreferences.setAlphabetMigrated(contextRef.get(), version);
        }
    }

    /**
     * For each language in the table, keeps one id per p_wp_id, picked by the grouped subquery
     * over rows ordered by activityCycle descending, and deletes the other rows. The table name
     * goes into the SQL exactly as given.
     */
    public final void removeDuplicateProgress(SQLiteDatabase db, String table) {
        List<Integer> langList = new ArrayList<>();

        Cursor c = db.rawQuery("Select languageId from " + table + " group by languageID", null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    langList.add(c.getInt(0));
                    c.moveToNext();
                }
            }
            c.close();
        }

        if (!langList.isEmpty()) {
            for (int language : langList) {
                db.execSQL("Delete from " + table + " where languageID = " + language + " and id not in (Select b.id from (Select id, p_wp_id from " + table + " where languageID = " + language + " order by activityCycle desc)as a Left Join " + table + " as b on a.id = b.id group by b.p_wp_id)");
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stores the old version before any step runs. The branches add up: from version 12, the
        // steps for <= 12, 13, 15, 16, 17 and 18 run in that order; from version 1, every step
        // runs; from version 19, only this preference is written.
        AppPreferences.setLastDbVersion(contextRef.get(), oldVersion);

        if (oldVersion == 1) {
            migrateToProgressAbc(db);
        }

        if (oldVersion <= 3) {
            applyUserSettingsUpgrade(db);
        }

        if (oldVersion <= 4) {
            addLearnedColumns(db);
            createInAppDurationTable(db);
        }

        // The userDataPrivacy column is added when upgrading from version 6 or lower.
        if (oldVersion <= 6) {
            addUserDataPrivacyColumn(db);
        }

        if (oldVersion <= 9) {
            createLevelProgressTable(db);
            createOldPhrasesTable(db);
        }

        if (oldVersion <= 10) {
            createDashboardProgressTable(db);
        }

        if (oldVersion <= 11) {
            addStressMarksColumn(db);
        }

        if (oldVersion <= 12) {
            migrateUserSettingsToPrefs(db);
        }

        if (oldVersion <= 13) {
            migrateKeyboardSetting();
        }

        if (oldVersion <= 15) {
            convertInAppDurationDays(db);
        }

        if (oldVersion <= 16) {
            resetInAppDurationSync(db);
        }

        if (oldVersion <= 17) {
            flagProgressAbcChanged(db);
        }

        if (oldVersion <= 18) {
            removeDuplicateProgress(db, "progressWords");
            removeDuplicateProgress(db, "progressPhrases");
        }
    }

    /**
     * Runs only for per-user files. It collects every day value, then replaces each old value with
     * AppUtils.getDayNumber(day), using one UPDATE per collected value; an exception ends the step
     * without any effect on onUpgrade.
     */
    public final void convertInAppDurationDays(SQLiteDatabase db) {
        List<Long> days;
        try {
            if (!AppPreferences.getCurrentUserDb(contextRef.get()).equalsIgnoreCase("languages_user_data.db")) {
                days = new ArrayList<>();

                Cursor c = db.rawQuery("Select day from inAppDuration", null);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            days.add(c.getLong(0));
                            c.moveToNext();
                        }
                    }
                    c.close();
                }

                if (!days.isEmpty()) {
                    for (long day : days) {
                        long newDay = AppUtils.getDayNumber(day);
                        db.execSQL("UPDATE inAppDuration SET day = " + newDay + " WHERE day = " + day);
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("End ").append(e.getMessage());
        }
    }
}
