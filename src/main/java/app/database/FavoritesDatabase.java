package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Writable Favorites.db with the favorites table, plus named progress tables that ensureTable
 * creates on demand.
 */
public class FavoritesDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Favorites.db";
    private static final Integer DATABASE_VERSION = 1;

    public static FavoritesDatabase instance;
    public SQLiteDatabase database;

    /**
     * Constructor
     */
    public FavoritesDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase runs onCreate on first open, so the favorites table exists before
        // first use.
        this.database = getWritableDatabase();
    }

    public static synchronized FavoritesDatabase getInstance(Context context) {
        if (instance == null || !instance.isDatabaseOpen()) {
            instance = new FavoritesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Creates the Table favorites in our database
     */
    public final void createFavoritesTable(SQLiteDatabase db) {
        if ((db != null) && (db.isOpen())) {
            try {
                 db.execSQL("CREATE TABLE IF NOT EXISTS favorites ( " +
                        "uid TEXT NOT NULL, " +
                        "course INTEGER DEFAULT (0), " +
                        "fid TEXT NOT NULL, " +
                        "orderID INTEGER DEFAULT (0), " +
                        "type INTEGER DEFAULT (0))");

             } catch (Exception e) {
             }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createFavoritesTable(db);
    }

    /**
     * Nothing runs on upgrade, so raising DATABASE_VERSION alone changes no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Insert a row into the given table.
     *
     * @param table           The name of the table to insert into.
     * @param nullColumnHack  column to set the value to if values are empty, use .putNull(column,null).
     * @param initialValues   The parameters, stored in a ContentValues.
     */
    public void insertRow(String table, String nullColumnHack, ContentValues initialValues)
    {
        // Failures are dropped; the caller cannot tell whether the row was written.
        if (isDatabaseOpen()) {
            try {
                database.insert(table, nullColumnHack, initialValues);

            } catch (Exception e) {
            }
        }
    }

    /**
     * This method may be used to run a SQL select and return the selected values.
     *
     * @param sql The SQL statement to run.
     * @return The Cursor object resulting from running teh given query
     */
    public Cursor rawQuery(String sql)
    {
        Cursor cursor = null;
        // Null when closed or on an SQL error; callers must check for null and close the cursor.
        if (isDatabaseOpen()) {
            try {
                cursor = database.rawQuery(sql, null);
            } catch (SQLiteException e1) {
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Update a values in the table.
     *
     * @param table       The table to update.
     * @param values      The values to update, stored in a ContentValues.
     * @param whereClause The where clause of the update statement.
     * @param whereArgs   The where args of the update statement.
     * @return The number of rows updated.  Returns 0 if something went wrong.
     */
    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int rowsUpdated = 0;
        if (isDatabaseOpen())
        {
            try
            {
                rowsUpdated = database.update(table, values, whereClause, whereArgs);
            }
            catch (Exception e)
            {
                rowsUpdated = 0;
            }
        }
        return rowsUpdated;
    }

    /**
     * Deletes one or more rows of data at the table. This may be the whole table or one or more rows.
     *
     * @param table         The Table to delete the row from.
     * @param whereClause   The where clause, null to delete all rows.
     * @param whereArgs     The where args.
     */
    public void deleteRows(String table, String whereClause, String[] whereArgs)
    {
        // Errors are swallowed, so a failed delete looks the same as a delete of zero rows.
        if (isDatabaseOpen()) {
            try {
                database.delete(table, whereClause, whereArgs);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Drops the given table.
     * @param tableName
     */
    public void dropTable(String tableName) {
        // This method has no open check and no try block: a null database throws
        // NullPointerException and a missing table throws SQLiteException to the caller. The name
        // goes into the SQL unchanged, so it must be a plain table name.
        if (tableName != null) {
            database.execSQL("DROP table " + tableName);
        }
    }

    /**
     * Creates a progress table with the given name.
     * @param tableName
     */
    public final void createTable(SQLiteDatabase db, String tableName) {
        if ((db != null) && (db.isOpen())) {
            try {

                 // The table name is placed in the SQL unquoted, so it must be a valid identifier;
                 // IF NOT EXISTS leaves an existing table and its rows untouched.
                 db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ( " +
                        "itemID INTEGER DEFAULT (0), " +
                        "parentID INTEGER DEFAULT (0), " +
                        "courseID INTEGER DEFAULT (0), " +
                        "typeID INTEGER DEFAULT (0), " +
                        "name TEXT NOT NULL, " +
                        "orderID INTEGER DEFAULT (0), " +
                        "answered INTEGER DEFAULT (0), " +
                        "lastAnswer INTEGER DEFAULT (0), " +
                        "cycle INTEGER DEFAULT (0), " +
                        "timestamp INTEGER DEFAULT (0), " +
                         "sync INTEGER DEFAULT (0))");

            } catch (Exception e) {
            }
        }
    }

    /**
     *
     * @param tableName
     * @return True if this database contains the given table.
     */
    public boolean hasTable(String tableName) {
        boolean hasTable = false;

        if (tableName != null) {
            // The name is bound as a parameter here. database is used without the open check, so
            // the database must be open.
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { tableName });
            if (cursor != null) {
                hasTable = cursor.getCount() > 0;
                cursor.close();
            }
        }
        return hasTable;
    }

    /**
     * Make sure the given table exists, if not one is created.
     * @param tableName
     */
    public void ensureTable(String tableName) {
        if (tableName != null) {
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { tableName });
            if (cursor != null) {
                // A table is created only when sqlite_master has no row for the name.
                if (cursor.getCount() <= 0) {
                    createTable(database, tableName);
                }
                cursor.close();
            }
        }
    }

    /**
     * Gives the same result as isDatabaseOpen().
     */
    public boolean isOpen() {
        return ((database != null) && (database.isOpen()));
    }

    public final boolean isDatabaseOpen()
    {
        return (database != null) && (database.isOpen());
    }

    public Cursor query(String sql) {
        return rawQuery(sql);
    }
}
