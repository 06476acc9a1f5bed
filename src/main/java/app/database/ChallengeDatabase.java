package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Writable Challenge.db holding the challenge words and the per-user progress. Once database is
 * closed or null, every helper method does nothing or returns its empty result.
 */
public class ChallengeDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Challenge.db";
	private static final Integer DATABASE_VERSION = 2;
	public SQLiteDatabase database;
	public static ChallengeDatabase instance;

	/**
	 * Constructor
	 */
	public ChallengeDatabase(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// getWritableDatabase runs onCreate or onUpgrade first, so both tables exist before the
		// first query.
		database = getWritableDatabase();
	}

	public static ChallengeDatabase getInstance(Context context) {
		if (instance == null)
		{
			// The application context is passed so the singleton never holds on to an Activity.
			instance = new ChallengeDatabase(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
			// The instance is cleared so getInstance makes a new ChallengeDatabase; this one
			// stays inert.
			database = null;
			if (instance == this) {
				instance = null;
			}
		}
	}
	
	/**
	 * Creates the Table Words in our Challenge Database
	 */
	public final void createWordsTable(SQLiteDatabase db) {
		if ((db != null) && (db.isOpen())) {
			try {
				 // IF NOT EXISTS makes repeat calls harmless, which onUpgrade relies on; SQL
				 // errors are swallowed.
				 db.execSQL("CREATE TABLE IF NOT EXISTS words ( " +
							"courseID INTEGER DEFAULT (0), " +
							"challengeID INTEGER DEFAULT (0), " +
							"day INTEGER DEFAULT (0), " +
							"wordID INTEGER DEFAULT (0))");
			 } catch (Exception e) {
			 }
		}
	}
	
	/**
	 * Creates the Table Progress in our Challenge Database
	 */
	public final void createProgressTable(SQLiteDatabase db) {
		if ((db != null) && (db.isOpen())) {
			try {
				 db.execSQL("CREATE TABLE IF NOT EXISTS progress ( " +
							"userID TEXT NOT NULL, " +
							"courseID INTEGER DEFAULT (0), " +
							"played INTEGER DEFAULT (0), " +
							"guessed INTEGER DEFAULT (0), " +
							"inRow INTEGER DEFAULT (0), " +
							"lastDay INTEGER DEFAULT (0), " +
							"lastWordID INTEGER DEFAULT (0), " +
							"lastTries TEXT NOT NULL, " +
							"try1 INTEGER DEFAULT (0), " +
							"try2 INTEGER DEFAULT (0), " +
							"try3 INTEGER DEFAULT (0), " +
							"try4 INTEGER DEFAULT (0), " +
							"try5 INTEGER DEFAULT (0), " +
							"try6 INTEGER DEFAULT (0), " +
							"sync INTEGER DEFAULT (0));");
			 } catch (Exception e) {
			 }
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createWordsTable(db);
		createProgressTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade from version 1 adds the tables; existing tables and their rows are left
		// untouched.
		if (oldVersion == (Integer)1) {
			createWordsTable(db);
			createProgressTable(db);
		}
	}

	/**
	 * Execute the sql statement
	 *
	 * @param sql	The sql statement to run.
	 * @return True if no errors, false otherwise.
	 */
	public boolean execute(String sql)
	{
		// Returns false both when the database is closed and when the statement fails.
		boolean executed = false;
		if (isDatabaseOpen())
		{
			try
			{
				database.execSQL(sql);
				executed = true;
			}
			catch (Exception e)
			{
				executed = false;
			}
		}
		return executed;
	}


	/**
	 * Execute an arbitrary write statement.
	 *
	 * @param sql
	 *            The SQL statement to run
	 */
	public void execSql(String sql) {
		if (isDatabaseOpen()) {
			// Only SQLiteException is swallowed here; any other exception reaches the caller.
			try {
				database.execSQL(sql);
			} catch (SQLiteException ignore) {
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
		if (isDatabaseOpen())
		{
			try
			{
				cursor = database.rawQuery(sql, null);
			}
			catch (SQLiteException e1)
			{
				cursor = null;
			}
		}
		return cursor;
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
		// Insert failures are dropped and no row id is returned.
		if (isDatabaseOpen())
		{
			try
			{
				database.insert(table, nullColumnHack ,initialValues);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Update a value in the table.
	 *
	 * @param table       The table to update.
	 * @param values      The values to update, stored in a ContentValues.
	 * @param whereClause The where clause of the update statement.
	 * @param whereArgs   The where args of the update statement.
	 * @return The number of rows updated.  Returns 0 if something went wrong.
	 */
	public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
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

	public final boolean isDatabaseOpen()
	{
		return (database != null) && (database.isOpen());
	}
}
