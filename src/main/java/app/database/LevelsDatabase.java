package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Levels_Database.db stores per-language test levels in three tables. language_id has no unique
 * constraint, so one row per language holds only while rows are written through the update
 * methods, which insert only when no row matched.
 */
public class LevelsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Levels_Database.db";
    private static final Integer DATABASE_VERSION = 1;

    public static LevelsDatabase instance;
    public SQLiteDatabase database;

    /**
     * Static method for closing the singleton instance of our database.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static LevelsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LevelsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Constructor
     * @param context
     */
    public LevelsDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase runs onCreate on first open, creating all three tables before first
        // use.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAlphabetLevelsTable(db);
        createWordLevelsTable(db);
        createPhraseLevelsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * close() leaves instance set, and afterwards every method here does nothing or returns null
     * or false. closeInstance also clears instance so that getInstance opens a new one.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Returns true if the database is open, false otherwise
     */
    public final boolean isDatabaseOpen() {
        return (database != null) && (database.isOpen());
    }

    /**
     * This method may be used to run a SQL select and return the selected values.
     *
     * @param sql - The SQL statement to run.
     * @return The Cursor object resulting from running teh given query
     */
    public Cursor rawQuery(String sql) {

        Cursor cursor = null;

        if (isDatabaseOpen()) {
            try {
                cursor = database.rawQuery(sql, null);
            }
            catch (SQLiteException e1) {
                // Null when closed or on an SQL error; callers must check for null and close the
                // cursor.
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Creates the Alphabet_Levels_Info table.
     * @param db
     */
    public final void createAlphabetLevelsTable(SQLiteDatabase db) {
        if ((db != null) && (db.isOpen())) {
            try {
                // There is no primary key, so calling the insert methods directly can leave
                // duplicate rows for a language.
                final String ALPHABET_CREATE =
                    "CREATE TABLE IF NOT EXISTS Alphabet_Levels_Info (" +
                    "language_id integer DEFAULT (0), " +
                    "available  integer DEFAULT (0) " + ");";

                db.execSQL(ALPHABET_CREATE);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Creates the Words_Levels_Info table.
     * @param db
     */
    public final void createWordLevelsTable(SQLiteDatabase db) {
        if ((db != null) && (db.isOpen())) {
            try {
                final String WORDS_CREATE =
                    "CREATE TABLE IF NOT EXISTS Words_Levels_Info (" +
                    "language_id integer DEFAULT (0), " +
                    "translation_level integer DEFAULT (0), " +
                    "audio_level  integer DEFAULT (0) " + ");";

                db.execSQL(WORDS_CREATE);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Creates the Phrases_Levels_Info table.
     * @param db
     */
    public final void createPhraseLevelsTable(SQLiteDatabase db) {
        if ((db != null) && (db.isOpen())) {
            try {
                final String PHRASE_CREATE =
                    "CREATE TABLE IF NOT EXISTS Phrases_Levels_Info (" +
                    "language_id integer DEFAULT (0), " +
                    "translation_level integer DEFAULT (0), " +
                    "audio_level  integer DEFAULT (0) " + ");";

                db.execSQL(PHRASE_CREATE);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Inserts the language id and its available level.
     *
     * @param languageId    The id of the language that has been tested.
     * @param available     The level of the language that the user tested at.
     * @return True if the insert was successful, false otherwise.
     */
    public boolean insertAlphabetLevel(int languageId, int available) {

        boolean wasInsertSuccessful = false;

        if (isDatabaseOpen()) {
            try {
                ContentValues languageContent = new ContentValues();

                languageContent.put("language_id", languageId);
                languageContent.put("available", available);

                long result = database.insert("Alphabet_Levels_Info", null, languageContent);

                // insert returns -1 on failure and the new row id otherwise.
                if (result > (long)-1) {
                    wasInsertSuccessful = true;
                }
            }
            catch (Exception e) {
            }
        }

        return  wasInsertSuccessful;
    }

    /**
     * Updates the available for the given language.
     *
     * @param languageId    The id of the language that has been tested.
     * @param available     The level of the language that the user tested at.
     */
    public void updateAlphabetLevel(int languageId, int available) {

        if (isDatabaseOpen()) {
            try {
                ContentValues languageContent = new ContentValues();
                languageContent.put("available", available);

                // Example: a first call with (3, 2) updates nothing and inserts (3, 2); a later
                // call with (3, 4) updates that row to 4 without inserting.
                int rowsUpdated = database.update("Alphabet_Levels_Info", languageContent, "language_id = ?", new String[] { String.valueOf(languageId) });

                if (rowsUpdated == 0) {
                    // The insert result is ignored, so a failed insert leaves no row and the
                    // caller is not told.
                    insertAlphabetLevel(languageId, available);
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Inserts the given data into the database.
     *
     * @param languageId            The id of the language that was tested.
     * @param translationLevel      The level that the user got for this language translation test.
     * @param audioLevel            The level that the user got for this language audio test.
     * @return                      Returns true is the insert was successful, false otherwise.
     */
    public boolean insertWordLevel(int languageId, int translationLevel, int audioLevel) {

        boolean wasInsertSuccessful = false;

        if (isDatabaseOpen()) {
            try {
                ContentValues languageContent = new ContentValues();

                languageContent.put("language_id", languageId);
                languageContent.put("translation_level", translationLevel);
                languageContent.put("audio_level", audioLevel);

                long result = database.insert("Words_Levels_Info", null, languageContent);

                if (result > (long) -1) {
                    wasInsertSuccessful = true;
                }
            }
            catch (Exception e) {
            }
        }

        return  wasInsertSuccessful;
    }

    /**
     * Updates the word levels, inserting a new row if no row was updated.
     *
     * @param languageId            The language id whose audio level is updated.
     * @param otherLanguageId       The language id whose translation level is updated.
     * @param translationLevel      The level that the user got for this language translation test.
     * @param audioLevel            The level that the user got for this language audio test.
     */
    public void updateWordLevels(int languageId, int otherLanguageId, int translationLevel, int audioLevel) {

        if (isDatabaseOpen()) {
            try {
                ContentValues audioLevelContent = new ContentValues();
                audioLevelContent.put("audio_level", audioLevel);

                // The audio level goes to the languageId row, and the translation level below goes
                // to the otherLanguageId row.
                int audioRowsUpdated = database.update("Words_Levels_Info", audioLevelContent, "language_id = ?", new String[]{String.valueOf(languageId)});

                ContentValues translationLevelContent = new ContentValues();
                translationLevelContent.put("translation_level", translationLevel);

                // Runs even when the first update matched nothing, because the insert decision
                // needs both counts.
                int translationRowsUpdated = database.update("Words_Levels_Info", translationLevelContent, "language_id = ?", new String[]{String.valueOf(otherLanguageId)});

                // A row is inserted for each language id whose update matched nothing. Example:
                // languageId 1 and otherLanguageId 2 on an empty table insert (1, 0, audio) and
                // (2, translation, 0). When both ids are equal, one row holds both levels.
                if (audioRowsUpdated == 0) {
                    insertWordLevel(languageId, (languageId == otherLanguageId) ? translationLevel : 0, audioLevel);
                }
                if ((translationRowsUpdated == 0) && (languageId != otherLanguageId)) {
                    insertWordLevel(otherLanguageId, translationLevel, 0);
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Inserts the given data into the database.
     *
     * @param languageId            The id of the language that was tested.
     * @param translationLevel      The level that the user got for this language translation test.
     * @param audioLevel            The level that the user got for this language audio test.
     * @return                      Returns true is the insert was successful, false otherwise.
     */
    public boolean insertPhraseLevel(int languageId, int translationLevel, int audioLevel) {

        boolean wasInsertSuccessful = false;

        if (isDatabaseOpen()) {
            try {
                ContentValues languageContent = new ContentValues();

                languageContent.put("language_id", languageId);
                languageContent.put("translation_level", translationLevel);
                languageContent.put("audio_level", audioLevel);

                long result = database.insert("Phrases_Levels_Info", null, languageContent);

                if (result > (long) -1) {
                    wasInsertSuccessful = true;
                }
            }
            catch (Exception e) {
            }
        }

        return  wasInsertSuccessful;
    }

    /**
     * Updates the phrase levels, inserting a new row if no row was updated.
     *
     * @param languageId            The language id whose audio level is updated.
     * @param otherLanguageId       The language id whose translation level is updated.
     * @param translationLevel      The level that the user got for this language translation test.
     * @param audioLevel            The level that the user got for this language audio test.
     */
    public void updatePhraseLevels(int languageId, int otherLanguageId, int translationLevel, int audioLevel) {

        if (isDatabaseOpen()) {
            try {
                ContentValues audioLevelContent = new ContentValues();
                audioLevelContent.put("audio_level", audioLevel);

                // Same split as updateWordLevels: audio to the languageId row, translation to the
                // otherLanguageId row, and an insert for each language id whose update matched no rows.
                int audioRowsUpdated = database.update("Phrases_Levels_Info", audioLevelContent, "language_id = ?", new String[]{String.valueOf(languageId)});

                ContentValues translationLevelContent = new ContentValues();
                translationLevelContent.put("translation_level", translationLevel);

                int translationRowsUpdated = database.update("Phrases_Levels_Info", translationLevelContent, "language_id = ?", new String[]{String.valueOf(otherLanguageId)});

                if (audioRowsUpdated == 0) {
                    insertPhraseLevel(languageId, (languageId == otherLanguageId) ? translationLevel : 0, audioLevel);
                }
                if ((translationRowsUpdated == 0) && (languageId != otherLanguageId)) {
                    insertPhraseLevel(otherLanguageId, translationLevel, 0);
                }
            }
            catch (Exception e) {
            }
        }
    }

    public Cursor runQuery(String sql) {
        return rawQuery(sql);
    }
}
