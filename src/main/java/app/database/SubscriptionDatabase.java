/*
 * Stores subscription records in Subscriptions.db, using one table per user whose name comes from
 * AppUtils.getDatabaseName and is held in the static tableName. The constructor opens the writable
 * database at once and creates the current user's table if sqlite_master does not list it.
 * onCreate, and onUpgrade from version 1, also create the default b_languages_user_data table. The
 * query, insert, update and delete helpers do nothing, or return null or 0, when the database is
 * closed or the call throws.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppUtils;

public class SubscriptionDatabase extends SQLiteOpenHelper {

    public static SubscriptionDatabase instance;
    public SQLiteDatabase database;

    /**
     * tableName is set before construction because the constructor and onCreate read it; later
     * calls return the cached instance without reading the name again.
     */
    public static SubscriptionDatabase getInstance(Context context) {
        if (instance == null) {
            tableName = AppUtils.getDatabaseName(context.getApplicationContext());
            instance = new SubscriptionDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Replaces the cached instance and the table name unconditionally, so later getInstance calls
     * return the new object.
     */
    public static SubscriptionDatabase resetInstance(Context context) {
        tableName = AppUtils.getDatabaseName(context.getApplicationContext());
        instance = new SubscriptionDatabase(context.getApplicationContext());
        return instance;
    }

    public SubscriptionDatabase(Context context) {
        super(context.getApplicationContext(), "Subscriptions.db", null, 2);

        // getWritableDatabase runs onCreate or onUpgrade first, and both of those read tableName
        // as well.
        this.database = this.getWritableDatabase();

        // Create the current user's table if it does not exist yet
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'", null);
        // A count of zero means sqlite_master lists no table with that name, so the table is
        // created.
        if (cursor != null) {
            if (cursor.getCount() <= 0)
                createTable(database, tableName);
            cursor.close();
        }
    }

    public final void createTable(SQLiteDatabase db, String tableName) {
        if (db != null && db.isOpen())
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (LanguageID integer NOT NULL, id TEXT NOT NULL, type integer NOT NULL, period integer DEFAULT (0), skuDetails TEXT NOT NULL, purchaseToken TEXT DEFAULT (NULL), renew NUMERIC DEFAULT (0), autoResume NUMERIC DEFAULT (0), state  NUMERIC DEFAULT (0), uploaded NUMERIC DEFAULT (0));");
            } catch (Exception ignored) {
            }
    }

    /**
     * Closes only the held handle and sets it to null, after which every helper returns early
     * through isDatabaseOpen.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void deleteRows(String table, String where, String[] whereArgs) {
        if (!isDatabaseOpen()) return;
        try {
            database.delete(table, where, whereArgs);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the database is closed or rawQuery throws SQLiteException; other exception
     * types are not caught here.
     */
    public Cursor query(String sql) {
        if (!isDatabaseOpen()) return null;
        try {
            return database.rawQuery(sql, null);
        } catch (SQLiteException sqle) {
            return null;
        }
    }

    public void insertRow(String table, String nullColumnHack, ContentValues values) {
        if (!isDatabaseOpen()) return;
        try {
            database.insert(table, nullColumnHack, values);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the number of rows changed, or 0 when the database is closed or the update throws.
     */
    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (!isDatabaseOpen()) return 0;
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, "b_languages_user_data");
        if (!tableName.equalsIgnoreCase("b_languages_user_data"))
            createTable(db, tableName);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            createTable(db, "b_languages_user_data");
            if (!tableName.equalsIgnoreCase("b_languages_user_data"))
                createTable(db, tableName);
        }
    }

    /**
     * Default name, also the table that onCreate always creates; getInstance and resetInstance
     * replace it with the name from AppUtils.getDatabaseName.
     */
    public static String tableName = "b_languages_user_data";

    public final boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }
}
