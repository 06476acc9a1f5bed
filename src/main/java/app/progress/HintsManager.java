/*
 * Keeps the user's easy and smart hint counts in a "hints" table of the per-user database. On
 * first read it seeds that table with configured defaults. saveHints adds its deltas to what
 * loadHints returns, writes the totals back by update or insert, records the deltas through
 * AppPreferences.addTempHints and reports them to Tracker. Exceptions are swallowed, so callers
 * get a zero-filled array or no write instead of an error.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.ConfigFactory;

public class HintsManager {
    /**
     * Returns {easy, smart, crown}. It stays all zeros when context is null, the cursor is null or
     * any step throws.
     */
    public int[] loadHints(Context context) {
        int[] hints = new int[3];
        if (context != null) {
            try {
                BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
                Cursor cursor = db.rawQuery("Select easyHints, smartHints, crownHints from hints");
                if (cursor == null) return hints;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        hints[0] += cursor.getInt(0);
                        hints[1] = cursor.getInt(1);
                        hints[2] = cursor.getInt(2);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    return hints;
                } else {
                    // An empty table gets a default row here, so later saves have a row to update.
                    // The defaults are also recorded as temp hints under the same slot numbers, 1
                    // and 2, that saveHints uses.
                    int[] defaults = new ConfigFactory().getDefaultHints(context);
                    ContentValues values = new ContentValues();
                    values.put("easyHints", defaults[0]);
                    values.put("smartHints", defaults[1]);
                    values.put("crownHints", 0);
                    db.insertRow("hints", null, values);
                    hints = new int[]{defaults[0], defaults[1], 0};
                    AppPreferences.addTempHints(context, 1, hints[0]);
                    AppPreferences.addTempHints(context, 2, hints[1]);
                    cursor.close();
                    return hints;
                }
            } catch (Exception ignored) {
                return hints;
            }
        }
        return hints;
    }
    public void saveHints(Context context, int easy, int smart) {
        if (context != null) {
            try {
                BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
                // When both deltas are zero, nothing is written and nothing is uploaded.
                if (easy != 0 || smart != 0) {
                    if (easy != 0) AppPreferences.addTempHints(context, 1, easy);
                    if (smart != 0) AppPreferences.addTempHints(context, 2, smart);

                    // loadHints may insert the default row itself, so the update below normally
                    // finds a row. For example, a stored easy count of 5 with easy = 3 writes 8.
                    int[] current = loadHints(context);
                    ContentValues values = new ContentValues();
                    values.put("easyHints", current[0] + easy);
                    values.put("smartHints", current[1] + smart);
                    // crownHints is reset to 0 on every save that changes a count.
                    values.put("crownHints", 0);

                    // A null where clause updates every row in the table. The insert below runs
                    // only when the table is still empty.
                    int updated = db.updateRows("hints", values, null, null);
                    if (updated == 0) {
                        db.insertRow("hints", null, values);
                    }

                    Tracker tracker = new Tracker();
                    tracker.uploadUserHints(context, easy, smart);
                }
            } catch (Exception ignored) {}
        }
    }

}
