/*
 * Wraps an Android SQLite helper that opens one of two kinds of database. The prebuilt course
 * files FEL_Words.db and FEL_Phrases.db are opened straight from the databases folder. Any other
 * name goes through the helper, and a new file gets the per-user tables only when its name matches
 * the current user database name. The constructor opens the connection at once. Every data method
 * first calls ensureOpen and turns SQL errors into null, false or 0. When SQLite reports a corrupt
 * course file, the handler copies the bundled asset back over it and queues a download.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import app.events.DownloadEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.DownloadManager;
import org.greenrobot.eventbus.EventBus;

public abstract class BaseDatabase extends SQLiteOpenHelper {

    /**
     * progressColumns is the one column list used by both progressWords and progressPhrases, so
     * the two tables always share a layout; changed is NOT NULL with no default, so every insert
     * into them must supply it. Of the fields that follow, ctx holds the application context
     * weakly, database is the connection every data method uses, and corrupted keeps the
     * corruption handler from running again while a repair is under way.
     */
    public static String progressColumns = "id integer primary key autoincrement, " + "languageID INTEGER DEFAULT (0), " + "p_WP_ID INTEGER DEFAULT (0), " + "gamesPlayedStatus INTEGER DEFAULT (0), " + "gamesBestAnswerStatus INTEGER DEFAULT (0), " + "gamesLastAnswerStatus INTEGER DEFAULT (0), " + "iterationsPlayedStatus INTEGER DEFAULT (0), " + "iterationsBestAnswerStatus INTEGER DEFAULT (0), " + "iterationsLastAnswerStatus INTEGER DEFAULT (0), " + "sessionDayStamp INTEGER DEFAULT (0), " + "sessionIterationsPlayedStatus INTEGER DEFAULT (0), " + "sessionOptions INTEGER DEFAULT (0), " + "activityState INTEGER DEFAULT (0), " + "activityCorrectAnswerDate NUMERIC DEFAULT (0), " + "activityCycle INTEGER DEFAULT (0), " + "activityExpiration NUMERIC DEFAULT (0), " + "answers INTEGER DEFAULT (0), " + "correctness INTEGER DEFAULT (0), " + "views INTEGER DEFAULT (0), " + "learnedDay NUMERIC DEFAULT (0), " + "isKnow INTEGER DEFAULT (0), " + "knowEd NUMERIC DEFAULT (0), " + "changed BOOL NOT NULL, " + "timestamp INTEGER DEFAULT (0)"; /**       Table progressPhrases    */    public final static String progressPhrasesTableSql = "CREATE TABLE IF NOT EXISTS progressPhrases ( " + progressColumns + ")";    /**       Table progressWords    */    public final static String progressWordsTableSql = "CREATE TABLE IF NOT EXISTS progressWords (" + progressColumns + ")";    public String username;    public String fileName;    public WeakReference < Context > ctx;    public boolean corrupted = false;    public SQLiteDatabase database;    /**       Copies a bundled asset into the app's databases folder    */    public static boolean copyAsset(Context context, String fileName) {

        // copyAsset streams the named asset in 16 KB chunks into the databases folder under the
        // same file name. It returns true only when the whole stream was written and both streams
        // closed without error.
        int BUFFER_SIZE = 16384;
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;

        try {
            in = assetManager.open(fileName);

            // The name "A" only serves to build a path inside the app's databases folder, and its
            // parent is that folder.
            String dir_path = context.getDatabasePath("A").getParent();
            // Before the first database exists the folder may not exist either, so it is created
            // before the output file is opened.
            AppUtils.createDirectory(dir_path);

            File outFile = new File(dir_path, fileName);

            // FileOutputStream truncates an existing file, so a damaged copy is replaced, not
            // appended to.
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[BUFFER_SIZE];

            int read;
            while ((read = in.read(buffer)) != -1) {

                out.write(buffer, 0, read);

            }
            // Reached only after read returns -1; an IOException from open, read or write skips it
            // and leaves copied false.
            copied = true;
        } catch (IOException ignored) {}
        finally {
            // the copy only counts when both streams close cleanly
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    copied = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    copied = false;
                }
            }
        }
        return copied;
    }

    /** The same reference as ctx, under the name the user database code reads. */
    public WeakReference<Context> contextRef;

    public BaseDatabase(Context context, String name, Integer version) {
        // The helper and ctx both get the application context, so holding this object does not
        // keep an activity alive.
        super(context.getApplicationContext(), name, null, version);

        ctx = new WeakReference < > (context.getApplicationContext());
        contextRef = ctx;
        fileName = name;

        // This must stay last, because openDatabase reads ctx and fileName.
        openDatabase();
    }

    public final void openDatabase() {
        if (ctx.get() != null) {
            // username is read before getWritableDatabase below, because onCreate compares the
            // database name with it while the helper creates a new file.
            username = AppPreferences.getCurrentUserDb(ctx.get());
            try {
                // The course files bypass the helper, so its onCreate and version handling never
                // touch them.
                if (fileName.equals("FEL_Words.db") || fileName.equals("FEL_Phrases.db")) {
                    File databaseFile = new File(ctx.get().getDatabasePath("A").getParent() + "/" + fileName);
                    // If the file is missing, database is not assigned. A null database then makes
                    // setMaxSqlCacheSize throw, and the outer catch swallows that.
                    if (databaseFile.exists()) {
                        database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseErrorHandler() {
                            @Override
                            public void onCorruption(SQLiteDatabase sqLiteDatabase) {
                                // SQLite may call the handler again during the repair. The flag
                                // makes a nested call return at once.
                                if (!corrupted) {
                                    corrupted = true;

                                    // If the asset copy fails, nothing else in the handler runs.
                                    if (copyAsset(ctx.get(), fileName)) {
                                        if (fileName.equals("FEL_Words.db")) {
                                            AppPreferences.setCourseGroupsForWords(ctx.get(), -1);
                                            AppPreferences.setNativeCourseGroupsForWords(ctx.get(), -1);
                                            // When enqueue returns false, no download is waiting,
                                            // so the groups are refreshed at once with false and
                                            // the same DownloadEvent is posted. Otherwise both
                                            // happen in onFinished, with true.
                                            if (!DownloadManager.getInstance(ctx.get(), false).enqueue(2, new DownloadManager.DownloadCallback() {
                                                @Override
                                                public void onFinished() {
                                                    // update current course groups
                                                    AppUtils.refreshWordGroups(ctx.get(), true);
                                                    EventBus.getDefault().post(new DownloadEvent(2, 101));
                                                }
                                            })) {
                                                AppUtils.refreshWordGroups(ctx.get(), false);
                                                EventBus.getDefault().post(new DownloadEvent(2, 101));
                                            }
                                        } else {
                                            AppPreferences.setCourseGroupsForPhrasesCount(ctx.get(), -1);
                                            AppPreferences.setCourseGroupsForPhrases(ctx.get(), -1);
                                            if (!DownloadManager.getInstance(ctx.get(), false).enqueue(3, new DownloadManager.DownloadCallback() {
                                                @Override
                                                public void onFinished() {
                                                    // update current course groups
                                                    AppUtils.refreshPhraseGroups(ctx.get(), true);
                                                    EventBus.getDefault().post(new DownloadEvent(3, 101));
                                                }
                                            })) {
                                                AppUtils.refreshPhraseGroups(ctx.get(), false);
                                                EventBus.getDefault().post(new DownloadEvent(3, 101));
                                            }
                                        }
                                    }

                                    // Cleared at the end so that a later corruption is handled
                                    // again.
                                    corrupted = false;
                                }
                            }
                        });
                    }
                } else {
                    // The helper creates the file and calls onCreate when the file is new.
                    database = getWritableDatabase();
                }
                database.setMaxSqlCacheSize(50);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Tables are created only when this database's name equals the current user database name,
        // ignoring case, as read in openDatabase. Any other new file gets no tables here. The
        // Crashlytics key records which database ran this.
        if (db != null && getDatabaseName().equalsIgnoreCase(username)) {

            FirebaseCrashlytics.getInstance().setCustomKey("fmker", getDatabaseName() + " != null");

            db.execSQL("CREATE TABLE IF NOT EXISTS earnings ( " +
                    "id integer primary key autoincrement, " +
                    "courseID integer, " +
                    "appID integer, " +
                    "bees integer" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS hints ( " +
                    "id integer primary key autoincrement, " +
                    "easyHints integer, " +
                    "smartHints integer, " +
                    "crownHints integer" +
                    ");");

            db.execSQL(progressWordsTableSql);
            db.execSQL(progressPhrasesTableSql);

            /**       Table totalProgress    */
            db.execSQL("CREATE TABLE IF NOT EXISTS totalProgress ( " +
                    "id integer primary key autoincrement, " +
                    "course integer, " +
                    "app integer, " +
                    "progress float, " +
                    "timestamp integer" +
                    ");");
            /**       Table Courses    */
            db.execSQL("CREATE TABLE IF NOT EXISTS Courses (" + "LanguageID integer NOT NULL);");

            // Only languages_user_data.db also gets LevelsState.
            if (getDatabaseName().equals("languages_user_data.db")) {
                /**       Table LevelsState    */
                db.execSQL("CREATE TABLE IF NOT EXISTS LevelsState (" + "LanguageID integer NOT NULL, "
                        + "AppID integer NOT NULL, "
                        + "GroupID integer NOT NULL, "
                        + "LevelID integer NOT NULL, "
                        + "State integer NOT NULL"
                        + ");");
            }

            /**       notifications     */
            db.execSQL("CREATE TABLE IF NOT EXISTS Notifications (" + "type integer DEFAULT (0), " + "id integer DEFAULT (0), " + "language integer DEFAULT (0), " + "title TEXT NOT NULL, " + "message TEXT NOT NULL, " + "question TEXT NOT NULL" + ");");

            /**       Alphabetfacit Wrong Word Exceptions     */
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWrongExceptions USING fts3 (id INTEGER primary key autoincrement, ExcWordID integer, ExcSubtopicID integer);");
            db.execSQL("CREATE TABLE IF NOT EXISTS progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));");
            // alphabetWordsState and alphabetWrongExceptions are FTS3 virtual tables, and FTS3
            // ignores the types and constraints declared on their columns.
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWordsState USING fts3 (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, GameType integer, FormulaID integer, WordID integer, Correct integer, Wrong integer, LastType boolean);");

            /**       Table Alphabet wrong words    */
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS alphabetWrongExceptions USING fts3 (id INTEGER primary key autoincrement, "
                    + "languageID integer, "
                    + "ExcWordID integer, "
                    + "ExcSubtopicID integer"
                    + ");");

            /**       Table InAppDuration    */
            db.execSQL("CREATE TABLE IF NOT EXISTS inAppDuration ( id INTEGER primary key autoincrement, courseID INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));");


            db.execSQL("CREATE TABLE IF NOT EXISTS levelProgress ( id INTEGER primary key autoincrement, course INTEGER DEFAULT (0), app INTEGER DEFAULT (0), level TEXT NOT NULL, type TEXT NOT NULL, progress FLOAT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS OldPhrases ( id INTEGER primary key autoincrement, courseID INTEGER DEFAULT (0), lastTimestamp NUMERIC DEFAULT (0), status INTEGER DEFAULT (0));");

            db.execSQL("CREATE TABLE IF NOT EXISTS dashboardProgress ( id INTEGER primary key autoincrement, courseId INTEGER DEFAULT (0), appId INTEGER DEFAULT (0), topicId INTEGER DEFAULT (0), subtopicId INTEGER DEFAULT (0), type INTEGER DEFAULT (0), progress FLOAT DEFAULT (0));");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Returns null when the SQL fails or no connection could be opened, because a null database
     * throws inside the try. Callers must check for null and close the cursor.
     */
    public Cursor rawQuery(String sql) {
        if (ensureOpen()) {
            try {
                return database.rawQuery(sql, null);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }
    /**
     * Returns false for a syntax error, a missing table or a null database.
     */
    public boolean execute(String sql) {
        if (ensureOpen()) {
            try {
                database.execSQL(sql);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        return false;
    }
    /**
     * true only means no exception was thrown; the row id returned by insert is not passed on.
     */
    public boolean insertRow(String table, String nullCol, ContentValues values) {

        if (ensureOpen()) {
            try {
                database.insert(table, nullCol, values);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Returns the number of rows changed; 0 covers both no matching rows and any failure.
     */
    public int updateRows(String table, ContentValues values, String where, String[] whereArgs) {

        if (ensureOpen()) {
            try {
                return database.update(table, values, where, whereArgs);
            } catch (Exception ignored) {}
        }

        return 0;
    }
    public void deleteRows(String table, String where, String[] whereArgs) {

        if (ensureOpen()) {
            try {
                database.delete(table, where, whereArgs);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Closes and clears the held connection, so the next data call reopens it through ensureOpen.
     */
    @Override
    public synchronized void close() {

        if (database != null) {
            database.close();
            database = null;
        }
    }

    public boolean isOpen() {
        return database != null && (database.isOpen());
    }
    /**
     * Reopens the connection when it is missing or closed, and records the user name in a
     * Crashlytics key. It returns true in every case, so callers' checks always pass. A failed
     * reopen shows up as the null-database exception that their catch blocks handle.
     */
    public final boolean ensureOpen() {

        if (database == null || !database.isOpen()) {
            FirebaseCrashlytics.getInstance().setCustomKey("lremkvlekrve", username + " is closed!!! We reopen it");

            openDatabase();
        }
        return true;
    }


    /**
     * Attaches dbName.db from the databases folder under the schema name dbName, so its tables can
     * be queried as dbName.table on this connection. Nothing happens when the file is missing, and
     * execute swallows SQL errors such as attaching a name twice.
     */
    public void attachDatabase(Context context, String dbName)
    {
        String dbPath = context.getApplicationContext().getDatabasePath(dbName + ".db").toString();
        File file = new File(dbPath);
        if (file.exists()) {
            String sql = "ATTACH '" + dbPath + "' AS " + dbName;
            execute(sql);
        }
    }

    /**
     * Detaches only while the file exists; a failure, such as detaching a name that is not
     * attached, comes back as false from execute and is dropped.
     */
    public void detachDatabase(Context context, String dbName)
    {
        String dbPath = context.getApplicationContext().getDatabasePath(dbName + ".db").toString();
        File file = new File(dbPath);
        if (file.exists()) {
            String sql = "DETACH DATABASE " + dbName;
            execute(sql);
        }
    }

    /**
     * execSQL and insert below are aliases for execute and insertRow and give the same results.
     */
    public boolean execSQL(String sql) {
        return execute(sql);
    }

    public boolean insert(String table, String nullCol, ContentValues values) {
        return insertRow(table, nullCol, values);
    }
}
