package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppPreferences;

import java.lang.ref.WeakReference;

/**
 * Read-only Courses.db opened by path in openDatabase rather than through the helper, so the empty
 * onCreate and onUpgrade and the version passed in take no part in opening it.
 */
public class CoursesDatabase extends SQLiteOpenHelper {

	public WeakReference<Context> contextRef;
	public static CoursesDatabase instance;
	public SQLiteDatabase database;

	/**
	 * Constructor
	 * @param context				Context of the database.
	 * @param databaseName			The name of the database.
	 * @param databaseVersion		The version of the database.
	 */
	public CoursesDatabase(Context context, String databaseName, Integer databaseVersion) {
		super(context, databaseName, null, databaseVersion);
		// Only a weak reference to the application context is held; once it is cleared
		// openDatabase does nothing and queries return null.
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());

		// Open the database
		openDatabase();
	}

	/**
	 * This method makes sure the database is open. If not it attempts to open it.
	 *
	 * @return True if the database is open, false otherwise
	 */
	public final boolean ensureOpen() {


		// This lets close() be undone: the next query opens the file again.
		if ((database == null) || (!database.isOpen())) {

			openDatabase();
		}

		return ((database != null) && (database.isOpen()));
	}

	public synchronized static CoursesDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new CoursesDatabase(context.getApplicationContext(), "Courses.db", 11);
		}
		return instance;
	}

	/**
	 * Closes the database. It is opened again by the next query.
	 */
	public synchronized void close() {
		if (this.database != null) {
			this.database.close();
			this.database = null;
		}
	}

	/**
	 * This method closes an instance of the database. If the database is needed again, you will need to call getInstance(context) again.
	 * This will cause the database to be opened again.
	 */
	public static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Runs a fast query and returns the results in a Cursor.
	 *
	 * @param sql The sql query to run.
	 * @return A Cursor with the results of the query or NULL if none
	 */
	public Cursor query(String sql) {
		Cursor cursor = null;
		if (ensureOpen()) {
			try {
				cursor = database.rawQuery(sql, null);
			} catch (SQLiteException e1) {

			}
		}
		return cursor;
	}

	/**
	 * Opens the courses database read-only; on corruption the database is copied from the assets again.
	 */
	public final void openDatabase() {
		// Any failure, including a missing file, leaves database as it was, so query returns null
		// while it is null.
		try {
			// Open the database
			if (this.contextRef.get() != null) {
				String parentPath = this.contextRef.get().getDatabasePath("A").getParent();
				String dbPath = parentPath + "/Courses.db";
				// NO_LOCALIZED_COLLATORS skips the locale setup, which would need to write to a
				// file opened read-only.
				this.database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS,
						new DatabaseErrorHandler() {
							@Override
							public void onCorruption(SQLiteDatabase dbObj) {
								// The asset copy replaces the corrupted file; the preferences are
								// updated only if the copy succeeded.
								boolean wasCoursesDatabaseCopied = BaseDatabase.copyAsset(contextRef.get(), "Courses.db");

								if (wasCoursesDatabaseCopied) {
									AppPreferences.setCoursesDatabaseExists(contextRef.get(), true);
									AppPreferences.setCoursesDbVersion(contextRef.get());
								}
							}
						});
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
