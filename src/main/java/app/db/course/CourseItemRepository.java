/*
 * Reads course items and favourite flags from the shared FavoritesDatabase by running raw SQL
 * queries built from the arguments. isFavorite only counts matching rows. loadItems and
 * loadUnsyncedItems walk a cursor row by row and turn each row into a CourseItem, building
 * ProgressStats from the progress columns where needed. The two loaders run the same ordering and
 * differ in the sync value they leave out and in how they build typeID 1 rows.
 */
package app.db.course;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.favorites.CourseItem;
import app.favorites.ProgressStats;

import app.database.FavoritesDatabase;
import app.util.AppPreferences;

public abstract class CourseItemRepository {

    public boolean isFavorite(Context context, int itemId) {
        // The uid is the current user database name with ".db" removed; replace drops every
        // occurrence, so "u7.db" becomes "u7". It is wrapped in single quotes in the query.
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        FavoritesDatabase favoritesDatabase = FavoritesDatabase.getInstance(context);
        Cursor c = favoritesDatabase.rawQuery("Select * from favorites where course = " + itemId + " and uid = '" + uid + "' and type = 1");
        boolean isFavorite = false;
        if (c != null) {
            // Any matching row makes the result true. A null cursor skips this block, and the
            // method returns false.
            isFavorite = c.getCount() > 0;
            c.close();
        }
        return isFavorite;
    }


    /**
     * The course argument names the table to read. Rows whose sync is 2 are left out.
     */
    public ArrayList<CourseItem> loadItems(Context context, String course, int parentId) {
        ArrayList<CourseItem> items = new ArrayList<>();
        FavoritesDatabase favoritesDatabase = FavoritesDatabase.getInstance(context);
        // The CASE gives 1 to typeID 2 or 3 and NULL to all other types. SQLite sorts NULL first
        // in ascending order, so other types come before 2 and 3, then orderID orders each group.
        // E.g. (type 2, order 1), (type 1, order 5), (type 1, order 2) come out as (1,2), (1,5),
        // (2,1).
        String query = "Select * from " + course +
                " where courseID = " + parentId + " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";

        Cursor c = favoritesDatabase.rawQuery(query);
        if (c != null) {
            // The getCount check keeps an empty result from being walked, so no matches give an
            // empty list, never null.
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // getColumnIndex yields -1 for a missing column, so the table must have each
                    // column read here.
                    ProgressStats ps = new ProgressStats(
                            c.getInt(c.getColumnIndex("answered")),
                            c.getInt(c.getColumnIndex("lastAnswer")),
                            c.getInt(c.getColumnIndex("cycle")),
                            c.getLong(c.getColumnIndex("timestamp")));
                    items.add(new CourseItem(
                            c.getInt(c.getColumnIndex("parentID")),
                            c.getInt(c.getColumnIndex("itemID")),
                            c.getInt(c.getColumnIndex("typeID")),
                            c.getInt(c.getColumnIndex("sync")),
                            c.getInt(c.getColumnIndex("orderID")),
                            ps, c.getInt(c.getColumnIndex("courseID"))));
                    c.moveToNext();
                }
            }
            // The cursor is closed only after the last row has been copied into the list.
            c.close();
        }

        return items;
    }

    /**
     * This is the opposite filter to loadItems: it leaves out rows whose sync is 1 and keeps the
     * same ordering.
     */
    public ArrayList<CourseItem> loadUnsyncedItems(Context context, String table, int parentId) {
        ArrayList<CourseItem> items = new ArrayList<>();
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        String q = "Select * from " + table +
                " where courseID = " + parentId +
                " and sync != 1 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";

        Cursor c = db.rawQuery(q);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // typeID 1 rows use the constructor that takes a name and no ProgressStats.
                    // The progress columns are not read for these rows.
                    if (c.getInt(c.getColumnIndex("typeID")) == 1) {
                        items.add(new CourseItem(c.getInt(c.getColumnIndex("parentID")),
                                c.getInt(c.getColumnIndex("itemID")), 1,
                                c.getString(c.getColumnIndex("name")),
                                c.getInt(c.getColumnIndex("sync")),
                                c.getInt(c.getColumnIndex("orderID")),
                                c.getInt(c.getColumnIndex("courseID"))));
                    } else {
                        ProgressStats ps = new ProgressStats(
                                c.getInt(c.getColumnIndex("answered")),
                                c.getInt(c.getColumnIndex("lastAnswer")),
                                c.getInt(c.getColumnIndex("cycle")),
                                c.getLong(c.getColumnIndex("timestamp")));
                        items.add(new CourseItem(
                                c.getInt(c.getColumnIndex("parentID")),
                                c.getInt(c.getColumnIndex("itemID")),
                                c.getInt(c.getColumnIndex("typeID")),
                                c.getInt(c.getColumnIndex("sync")),
                                c.getInt(c.getColumnIndex("orderID")),
                                ps, c.getInt(c.getColumnIndex("courseID"))));
                    }

                    c.moveToNext();
                }
            }
            c.close();
        }
        return items;
    }


}
