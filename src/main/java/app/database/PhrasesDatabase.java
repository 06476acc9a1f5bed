/*
 * Gives the app one shared BaseDatabase on the prebuilt FEL_Phrases.db file, which the base class
 * opens directly from disk.
 */
package app.database;

import android.content.Context;

public class PhrasesDatabase extends BaseDatabase {
    public static PhrasesDatabase instance;

    public PhrasesDatabase(Context context, String name, Integer version) {
        super(context, name, version);
    }

    public static void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Synchronized, so concurrent first calls still build a single instance; release closes it and
     * clears the field.
     */
    synchronized public static PhrasesDatabase getInstance(Context context) {
        if (instance == null)
            instance = new PhrasesDatabase(context.getApplicationContext(), "FEL_Phrases.db", 27);
        return instance;
    }

    /**
     * Detaches a per-language database, e.g. "Phrases_5" when the course changes.
     */
    public void closeDatabase(Context context, String dbName) {
        detachDatabase(context, dbName);
    }
}
