/*
 * Opens FEL_Words.db through BaseDatabase as a lazily built singleton at version 31. closeInstance
 * closes it and clears the field so the next getInstance opens it again, and closeDatabase
 * detaches a named per-language database through BaseDatabase.
 */
package app.database;

import android.content.Context;

public class WordsDatabase extends BaseDatabase {
    public static WordsDatabase instance;

    public WordsDatabase(Context context, String dbName, Integer version) {
        super(context.getApplicationContext(), dbName, version);
    }

    public static synchronized WordsDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new WordsDatabase(context.getApplicationContext(), "FEL_Words.db", 31);
        }
        return instance;
    }

    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Detaches a per-language database, e.g. "Words_5" when the course changes.
     */
    public void closeDatabase(Context context, String dbName) {
        detachDatabase(context, dbName);
    }
}
