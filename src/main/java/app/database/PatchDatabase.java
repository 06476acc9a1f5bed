/*
 * Keeps version numbers for downloaded patches in a local Patch.db, one row per language or app.
 * Stored are a database version for each of alphabet, words and phrases, an alphabet audio
 * version, and ten per-level versions each for words audio, phrases audio and images. The first
 * getInstance opens the file for writing with write-ahead logging, and onCreate makes all seven
 * tables on a new file. Getters return the first stored value, or -1 when there is no row or the
 * query fails. Setters update the row and insert one when none matched.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class PatchDatabase extends SQLiteOpenHelper {

	public SQLiteDatabase database;
	/**
	 * release closes the shared instance and clears this field, so the next getInstance opens a
	 * fresh one.
	 */
	public static PatchDatabase instance;


	public static PatchDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new PatchDatabase(context.getApplicationContext());
		}
		return instance;
	}


	public static void release() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}


	public PatchDatabase(Context context) {

		super(
				context.getApplicationContext(),
				"Patch.db",
				null,
				1);

		// Opening here runs onCreate on a new file, so the tables exist before any getter or
		// setter is called.
		database = getWritableDatabase();
		database.enableWriteAheadLogging();
		}

	/**
	 * Returns null when the SQL fails; SQLiteException is the only exception caught.
	 */
	public Cursor query(String sql) {
		if (isReady()) {
			try {
				return database.rawQuery(sql, null);
			} catch (SQLiteException ignored) { }
		}

		return null;
	}



	public int getAlphabetAudioVersion(int languageID) {

		int version = -1;

		if (isReady()) {
			Cursor cursor = query("Select Version From Alphabet_Patch_Audio Where LanguageID = " + languageID);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					version = cursor.getInt(0);
				}
				cursor.close();
			}
		}

		return version;
	}


	public int getPatchVersion(int type, int languageID) {

		int version = -1;

		if (isReady()) {

			// Types 1, 2 and 3 pick a table. Any other type leaves the name empty, the query
			// fails, and the method returns -1.
			String table = "";

			switch (type) {
				case 1:
					table = "Alphabet_Patch_Database";
					break;
				case 2:
					table = "Words_Patch_Database";
					break;
				case 3:
					table = "Phrases_Patch_Database";
					break;
			}

			Cursor cursor = query("Select Version From " + table + " Where LanguageID = " + languageID);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					version = cursor.getInt(0);
				}
				cursor.close();
			}
		}

		return version;
	}




	public int getAudioLevel(int type, int languageID, int level) {

		int version = -1;

		if (isReady()) {

			// Only types 2 and 3 have audio tables. The level must be 1 to 10 for levelColumn to
			// name a column; otherwise the query fails and -1 comes back.
			String table = "";

			switch (type) {
				case 2:
					table = "Words_Patch_Audio";
					break;
				case 3:
					table = "Phrases_Patch_Audio";
					break;
			}

			Cursor cursor = query("Select " + levelColumn(level) + " From " + table + " Where LanguageID = " + languageID);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					version = cursor.getInt(0);
				}
				cursor.close();
			}
		}

		return version;
	}


	public int getImageLevel(int appID, int level) {

		int version = -1;

		if (isReady()) {

			// A missing app row or a level outside 1 to 10 also gives -1.
			Cursor cursor = query("Select " + levelColumn(level) + " From Patch_Image Where AppID = " + appID);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					version = cursor.getInt(0);
				}
				cursor.close();
			}
		}

		return version;
	}





	public void setAlphabetAudioVersion(int languageID, int version) {

		if (isReady()) {

			ContentValues values = new ContentValues();
			values.put("Version", version);
			// Acts as an upsert: update first, and only when no row matched, add the key and
			// insert, so each language keeps one row. For example, the first call for language 5
			// updates nothing and inserts LanguageID 5 with the version.
			if (database.update("Alphabet_Patch_Audio", values, "LanguageID = ? ", new String[]{String.valueOf(languageID)}) == 0) {
				values.put("LanguageID", languageID);
				database.insert("Alphabet_Patch_Audio", null, values);
			}
		}
	}




	public void setPatchVersion(int type, int languageID, int ver) {
		if (isReady()) {

			String table = "";

			switch (type) {
				case 1:
					table = "Alphabet_Patch_Database";
					break;
				case 2:
					table = "Words_Patch_Database";
					break;
				case 3:
					table = "Phrases_Patch_Database";
					break;
			}

			ContentValues values = new ContentValues();
			values.put("Version", ver);
			if (database.update(table, values, "LanguageID = ? ", new String[]{String.valueOf(languageID)}) == 0) {
				values.put("LanguageID", languageID);
				database.insert(table, null, values);
			}
		}
	}



	public void setAudioLevel(int type, int languageID, int level, int ver) {

		if (isReady()) {

			String table = "";

			switch (type) {
				case 2:
					table = "Words_Patch_Audio";
					break;
				case 3:
					table = "Phrases_Patch_Audio";
					break;
			}

			ContentValues values = new ContentValues();
			values.put(levelColumn(level), ver);
			// An insert sets only the given level column, and the other nine take their default of
			// 0. For example, setAudioLevel(2, 5, 3, 7) on an empty table inserts a
			// Words_Patch_Audio row with LanguageID 5, level_3 = 7 and all other levels 0.
			if (database.update(table, values, "LanguageID = ? ", new String[]{String.valueOf(languageID)}) == 0) {
				values.put("LanguageID", languageID);
				database.insert(table, null, values);
			}
		}
	}







	public void setImageLevel(int appID, int level, int ver) {

		if (isReady()) {

			ContentValues values = new ContentValues();
			values.put(levelColumn(level), ver);
			if (database.update("Patch_Image", values, "AppID =? ", new String[]{String.valueOf(appID)}) == 0) {
				values.put("AppID", appID);
				database.insert("Patch_Image", null, values);
			}
		}
	}




	/**
	 * Maps 1 to 10 to the level_N column names of the audio and image tables; any other number
	 * gives an empty string.
	 */
	public String levelColumn(int level) {
		switch (level) {
			case 1: return "level_1";
			case 2: return "level_2";
			case 3: return "level_3";
			case 4: return "level_4";
			case 5: return "level_5";
			case 6: return "level_6";
			case 7: return "level_7";
			case 8: return "level_8";
			case 9: return "level_9";
			case 10: return "level_10";
			default: return "";
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each create method checks that the connection is open and swallows its own error, so one
		// failed table does not stop the rest.
		createAlphabetDatabaseTable(db);
		createAlphabetAudioTable(db);
		createWordsDatabaseTable(db);
		createWordsAudioTable(db);
		createPhrasesDatabaseTable(db);
		createPhrasesAudioTable(db);
		createImageTable(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}




	public final void createAlphabetDatabaseTable(SQLiteDatabase db) {



		if (db != null && db.isOpen()) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Alphabet_Patch_Database (LanguageID integer DEFAULT (0), Version integer DEFAULT (0));");
			} catch (Exception ignored) { }
		}
	}

	public final void createAlphabetAudioTable(SQLiteDatabase db) {



		if (db != null && db.isOpen()) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Alphabet_Patch_Audio (LanguageID integer DEFAULT (0), Version integer DEFAULT (0));");
			} catch (Exception ignored) { }
		}
	}



	public final void createWordsDatabaseTable(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Words_Patch_Database (LanguageID integer DEFAULT (0), Version integer DEFAULT (0));");
			} catch (Exception ignored) { }
		}
	}


	public final void createWordsAudioTable(SQLiteDatabase db) {



		if (db != null && db.isOpen()) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Words_Patch_Audio (LanguageID integer DEFAULT (0), level_1 integer DEFAULT (0), level_2 integer DEFAULT (0), level_3 integer DEFAULT (0), level_4 integer DEFAULT (0), level_5 integer DEFAULT (0), level_6 integer DEFAULT (0), level_7 integer DEFAULT (0), level_8 integer DEFAULT (0), level_9 integer DEFAULT (0), level_10 integer DEFAULT (0));");
			} catch (Exception ignored) { }
		}
	}



	public final void createPhrasesDatabaseTable(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Phrases_Patch_Database (LanguageID integer DEFAULT (0), Version integer DEFAULT (0));");
			} catch (Exception ignored) { }
		}
	}


	public final void createPhrasesAudioTable(SQLiteDatabase db) {



		if (db != null && db.isOpen()) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Phrases_Patch_Audio (LanguageID integer DEFAULT (0), level_1 integer DEFAULT (0), level_2 integer DEFAULT (0), level_3 integer DEFAULT (0), level_4 integer DEFAULT (0), level_5 integer DEFAULT (0), level_6 integer DEFAULT (0), level_7 integer DEFAULT (0), level_8 integer DEFAULT (0), level_9 integer DEFAULT (0), level_10 integer DEFAULT (0));");
			} catch (Exception ignored) { }
		}
	}




	public final void createImageTable(SQLiteDatabase db) {



		if (db != null && db.isOpen()) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS Patch_Image (AppID integer, level_1 integer DEFAULT (0), level_2 integer DEFAULT (0), level_3 integer DEFAULT (0), level_4 integer DEFAULT (0), level_5 integer DEFAULT (0), level_6 integer DEFAULT (0), level_7 integer DEFAULT (0), level_8 integer DEFAULT (0), level_9 integer DEFAULT (0), level_10 integer DEFAULT (0));");
			} catch (Exception ignored) { }
		}
	}





	/**
	 * Every getter and setter tests this first, so after close getters return -1 and setters do
	 * nothing.
	 */
	public final boolean isReady() {
		return database != null && database.isOpen();
	}



	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * getVersion and setVersion are aliases for getPatchVersion and setPatchVersion.
	 */
	public int getVersion(int type, int languageID) {
		return getPatchVersion(type, languageID);
	}

	public void setVersion(int type, int languageID, int ver) {
		setPatchVersion(type, languageID, ver);
	}
}
