package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Read-only StatsData.db opened directly by path; the helper's name, version 1 and the empty
 * onCreate and onUpgrade take no part in opening it.
 */
public class StatsDatabase extends SQLiteOpenHelper {

    public SQLiteDatabase database;
    public static StatsDatabase instance;

    /**
     * Constructor
     * @param context				Context of the database.
     */
    public StatsDatabase(Context context) {
        super(context.getApplicationContext(), "StatsData.db", null, 1);

        // Open the database
        this.database = SQLiteDatabase.openDatabase(context.getApplicationContext().getDatabasePath("A").getParent() + "/StatsData.db",	null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

    }

    /**
     * The constructor does not catch errors from SQLiteDatabase.openDatabase, so a missing or
     * unreadable file throws to the caller here and instance stays null.
     */
    public synchronized static StatsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new StatsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Close the database.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
            // Nothing reopens the file: after close rawQuery returns null until closeInstance and
            // getInstance create a new instance.
            database = null;
        }
    }

    /**
     * Static method for closing the singleton instance of our database.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * This method may be used to run a SQL select and return the selected values.
     *
     * @param sql The SQL statement to run.
     * @return The Cursor object resulting from running teh given query
     */
    public Cursor rawQuery(String sql) {

        Cursor cursor = null;

        if (isDatabaseOpen()) {
            try {
                cursor = database.rawQuery(sql, null);
            }
            catch (SQLiteException e1) {
                cursor = null;
            }
        }

        return cursor;
    }

    public final boolean isDatabaseOpen() {
        return (database != null) && (database.isOpen());
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
