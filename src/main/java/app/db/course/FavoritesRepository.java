/*
 * Keeps a user's favorite collections in the local SQLite store. A "favorites" index table lists
 * each collection per user and course. Each collection also has its own "f_<id>" table, which
 * holds a tree of group rows (typeID 1) and leaf rows (typeID 2 or 3) linked through parentID.
 * Writes match a row by course, parent, item and type, insert or update it, and then usually
 * renumber siblings with reorderChildren, set sync to 0 up the group chain with markAncestorsDirty
 * and start a CourseSyncTask for the table. Nothing here physically removes a row: deletion sets
 * sync to 2, and most queries on collection tables skip such rows. Spaced review uses the cycle
 * and timestamp columns: recordAnswer advances the cycle through computeNextCycle, and isReviewDue
 * feeds the progress figures that loadItems and computeProgress build.
 */
package app.db.course;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.norvotix.french6000.R;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import com.google.android.gms.tasks.OnSuccessListener;


import app.favorites.CourseItem;
import app.favorites.FavoriteItem;
import favorites.FavoriteItem2;
import app.favorites.ItemBatch;
import app.favorites.ProgressStats;

import app.database.FavoritesDatabase;

import app.model4.GameTuning;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;

/**
 * Most methods read the current user, course id and default collection through AppPreferences and
 * AppUtils at call time, so their results follow whatever course is selected when they run. The
 * three-argument loadItems used for progress and counts is not declared in this class, so it comes
 * from the superclass.
 */
public class FavoritesRepository extends CourseItemRepository {

    /**
     * Used for every database, preference and resource lookup. It is also read through the static
     * getContext, because the share callback runs after shareFavorite has returned.
     */
    public Context context;
    /**
     * Built once in the constructor. Its startDelay, lives, endDelay and timeLimitMs fields serve
     * as the caps in hasFreeSlot, canAddItem and canAddGroupItem.
     */
    public GameTuning settings;
    /**
     * Stays null until getListener or setListener creates it. saveItemList fires its callback only
     * when both the holder and the callback are set.
     */
    public CallbackHolder listener;

    /**
     * Single hook that saveItemList runs after all its writes and after starting the sync task.
     */
    public interface Callback {
        void onComplete();
    }

    public FavoritesRepository(Context context) {
        this.context = context;
        settings = new ConfigFactory().create(context);
    }

    /**
     * Returns the highest orderID in the index for this user and course, plus one. The MAX
     * aggregate returns one row even when nothing matches, and its NULL reads as 0 through getInt.
     * An empty course therefore gets 1, and one whose largest order is 4 gets 5.
     */
    public int nextOrderInCourse(String uid, int course) {
        int order = 1;
        String query = "Select Max(orderID) from favorites where uid = ? and course = ?";
        Cursor cursor = FavoritesDatabase.getInstance(context).getWritableDatabase()
                .rawQuery(query, new String[]{uid, String.valueOf(course)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        return order;
    }

    public void addFavorite(String fid, int course, int type, int order) {
        // The user key is the current user database file name with ".db" removed. The same key is
        // used for every index row written here.
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");

        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        String query = "Select * from favorites where uid = ? and course = ? and fid = ?";
        Cursor cursor = db.getWritableDatabase().rawQuery(query, new String[]{uid, String.valueOf(course), fid});
        if (cursor != null) {
            // Insert only when no row exists for this user, course and fid. A repeated call
            // therefore keeps the first type and order instead of overwriting or duplicating them.
            if (cursor.getCount() <= 0) {
                ContentValues value = new ContentValues();
                value.put("uid", uid);
                value.put("course", course);
                value.put("fid", fid);
                value.put("type", type);
                value.put("orderID", order);
                db.insertRow("favorites", null, value);
            }

            cursor.close();
        }
    }

    /**
     * Creates a new collection: a fresh id, its own table, an index row and, for type 1, a root
     * group. For any type other than 2, nothing is created and null is returned when the
     * two-argument isFavorite check is true for the current course. Type 2 skips that check and so
     * always returns an item.
     */
    public FavoriteItem2 createFavoriteGroup(int type) {
        if (type != 2) {
            if (isFavorite(context, AppUtils.getLanguageId2(context)))
                return null;
        }

        FirebaseFirestore ref = FirebaseFirestore.getInstance();
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        String fid = ref.collection("app").document("c_v1").collection("f").document().getId();
        String tableName = "f_" + fid;
        if (type == 1)
            flagItemsSynced(tableName);
        // Type 1 always gets order 0. Other types get one more than the current maximum; for
        // example, with collections at 0 and 1 the next is 2.
        int order = type == 1 ? 0 : nextFavoriteOrder();
        new StringBuilder().append("createFirstGroup: ").append(fid).append(" ").append(type).append(" ").append(order);
        // The table must exist before the index row and the root group are written, because
        // upsertGroup queries and inserts into it.
        db.ensureTable(tableName);
        ContentValues value = new ContentValues();
        value.put("uid", uid);
        value.put("course", AppUtils.getLanguageId2(context));
        value.put("fid", fid);
        value.put("type", type);
        value.put("orderID", order);
        db.insertRow("favorites", null, value);

        if (type == 1) {
            // Root group: parentID 0, itemID 1, order 0, sync 0. This is the row that loadRootRow
            // reads, and that markDeletedRecursive flags without descending into its children.
            upsertGroup(tableName, AppUtils.getLanguageId2(context), 0, 1, "My Favorites", 0, 0);
        }

        return new FavoriteItem2(tableName, type, order);
    }

    /**
     * Writes one leaf row keyed by course, parent, item and type. Its name is always stored as an
     * empty string; the display text comes later from getTranslationPair. The existence check and
     * the update both ignore rows with sync 2. When only a deleted row has these keys, a new live
     * row is inserted next to it and the deleted one stays as it is.
     */
    public void upsertItem(
            String favoriteTable,
            int courseId,
            int parentId,
            int itemId,
            int typeId,
            int order,
            int lastAnswer,
            int cycle,
            long timestamp,
            int sync
    ) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        ContentValues value = new ContentValues();
        value.put("itemID", itemId);
        value.put("parentID", parentId);
        value.put("courseID", courseId);
        value.put("typeID", typeId);
        value.put("name", "");
        value.put("orderID", order);
        value.put("lastAnswer", lastAnswer);
        value.put("cycle", cycle);
        value.put("timestamp", timestamp);
        value.put("sync", sync);

        boolean exists = false;
        String query = "Select * from " + favoriteTable +
                " where courseID = " + courseId +
                " and parentID = " + parentId +
                " and itemID = " + itemId +
                " and typeID = " + typeId +
                " and sync != 2";
        Cursor cursor = db.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }

        // Updating an existing row overwrites every column in value, including lastAnswer, cycle
        // and timestamp. Callers that pass zeros therefore reset an item's review state.
        if (exists) {
            db.updateRows(
                    favoriteTable,
                    value,
                    "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                    new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId)}
            );
        } else {
            db.insertRow(favoriteTable, null, value);
        }

        new StringBuilder().append(parentId).append(" ").append(itemId).append(" ").append(typeId).append(" ").append(order).append(" ").append(sync).append(" ").append(exists);
    }

    /**
     * Upserts every entry of the batch against one table inside a single transaction. Each entry
     * is first tried as an UPDATE of the live row with the same keys, and the entries that matched
     * nothing are then inserted. Because all updates run before any insert, two entries with the
     * same keys that both miss are each inserted. If any statement throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the whole batch back.
     */
    public void upsertBatch(ItemBatch batch) {
        SQLiteDatabase db = FavoritesDatabase.getInstance(context).getWritableDatabase();

        try {
            // Compiled once and reused for each entry. clearBindings resets the ten parameters
            // before every rebind.
            SQLiteStatement update = db.compileStatement(
                    "UPDATE " + batch.getTableName() + " SET " +
                        "name =?, orderID =?, lastAnswer =?, cycle =?, timestamp =?, sync =? " +
                            "WHERE itemID =? AND parentID =? AND courseID =? AND typeID =? AND sync != 2"
            );

            db.beginTransaction();

            // Rows that could not be updated are inserted afterwards
            ArrayList<ItemBatch.ItemBatchEntry> missing = new ArrayList<>();
            for (ItemBatch.ItemBatchEntry item : batch.getEntries()) {
                update.clearBindings();
                update.bindString(1, "");
                update.bindLong(2, item.getOrder());
                update.bindLong(3, item.getLastAnswer());
                update.bindLong(4, item.getCycle());
                update.bindLong(5, item.getTimestamp());
                update.bindLong(6, item.getSync());
                update.bindLong(7, item.getItemId());
                update.bindLong(8, item.getParentId());
                // The course comes from the batch, not from the entry, so one batch always targets
                // a single course.
                update.bindLong(9, batch.getCourseId());
                update.bindLong(10, item.getTypeId());
                // executeUpdateDelete reports how many rows changed. Zero means there is no live
                // row with these four keys yet.
                int row = update.executeUpdateDelete();
                if (row == 0) {
                    missing.add(item);
                }
            }
            update.close();

            if (!missing.isEmpty()) {
                // Column order here differs from the UPDATE: keys come first, then data. The bind
                // indexes below follow this list.
                SQLiteStatement insert = db.compileStatement(
                        "INSERT INTO " + batch.getTableName() + " " +
                            "(itemID, parentID, courseID, typeID, name, orderID, lastAnswer, cycle, timestamp, sync) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                );

                for (ItemBatch.ItemBatchEntry item : missing) {
                    insert.clearBindings();
                    insert.bindLong(1, item.getItemId());
                    insert.bindLong(2, item.getParentId());
                    insert.bindLong(3, batch.getCourseId());
                    insert.bindLong(4, item.getTypeId());
                    insert.bindString(5, "");
                    insert.bindLong(6, item.getOrder());
                    insert.bindLong(7, item.getLastAnswer());
                    insert.bindLong(8, item.getCycle());
                    insert.bindLong(9, item.getTimestamp());
                    insert.bindLong(10, item.getSync());
                    insert.executeInsert();
                }
                insert.close();
            }

            // Reached only when every update and insert succeeded. Without it, endTransaction
            // discards all the changes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when the index has at least one row for this user, course and collection id.
     */
    public boolean isFavorite(String uid, int course, String fid) {
        boolean isFavorite = false;
        String query = "Select fid from favorites where uid = ? and course = ? and fid = ?";
        Cursor cursor = FavoritesDatabase.getInstance(context).getWritableDatabase()
                .rawQuery(query, new String[]{uid, String.valueOf(course), fid});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isFavorite = true;
            }

            cursor.close();
        }

        return isFavorite;
    }

    /**
     * Same MAX plus one as nextOrderInCourse, but for the current user and course. It falls back
     * to 0 only when no cursor or no row comes back. With existing orders 0 and 3 the result is 4.
     */
    public final int nextFavoriteOrder() {
        int order = 0;
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        String query = "Select Max(orderID) from favorites where uid = ? and course = ?";
        Cursor cursor = FavoritesDatabase.getInstance(context).getWritableDatabase()
                .rawQuery(query, new String[]{uid, String.valueOf(AppUtils.getLanguageId2(context))});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }

        return order;
    }

    /**
     * Next order among group rows under parentId in the current course. The query does not filter
     * on sync, so deleted groups still count toward the maximum: live orders 1 and 2 plus a
     * deleted 3 yield 4.
     */
    public final int nextChildOrder(String favoriteTable, int parentId) {
        int order = 0;
        String query = "Select Max(orderID) from " + favoriteTable +
                " where courseID = " + AppUtils.getLanguageId2(context) +
                " and parentID = " + parentId +
                " and typeID = 1";
        Cursor cursor = FavoritesDatabase.getInstance(context).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }

        return order;
    }

    /**
     * Same as nextChildOrder but for leaves. Types 2 and 3 share one order sequence under a
     * parent.
     */
    public final int nextExerciseOrder(String favoriteTable, int parentId) {
        int order = 0;
        String query = "Select Max(orderID) from " + favoriteTable +
                " where courseID = " + AppUtils.getLanguageId2(context) +
                " and parentID = " + parentId +
                " and (typeID = 2 or typeID = 3)";
        Cursor cursor = FavoritesDatabase.getInstance(context).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }

        return order;
    }

    // Returns the first gap in the group item ids, or the id after the last one
    public final int findFreeItemId(String favoriteTable, int course, int type) {
        // -1 marks "not found yet" and is resolved to a real id before returning.
        int itemID = -1;
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        // The scan covers group rows under every parent in the course, with no sync filter. An id
        // is therefore unique among groups course-wide, and a deleted group's id is not handed out
        // again.
        String query = "Select itemID from " + favoriteTable +
                " where courseID = " + course +
                " and typeID = 1 order by itemID asc";

        Cursor cursor = db.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The walk starts as if id 1 were already taken, so a gap is reported only above
                // 1. With ids 1, 2 and 5: 2-1 is not above 1, then 5-2 is, so the result is 3.
                // With ids 2 and 3 no gap is found and the result is 4, which means id 1 is only
                // returned for a table with no groups.
                int prevItemID = 1;
                while (!cursor.isAfterLast()) {
                    if (cursor.getInt(0) - prevItemID > 1) {
                        itemID = prevItemID + 1;
                        break;
                    }

                    prevItemID = cursor.getInt(0);

                    cursor.moveToNext();
                }

                // No gap found, so use one past the largest id; the ascending sort puts it on the
                // last row. For example, ids 1, 2, 3 give 4.
                if (itemID == -1) {
                    cursor.moveToLast();
                    itemID = cursor.getInt(0) + 1;
                }
            }

            cursor.close();
        }

        if (itemID == -1)
            itemID = 1;

        return itemID;
    }

    /**
     * Upserts a group row (typeID 1) with the same match-then-update-or-insert pattern as
     * upsertItem. lastAnswer, cycle and timestamp are not in value, so an update keeps the stored
     * ones. The collection type placed in the returned item is read through AppUtils.getFavorite
     * for this table.
     */
    public FavoriteItem upsertGroup(String favoriteTable, int courseId, int parentId, int itemId, String name, int order, int sync) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        FavoriteItem2 favorite = AppUtils.getFavorite(context, favoriteTable);

        ContentValues value = new ContentValues();
        value.put("itemID", itemId);
        value.put("parentID", parentId);
        value.put("courseID", courseId);
        value.put("typeID", 1);
        value.put("name", name);
        value.put("orderID", order);
        value.put("sync", sync);

        boolean exists = false;
        String query = "Select * from " + favoriteTable +
                " where courseID = " + courseId +
                " and parentID = " + parentId +
                " and itemID = " + itemId +
                " and typeID = 1 and sync != 2";
        Cursor cursor = db.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }

        if (exists) {
            int rows = db.updateRows(
                    favoriteTable,
                    value,
                    "courseID = ? and parentID = ? and itemID = ? and typeID = 1 and sync != 2",
                    new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId)}
            );
        } else {
            db.insertRow(favoriteTable, null, value);
        }

        return new FavoriteItem(favoriteTable, favorite.getType(), 1, itemId, name, 0);
    }

    /**
     * Adds a named group. With parentId 0 a new type-2 collection is created, and the group
     * becomes that collection's top group, taking the collection's order. Otherwise the group goes
     * under parentId in the given table, ordered after its sibling groups.
     */
    public FavoriteItem addGroupItem(String favoriteTable, int parentId, String name) {
        String fTable = favoriteTable;
        int order;
        if (parentId == 0) {
            FavoriteItem2 favorite = createFavoriteGroup(2);
            if (favorite != null) {
                order = favorite.getOrder();
                fTable = favorite.getTableName();
                // The new collection's table is passed on, so the id, the upsert and the sync
                // below all target it instead of favoriteTable.
                flagItemsSynced(fTable);
            } else
                order = 0;
        } else {
            order = nextChildOrder(favoriteTable, parentId);
        }

        int courseId = AppUtils.getLanguageId2(context);
        // In a freshly created table there are no groups yet, so findFreeItemId returns 1. The new
        // group then becomes the row with parentID 0 and itemID 1 that loadRootRow reads.
        int itemId = findFreeItemId(fTable, courseId, parentId);
        FavoriteItem fItem = upsertGroup(fTable, courseId, parentId, itemId, name, order, 0);

        // For parentId 0 this returns at once, so only a nested group marks its ancestor chain as
        // unsynced.
        markAncestorsDirty(fTable, parentId);
        new CourseSyncTask(context).startDownload(fTable);

        return fItem;
    }

    /**
     * Removes an item from every group of the default collection. typeID 2 stays 2; every other
     * value is treated as type 3.
     */
    public void removeItemLinks(int typeID, int itemID) {
        String favoriteTable = AppUtils.getFavoriteKey(context, null);
        int itemType = typeID == 2 ? 2 : 3;

        removeItemFromParents(favoriteTable, itemID, itemType);
    }

    /**
     * Adds a leaf under group 1 of the given table with zeroed answer, cycle, timestamp and sync.
     * Its order is the current maximum plus one, and the leaves are renumbered afterwards. When
     * the item is already there, upsertItem updates it instead: its review state resets to zero
     * and it moves to the end.
     */
    public final void addVocabularyItem(String favoriteTable, int itemId, int typeId) {
        new StringBuilder().append("add new Item from Vocabulary: ").append(favoriteTable).append(" ").append(itemId).append(" ").append(typeId);
        int courseId = AppUtils.getLanguageId2(context);
        int order = nextExerciseOrder(favoriteTable, 1);
        upsertItem(favoriteTable, courseId, 1, itemId, typeId, order, 0, 0, 0, 0);
        // With typeId 2 or 3 this renumbers the whole shared leaf sequence under group 1 to 1..n.
        reorderChildren(favoriteTable, courseId, 1, typeId);
        markAncestorsDirty(favoriteTable, 1);
        new CourseSyncTask(context).startDownload(favoriteTable);
    }

    /**
     * Maps typeID 2 to 2 and any other value to 3, then adds the item to the default collection.
     */
    public void addVocabulary(int typeID, int itemID) {
        String favoriteTable = AppUtils.getFavoriteKey(context, null);
        int itemType = typeID == 2 ? 2 : 3;

        addVocabularyItem(favoriteTable, itemID, itemType);
    }

    /**
     * Stores the outcome of one answer on a leaf. answered is set to 1, lastAnswer to 1 or 0, and
     * sync to 0 for every answer. Only a correct answer touches cycle and timestamp. The match
     * uses the current course and maps typeID 2 to 2 and anything else to 3. When no live row
     * matches, the update changes nothing.
     */
    public void recordAnswer(String favoriteTable, int typeID, int parentId, int itemID, boolean correct) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        ContentValues value = new ContentValues();

        if (correct) {
            String query = "Select * from " + favoriteTable + " where courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2";
            Cursor cursor = db.getWritableDatabase().rawQuery(query, new String[]{String.valueOf(AppUtils.getLanguageId2(context)), String.valueOf(parentId), String.valueOf(itemID),
                    String.valueOf(typeID == 2 ? 2 : 3)});
            // These defaults (cycle 1, timestamp now) apply when the row is not found; in that
            // case the update that follows writes nothing anyway.
            int newCycle = 1;
            long currentDate = AppUtils.getNetworkTime();
            long lastDate = currentDate;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int prevCycle = cursor.getInt(cursor.getColumnIndex("cycle"));
                    lastDate = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    newCycle = computeNextCycle(prevCycle, lastDate);

                    // When the cycle did not advance, the old timestamp is kept, so the next
                    // window is still measured from the answer that opened the current cycle.
                    // Example: cycle 1 answered 3 days later stays 1 and keeps its timestamp.
                    // Answered 10 days later, it becomes cycle 2 stamped now.
                    if (newCycle <= prevCycle) {
                        currentDate = lastDate;
                    }
                }
                cursor.close();
            }

            value.put("cycle", newCycle);
            value.put("timestamp", currentDate);
            new StringBuilder().append(newCycle).append(" ").append(currentDate);
        }
        value.put("answered", 1);
        value.put("lastAnswer", correct ? 1 : 0);
        value.put("sync", 0);

        int rows = db.updateRows(
                favoriteTable,
                value,
                "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(AppUtils.getLanguageId2(context)), String.valueOf(parentId), String.valueOf(itemID),
                        String.valueOf(typeID == 2 ? 2 : 3)}
        );

        markAncestorsDirty(favoriteTable, parentId);
    }

    // Moves to the next review cycle only when the answer falls inside the current cycle's window
    public final int computeNextCycle(int cycle, long lastDate) {
        long interval = 0;
        if (lastDate > 0) {
            interval = AppUtils.getNetworkTime() - lastDate;
        }

        switch (cycle) {
            case 0:
                cycle = 1;
                break;
            case 1:
                if (interval >= 604800000L && interval < 1209600000L) {
                    cycle = 2;
                }
                break;
            case 2:
                if (interval >= 1209600000L && interval < 2592000000L) {
                    cycle = 3;
                }
                break;
            case 3:
                if (interval >= 2592000000L && interval < 7776000000L) {
                    cycle = 4;
                }
                break;
            case 4:
                break;
            default:
                cycle = 5;
                break;
        }

        return cycle;
    }

    /**
     * Compares the time since the last answer with the cycle's interval using a strict
     * greater-than. A zero or negative timestamp gives an interval of 0 and so false. Cycle 0,
     * cycle 5 and any other value are never due. Example: cycle 3 answered 31 days ago is due, but
     * at exactly 30 days it is not.
     */
    public final boolean isReviewDue(int cycle, long lastAnswerTimestamp) {
        long interval = 0;
        if (lastAnswerTimestamp > 0) {
            interval = AppUtils.getNetworkTime() - lastAnswerTimestamp;
        }

        switch (cycle) {
            case 1:
                return interval > 604800000L; //7 days
            case 2:
                return interval > 1209600000L; //14 days
            case 3:
                return interval > 2592000000L; //30 days
            case 4:
                return interval > 7776000000L; //90 days
            default:
                return false;
        }
    }

    /**
     * Builds a Firebase short dynamic link that carries fid, with social title, description and
     * image taken from resources, the collection's root name and the course language. The link
     * request runs asynchronously. On success a text share chooser opens; only a success listener
     * is attached, so a failed request shows nothing.
     */
    public void shareFavorite(String fid) {
        final int languageId = AppUtils.getLanguageId2(context);
        CourseItem favoriteRoot = loadRootRow(languageId, fid);

        String language = AppUtils.getLanguageTitle(context, languageId);
        // When the collection has no root row, the description and share text get an empty name
        // instead of failing.
        final String fName = favoriteRoot != null ? favoriteRoot.getName() : "";
        Uri uri = Uri.parse("https://static.share.example/app/resources/share.png");

        com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://favorites.share.example/?favid=" + fid))
                .setDomainUriPrefix("https://favorites.share.example")
                .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                        .setTitle(context.getResources().getString(R.string.fa_sh_ti))
                        .setDescription(context.getResources().getString(R.string.fa_sh_me, fName, language))
                        .setImageUrl(uri)
                        .build())
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(context.getPackageName())
                        .setMinimumVersion(259)
                        .build())
                .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                        .setCampaign("app-favorites")
                        .setSource("favorites")
                        .setMedium("app")
                        .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID")
                        .setAppStoreId("APP_STORE_ID")
                        .setCustomScheme("CUSTOM_SCHEME")
                        .build())
                .setItunesConnectAnalyticsParameters(new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                        .setProviderToken("PROVIDER_TOKEN")
                        .setCampaignToken("favorites")
                        .build())
                .buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink shortDynamicLink) {
                        // The context field is read again when the callback runs, and the share is
                        // skipped when it is null at that moment.
                        if (getContext(FavoritesRepository.this) != null) {
                            Uri shortLink = shortDynamicLink.getShortLink();
                            if (shortLink != null) {
                                // Any exception while building or launching the chooser is caught
                                // and dropped, so the share simply does not appear.
                                try {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    String shareSubject = getContext(FavoritesRepository.this).getResources().getString(R.string.fa_sh_su_ti);
                                    String shareBody = getContext(FavoritesRepository.this).getResources().getString(R.string.fa_sh_su_me, fName, language, shortLink.toString());
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    getContext(FavoritesRepository.this).startActivity(Intent.createChooser(sharingIntent, getContext(FavoritesRepository.this).getResources().getString(R.string.more_menu_item_share)));
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                });
    }

    /**
     * Appends the given ids as leaves of one type under parentId, all written in one batch. Orders
     * run on from the current maximum: a maximum of 4 and three ids give 5, 6 and 7. They are then
     * renumbered with the rest of the leaves. A null or empty list does nothing, not even a sync.
     */
    public void addVocabularyBatch(String favoriteTable, int parentId, int typeID, ArrayList<Integer> itemIDList) {
        if (itemIDList != null && !itemIDList.isEmpty()) {
            int courseId = AppUtils.getLanguageId2(context);
            int order = nextExerciseOrder(favoriteTable, parentId);
            ArrayList<ItemBatch.ItemBatchEntry> items = new ArrayList<>();
            for (int item: itemIDList) {
                ItemBatch.ItemBatchEntry batchItem = new ItemBatch.ItemBatchEntry(parentId, item, typeID, order, 0, 0, 0, 0);
                items.add(batchItem);
                // Each id gets the next order, so the list order is kept within the group.
                order++;
            }
            ItemBatch batch = new ItemBatch(favoriteTable, courseId, items);
            upsertBatch(batch);
            reorderChildren(favoriteTable, courseId, parentId, typeID);
            markAncestorsDirty(favoriteTable, parentId);
            new CourseSyncTask(context).startDownload(favoriteTable);
        }
    }

    /**
     * Collects the ids of every type-2 item and then every type-3 item that
     * AppUtils.getFilteredItems returns for this table. It stores them in preferences under the
     * table name and raises that table's changed flag.
     */
    public void flagItemsSynced(String favoriteTable) {
        ArrayList<app.favorite.FavoriteItem> games = AppUtils.getFilteredItems(context, favoriteTable, 2);
        ArrayList<app.favorite.FavoriteItem> exercises = AppUtils.getFilteredItems(context, favoriteTable, 3);

        List<Integer> allIds = new ArrayList<>();
        for (app.favorite.FavoriteItem item: games) {
            allIds.add(item.getId());
        }
        for (app.favorite.FavoriteItem item: exercises) {
            allIds.add(item.getId());
        }

        AppPreferences.setFavoriteGames(context,  favoriteTable, allIds);
        AppPreferences.setFavoriteGamesChanged(context,  favoriteTable, true);
    }

    /**
     * True when the default collection holds a live row with this item id and mapped type in the
     * current course, under any parent. It uses the context argument, not the field.
     */
    public boolean isItemPending(Context context, int type, int itemId) {
        boolean isPending = false;
        String tableName = AppUtils.getFavoriteKey(context, null);
        int itemType = type == 2 ? 2 : 3;
        String query = "Select * from " + tableName +
                " where courseID = " + AppUtils.getLanguageId2(context) +
                " and typeID = " + itemType +
                " and itemID = " + itemId +
                " and sync != 2";
        Cursor cursor = FavoritesDatabase.getInstance(context).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isPending = true;
            }
            cursor.close();
        }

        new StringBuilder().append(type).append(" ").append(itemId).append(" ").append(isPending);

        return isPending;
    }

    /**
     * Builds a two-level view for display: the live children of selfId and, for each child group,
     * that group's own live children. Leaves at both levels get two strings from
     * getTranslationPair in place of the stored empty name. Group children also get the two-value
     * progress from computeProgress. Groups deeper than the second level appear only as plain
     * group items.
     */
    public ArrayList<FavoriteItem> loadItems(String favoriteTable, int selfId) {
        ArrayList<FavoriteItem> items = new ArrayList<>();
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        if (favoriteTable != null) {
            int languageId = AppUtils.getLanguageId2(context);
            FavoriteItem2 favorite = AppUtils.getFavorite(context, favoriteTable);
            // The CASE gives types 2 and 3 the value 1 and leaves other types NULL. SQLite sorts
            // NULL first in ascending order, so groups come before leaves, each ordered by
            // orderID.
            String query = "Select * from " + favoriteTable +
                    " where courseID = " + languageId +
                    " and parentID = " + selfId +
                    " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";
            Cursor cursor = db.rawQuery(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        int itemId = cursor.getInt(cursor.getColumnIndex("itemID"));
                        int typeId = cursor.getInt(cursor.getColumnIndex("typeID"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        int order = cursor.getInt(cursor.getColumnIndex("orderID"));

                        if (typeId == 1) {
                            // Each group child triggers computeProgress and a sub-query, so one
                            // call reads the table again per group.
                            float[] progress = computeProgress(favoriteTable, itemId);
                            ArrayList<FavoriteItem> subItems = new ArrayList<>();
                            String subQuery = "Select * from " + favoriteTable +
                                    " where courseID = " + languageId +
                                    " and parentID = " + itemId +
                                    " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";
                            Cursor subCursor = db.rawQuery(subQuery);

                            if (subCursor != null) {
                                if (subCursor.getCount() > 0) {
                                    subCursor.moveToFirst();

                                    while (!subCursor.isAfterLast()) {
                                        int subItemId = subCursor.getInt(subCursor.getColumnIndex("itemID"));
                                        int subTypeId = subCursor.getInt(subCursor.getColumnIndex("typeID"));
                                        String subName = subCursor.getString(subCursor.getColumnIndex("name"));
                                        int subOrder = subCursor.getInt(subCursor.getColumnIndex("orderID"));

                                        if (subTypeId == 1) {
                                            subItems.add(new FavoriteItem(favoriteTable, favorite.getType(), subTypeId, subItemId, subName, subOrder));
                                        } else {
                                            int subLastAnswer = subCursor.getInt(subCursor.getColumnIndex("lastAnswer"));
                                            int subCycle = subCursor.getInt(subCursor.getColumnIndex("cycle"));
                                            long subTimestamp = subCursor.getLong(subCursor.getColumnIndex("timestamp"));
                                            // Same type mapping as elsewhere: 2 stays 2, and
                                            // anything else is looked up as 3.
                                            int itemSubType = subTypeId == 2 ? 2 : 3;
                                            String[] subvalues = AppUtils.getTranslationPair(context, itemSubType, AppUtils.getLanguageId2(context), AppUtils.getCurrentIndex(context), subItemId);
                                            subItems.add(new FavoriteItem(favoriteTable, favorite.getType(), subTypeId, subItemId, subvalues[0], subvalues[1], subOrder, subLastAnswer ,subCycle, subTimestamp));
                                        }

                                        subCursor.moveToNext();
                                    }
                                }

                                subCursor.close();
                            }
                            new StringBuilder().append(selfId).append(" ").append(itemId).append(" ").append(name).append(" ").append(progress[0]).append(" ").append(progress[1]);
                            items.add(new FavoriteItem(favoriteTable, favorite.getType(), typeId, itemId, name, progress, order, subItems));
                        } else {
                            int lastAnswer = cursor.getInt(cursor.getColumnIndex("lastAnswer"));
                            int cycle = cursor.getInt(cursor.getColumnIndex("cycle"));
                            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            int itemType = typeId == 2 ? 2 : 3;
                            String[] values = AppUtils.getTranslationPair(context, itemType, AppUtils.getLanguageId2(context), AppUtils.getCurrentIndex(context), itemId);
                            items.add(new FavoriteItem(favoriteTable, favorite.getType(), typeId, itemId, values[0], values[1], order, lastAnswer, cycle, timestamp));
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } else {
            // Without a collection table, only the top level (selfId 0) gets a placeholder group:
            // type 1, id 1, with the fa_my_fa string as its name, zero progress and no children.
            // Any other selfId gets an empty list.
            if (selfId == 0) {
                float[] progress = new float[2];

                items.add(new FavoriteItem(null, 1, 1, 1, context.getResources().getString(R.string.fa_my_fa), progress, 0, new ArrayList<FavoriteItem>()));
            }
        }

        return items;
    }

    /**
     * Loads the top level of the selected collection and looks only at its first entry, which the
     * query order makes a group whenever any group exists. From that entry's getDescendantRefs it
     * keeps the second value of each pair whose first value equals the argument.
     */
    public ArrayList<Integer> findFavoriteIds(int itemId) {
        ArrayList<Integer> ids = new ArrayList<>();
        String favoriteTable = AppUtils.getSelectedItemName(context);
        if (favoriteTable != null) {
            ArrayList<FavoriteItem> items = loadItems(favoriteTable, 0);
            if (!items.isEmpty()) {
                ArrayList<int[]> childIds = items.get(0).getDescendantRefs(context);
                for (int[] ci : childIds) {
                    if (ci[0] == itemId)
                        ids.add(ci[1]);
                }
            }
        }

        return ids;
    }

    // Returns the answered share and the share not due for review within the group
    public final float[] computeProgress(String favoriteTable, int parentId) {
        ArrayList<ProgressStats> stats = collectLeafItems(parentId, loadItems(context, favoriteTable, AppUtils.getLanguageId2(context)));
        int totalAnswered = 0;
        int needReview = 0;

        for (ProgressStats s : stats) {
            totalAnswered += s.answered;
            if (isReviewDue(s.cycle, s.timestamp)) {
                needReview++;
            }
        }

        float[] progress = new float[2];
        int groupSize = stats.size();

        if (!stats.isEmpty()) {
            progress[0] = (float) totalAnswered / groupSize;
            progress[1] = progress[0] - ((float) needReview / groupSize);
        }

        new StringBuilder().append(parentId).append(" ").append(progress[0]).append(" ").append(progress[1])
                .append(" ").append(totalAnswered).append(" 0 ").append(needReview).append(" ").append(groupSize);

        return progress;
    }

    /**
     * Walks the flat row list depth-first from parentId. For each group it recurses, and for each
     * leaf it appends its ProgressStats. Example: group 1 holds leaf A and group 4, and group 4
     * holds leaf B, so the result is A, B in row order.
     */
    public final ArrayList<ProgressStats> collectLeafItems(int parentId, ArrayList<CourseItem> rows) {
        ArrayList<ProgressStats> stats = new ArrayList<>();

        new StringBuilder().append(parentId).append(" ");

        for (CourseItem r : rows) {
            if (r.getParentId() == parentId) {
                if (r.getTypeId() == 1) {
                    stats.addAll(collectLeafItems(r.getItemId(), rows));
                } else {
                    new StringBuilder().append(parentId).append(" ").append(r.getProgress().lastAnswer).append(" ").append(r.getProgress().cycle).append("  ").append(r.getProgress().timestamp);
                    stats.add(r.getProgress());
                }
            }
        }

        return stats;
    }

    /**
     * Counts only the direct child groups of parentId in the current course. Deeper groups and
     * leaves are ignored.
     */
    public final int countSubgroups(String favoriteTable, int parentId) {
        int total = 0;
        ArrayList<CourseItem> rows = loadItems(context, favoriteTable, AppUtils.getLanguageId2(context));
        for (CourseItem r : rows) {
            if (r.getParentId() == parentId && r.getTypeId() == 1)
                total++;
        }

        return total;
    }

    /**
     * Counts only the direct leaves of parentId. Leaves inside child groups are not included.
     */
    public final int countItems(String favoriteTable, int parentId) {
        int total = 0;
        ArrayList<CourseItem> rows = loadItems(context, favoriteTable, AppUtils.getLanguageId2(context));
        for (CourseItem r : rows) {
            if (r.getParentId() == parentId && r.getTypeId() != 1)
                total++;
        }

        return total;
    }

    /**
     * Flattens every leaf below parentId, at any depth, into [type, itemId, lastAnswer]. The type
     * is 2 for typeID 2 and 3 otherwise, and the last slot is -1 when the row has no progress
     * attached.
     */
    public final ArrayList<int[]> collectItemRefs(ArrayList<CourseItem> rows, int parentId) {
        ArrayList<int[]> result = new ArrayList<>();
        if (!rows.isEmpty()) {
            for (CourseItem r : rows) {
                if (r.getParentId() == parentId) {
                    if (r.getTypeId() == 1)
                        result.addAll(collectItemRefs(rows, r.getItemId()));
                    else {
                        int[] ids = new int[3];
                        ids[0] = r.getTypeId() == 2 ? 2 : 3;
                        ids[1] = r.getItemId();
                        ids[2] = r.getProgress() != null ? r.getProgress().lastAnswer : -1;
                        result.add(ids);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the ids of every group below parentId, at any depth, each followed by its own
     * descendants. Leaves are not included.
     */
    public final ArrayList<Integer> collectDescendantIds(ArrayList<CourseItem> rows, int parentId) {
        ArrayList<Integer> result = new ArrayList<>();
        if (!rows.isEmpty()) {
            for (CourseItem r : rows) {
                if (r.getParentId() == parentId && r.getTypeId() == 1) {
                    result.add(r.getItemId());
                    result.addAll(collectDescendantIds(rows, r.getItemId()));
                }
            }
        }

        return result;
    }

    /**
     * Renumbers the live groups under parentId to 1..n, keeping their current order. Only rows
     * whose order changes are written, and those also get sync 0. Example: orders 2, 5, 9 all
     * become 1, 2, 3, while 1, 2, 4 updates only the last one to 3.
     */
    public final void reorderGroupItems(String favoriteTable, int languageId, int parentId) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        String query = "Select itemID, orderID from " + favoriteTable +
                " where courseID = " + languageId +
                " and parentID = " + parentId +
                " and typeID = 1 and sync != 2 order by orderID ASC";

        ArrayList<int[]> items = new ArrayList<>();
        Cursor cursor = db.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int i = cursor.getInt(0);
                    int o = cursor.getInt(1);
                    items.add(new int[]{i, o});

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        if (!items.isEmpty()) {
            for (int order = 0; order < items.size(); ++order) {
                int[] item = items.get(order);
                if (item[1] != (order + 1)) {
                    ContentValues value = new ContentValues();
                    value.put("orderID", order + 1);
                    value.put("sync", 0);
                    int rows = db.updateRows(
                            favoriteTable,
                            value,
                            "courseID =? and parentID =? and typeID =? and itemID =? and sync != 2",
                            new String[]{String.valueOf(languageId), String.valueOf(parentId), String.valueOf(1), String.valueOf(item[0])}
                    );
                    new StringBuilder().append(item[0]).append(" ").append(rows);
                }
            }
        }
    }

    /**
     * Renumbers the live leaves under parentId to 1..n as one sequence that covers both types. The
     * update key includes the type because the same itemID can exist once as type 2 and once as
     * type 3 under one parent.
     */
    public final void reorderExercises(String favoriteTable, int languageId, int parentId) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        String query = "Select itemID, typeID, orderID from " + favoriteTable +
                " where courseID = " + languageId +
                " and parentID = " + parentId +
                " and (typeID = 2 or typeID = 3) and sync != 2 order by orderID ASC";

        ArrayList<int[]> items = new ArrayList<>();
        Cursor cursor = db.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int i = cursor.getInt(0);
                    int t = cursor.getInt(1);
                    int o = cursor.getInt(2);
                    items.add(new int[]{i, t, o});

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        if (!items.isEmpty()) {
            for (int order = 0; order < items.size(); ++order) {
                int[] item = items.get(order);
                if (item[2] != (order + 1)) {
                    ContentValues value = new ContentValues();
                    value.put("orderID", order + 1);
                    value.put("sync", 0);
                    int rows = db.updateRows(
                            favoriteTable,
                            value,
                            "courseID =? and parentID =? and typeID =? and itemID =? and sync != 2",
                            new String[]{String.valueOf(languageId), String.valueOf(parentId), String.valueOf(item[1]), String.valueOf(item[0])}
                    );

                    new StringBuilder().append(item[0]).append(" ").append(item[1]).append(" ").append(order + 1).append(" ").append(rows);
                }
            }
        }
    }

    // Type 0 renumbers both groups and exercises
    public final void reorderChildren(String favoriteTable, int languageId, int parentId, int typeID) {
        new StringBuilder().append("start update order for parent: ").append(parentId).append(" and type: ").append(typeID);
        if (typeID == 1 || typeID == 0) {
            reorderGroupItems(favoriteTable, languageId, parentId);
        }

        if (typeID == 2 || typeID == 3 || typeID == 0) {
            reorderExercises(favoriteTable, languageId, parentId);
        }
    }

    /**
     * No renumbering follows, so the orders carried by the two items stay exactly as stored. Both
     * rows are set to sync 0, and the parent chain is marked before a sync starts.
     */
    public void swapItemOrder(int parentId, FavoriteItem first, FavoriteItem second) {
        new StringBuilder().append("reorderFrom: ").append(first.getItemId()).append(" ").append(second.getItemId());
        String favoriteTable = first.getTableName();
        int languageId = AppUtils.getLanguageId2(context);
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        // Each row is given the order held by its own item. For the rows to trade places, first and
        // second must already carry the exchanged values.
        ContentValues firstValues = new ContentValues();
        firstValues.put("orderID", first.getOrder());
        firstValues.put("sync", 0);

        int rows1 = db.updateRows(
                        favoriteTable,
                        firstValues,
                        "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                        new String[]{String.valueOf(languageId), String.valueOf(parentId), String.valueOf(first.getItemId()), String.valueOf(first.getTypeId())}
                );

        ContentValues secondValues = new ContentValues();
        secondValues.put("orderID", second.getOrder());
        secondValues.put("sync", 0);

        int rows2 = db.updateRows(
                favoriteTable,
                secondValues,
                "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(languageId), String.valueOf(parentId), String.valueOf(second.getItemId()), String.valueOf(second.getTypeId())}
        );

        markAncestorsDirty(favoriteTable, parentId);
        new CourseSyncTask(context).startDownload(favoriteTable);
    }

    /**
     * Flags the item as deleted, and its subtree when it is a nested group. The remaining siblings
     * of its kind are then renumbered, the ancestors marked and a sync started. Deleting the top
     * group (itemID 1) of a collection whose type is not 1 also asks CourseSyncTask to delete that
     * whole collection.
     */
    public void deleteItem(int parentId, FavoriteItem item) {
        markDeletedRecursive(item.getTableName(), parentId, item.getItemId(), item.getTypeId(), item.getFavoriteType());
        reorderChildren(item.getTableName(), AppUtils.getLanguageId2(context), parentId, item.getTypeId());
        markAncestorsDirty(item.getTableName(), parentId);
        new CourseSyncTask(context).startDownload(item.getTableName());
        if (item.getTypeId() == 1 && item.getFavoriteType() != 1 && item.getItemId() == 1) {
            new CourseSyncTask(context).deleteFavorite(item.getTableName());
        }
    }

    /**
     * Writes one item under parentId with sync 0: a group through upsertGroup, a leaf through
     * upsertItem, keeping the order, name and review fields the item carries. Its siblings of the
     * same kind are then renumbered.
     */
    public final void saveItem(String favoriteTable, int languageId, int parentId, FavoriteItem item) {
        if (item.getTypeId() == 1) {
            upsertGroup(favoriteTable, languageId, parentId, item.getItemId(), item.getName(), item.getOrder(), 0);
            reorderChildren(favoriteTable, languageId, parentId, item.getTypeId());
        } else {
            upsertItem(
                    favoriteTable,
                    AppUtils.getLanguageId2(context),
                    parentId,
                    item.getItemId(),
                    item.getTypeId(),
                    item.getOrder(),
                    item.getLastAnswer(),
                    item.getCycle(),
                    item.getTimestamp(),
                    0
            );
            reorderChildren(favoriteTable, languageId, parentId, item.getTypeId());
        }
    }

    /**
     * Moves items from prevParent to parentId. Each item is written under the new parent first,
     * and its row under the old parent is then flagged deleted. The new parent's groups and leaves
     * are renumbered together, and both ancestor chains are marked. After one sync starts, the
     * callback runs.
     */
    public void saveItemList(String favoriteID, ArrayList<FavoriteItem> items, int prevParent, int parentId) {
        int languageId = AppUtils.getLanguageId2(context);
        for (FavoriteItem item : items) {
            saveItem(favoriteID, languageId, parentId, item);
            markRowDeleted(favoriteID, prevParent, item.getItemId(), item.getTypeId());
        }

        reorderChildren(favoriteID, languageId, parentId, 0);

        markAncestorsDirty(favoriteID, prevParent);
        markAncestorsDirty(favoriteID, parentId);

        new CourseSyncTask(context).startDownload(favoriteID);

        if (listener != null && listener.callback != null) {
            listener.callback.onComplete();
        }
    }

    /**
     * Changes only the name and sets sync 0. Order, parent and review fields stay as they are.
     */
    public void renameItem(String favoriteTable, int parentId, FavoriteItem item) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        ContentValues value = new ContentValues();
        value.put("name", item.getName());
        value.put("sync", 0);

        int rows = db.updateRows(
                item.getTableName(),
                value,
                "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(AppUtils.getLanguageId2(context)), String.valueOf(parentId), String.valueOf(item.getItemId()), String.valueOf(item.getTypeId())}
        );

        markAncestorsDirty(favoriteTable, parentId);
        new CourseSyncTask(context).startDownload(favoriteTable);
    }

    /**
     * Counts the collections of type 3 and reports no free slot once that count reaches
     * settings.startDelay. With a limit of 3, three such collections give false.
     */
    public boolean hasFreeSlot() {
        boolean hasFreeSlot = true;
        int favoriteGroups = 0;

        ArrayList<FavoriteItem2> favorites = AppUtils.getFavorites(context);
        for (FavoriteItem2 favoriteItem: favorites) {
            if (favoriteItem.getType() == 3) {
                favoriteGroups++;
            }
        }

        if (favoriteGroups >= settings.startDelay) {
            hasFreeSlot = false;
        }

        return hasFreeSlot;
    }

    /**
     * At the top level (parentId 0), counts collections whose type is not 3 against
     * settings.lives. Inside a group, counts its direct subgroups against settings.endDelay.
     * Reaching the limit returns false.
     */
    public boolean canAddItem(String favoriteTable, int parentId) {
        boolean canAdd = true;

        if (parentId == 0) {
            int itemsInRoot = 0;
            ArrayList<FavoriteItem2> favorites = AppUtils.getFavorites(context);
            for (FavoriteItem2 favoriteItem: favorites) {
                if (favoriteItem.getType() != 3) {
                    itemsInRoot++;
                }
            }
            new StringBuilder().append(parentId).append(" ").append(itemsInRoot).append(" ").append(settings.lives);
            if (itemsInRoot >= settings.lives) {
                canAdd = false;
            }
        } else {
            if (countSubgroups(favoriteTable, parentId) >= settings.endDelay) {
                canAdd = false;
            }
        }

        return canAdd;
    }

    /**
     * Compares the number of direct leaves under parentId with settings.timeLimitMs. A null table
     * always returns false.
     */
    public boolean canAddGroupItem(String favoriteTable, int parentId) {
        boolean canAdd = true;

        int itemsInGroup = countItems(favoriteTable, parentId);
        if (favoriteTable == null || itemsInGroup >= settings.timeLimitMs) {
            canAdd = false;
        }

        return canAdd;
    }

    // sync = 2 marks a row as deleted
    public final void markRowDeleted(String favoriteTable, int parentId, int itemId, int typeId) {
        int languageId = AppUtils.getLanguageId2(context);
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        ContentValues value = new ContentValues();
        value.put("sync", 2);

        int rows = db.updateRows(
                favoriteTable,
                value,
                "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(languageId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId)}
        );
    }

    /**
     * Flags the row deleted and, for a group, repeats this for each of its live children, depth
     * first. The top group (parentId 0 or itemID 1) is flagged alone and its children are left
     * live. The children come from the two-argument loadItems and are filtered by their own
     * parentID, so flagging the parent first does not hide them.
     */
    public final void markDeletedRecursive(String favoriteTable, int parentId, int itemId, int typeId, int languageId) {
        int courseId = AppUtils.getLanguageId2(context);
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        ContentValues value = new ContentValues();
        value.put("sync", 2);

        int rows = db.updateRows(
                favoriteTable,
                value,
                "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId)}
        );

        if (typeId == 1 && parentId != 0 && itemId != 1) {
            ArrayList<FavoriteItem> subItems = loadItems(favoriteTable, itemId);
            for (FavoriteItem item : subItems) {
                markDeletedRecursive(favoriteTable, itemId, item.getItemId(), item.getTypeId(), item.getFavoriteType());
            }
        }
    }

    /**
     * Finds every live group in the table that contains this item and type. For each one it flags
     * the row deleted, renumbers that group's leaves and marks its ancestors, then starts a single
     * sync at the end. When the item is in no group, nothing happens and no sync starts.
     */
    public void removeItemFromParents(String favoriteTable, int itemId, int typeId) {
        int languageId = AppUtils.getLanguageId2(context);
        ArrayList<Integer> parents = new ArrayList<>();

        String query = "Select parentID from " + favoriteTable +
                " where courseID = " + AppUtils.getLanguageId2(context) +
                " and itemID = " + itemId +
                " and typeID = " + typeId +
                " and sync != 2";
        Cursor cursor = FavoritesDatabase.getInstance(context).rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int parentId = cursor.getInt(0);
                    parents.add(parentId);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        if (!parents.isEmpty()) {
            for (int parent: parents) {
                new StringBuilder().append("delete: ").append(parent).append(" ").append(itemId);
                markRowDeleted(favoriteTable, parent, itemId, typeId);
                reorderChildren(favoriteTable, languageId, parent, typeId);
                markAncestorsDirty(favoriteTable, parent);
            }

            new CourseSyncTask(context).startDownload(favoriteTable);
        }
    }

    // Flags the group and all of its ancestor groups as unsynced
    public final void markAncestorsDirty(String favoriteTable, int parentId) {
        if (parentId == 0) {
            return;
        }

        int languageId = AppUtils.getLanguageId2(context);
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        int parent = -1;
        String query = "Select * from " + favoriteTable +
                " where courseID = " + languageId +
                " and itemID = " + parentId +
                " and typeID = 1 and sync != 2";
        Cursor cursor = db.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                parent = cursor.getInt(cursor.getColumnIndex("parentID"));
            }
            cursor.close();
        }

        if (parent != -1) {
            ContentValues value = new ContentValues();
            value.put("sync", 0);

            int rows = db.updateRows(
                    favoriteTable,
                    value,
                    "courseID = ? and itemID = ? and parentID = ? and typeID = ? and sync != 2",
                    new String[]{String.valueOf(languageId), String.valueOf(parentId), String.valueOf(parent), String.valueOf(1)}
            );

            markAncestorsDirty(favoriteTable, parent);
        }
    }

    /**
     * Loads all live rows of the current course and returns the leaf references below parentId, as
     * collectItemRefs builds them.
     */
    public ArrayList<int[]> getItemRefs(String favoriteTable, int parentId) {
        ArrayList<CourseItem> rows = loadRows(favoriteTable, AppUtils.getLanguageId2(context));
        return collectItemRefs(rows, parentId);
    }

    /**
     * Reads the top row (parentID 0, itemID 1) of the collection that AppUtils.getFavoriteKey
     * gives for fid. The row is built with its progress fields attached. There is no sync filter
     * here, so a flagged top row still loads. Null is returned when the row does not exist.
     */
    public CourseItem loadRootRow(int languageId, String fid) {
        CourseItem item = null;
        String favoriteTable = AppUtils.getFavoriteKey(context, fid);
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        String query = "Select * from " + favoriteTable + " where parentID = 0 and itemID = 1 and courseID = " + languageId;
        Cursor cursor = db.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ProgressStats progress = new ProgressStats(
                        cursor.getInt(cursor.getColumnIndex("answered")),
                        cursor.getInt(cursor.getColumnIndex("lastAnswer")),
                        cursor.getInt(cursor.getColumnIndex("cycle")),
                        cursor.getLong(cursor.getColumnIndex("timestamp"))
                );
                item = new CourseItem(
                        cursor.getInt(cursor.getColumnIndex("parentID")),
                        cursor.getInt(cursor.getColumnIndex("itemID")),
                        cursor.getInt(cursor.getColumnIndex("typeID")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("sync")),
                        cursor.getInt(cursor.getColumnIndex("orderID")),
                        cursor.getInt(cursor.getColumnIndex("courseID"))
                );
                item.setProgress(progress);
            }
            cursor.close();
        }

        return item;
    }

    /**
     * Returns every live row of the course as a flat list, groups first and then leaves, each
     * ordered by orderID. No progress is attached to these rows.
     */
    public final ArrayList<CourseItem> loadRows(String favoriteTable, int languageId) {
        ArrayList<CourseItem> items = new ArrayList<>();
        String query = "Select * from " + favoriteTable +
                " where courseID = " + languageId +
                " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";

        Cursor cursor = FavoritesDatabase.getInstance(context).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int parentId = cursor.getInt(cursor.getColumnIndex("parentID"));
                    int itemId = cursor.getInt(cursor.getColumnIndex("itemID"));
                    int typeId = cursor.getInt(cursor.getColumnIndex("typeID"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    int order = cursor.getInt(cursor.getColumnIndex("orderID"));
                    int lId = cursor.getInt(cursor.getColumnIndex("courseID"));
                    int sync = cursor.getInt(cursor.getColumnIndex("sync"));
                    items.add(new CourseItem(parentId, itemId, typeId, name, sync, order, lId));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return items;
    }

    /**
     * Static accessor that the anonymous share listener uses to reach the context field.
     */
    public static Context getContext(FavoritesRepository repository) {
        return repository.context;
    }

    /**
     * Creates the holder on first use and returns the same instance afterwards.
     */
    public final CallbackHolder getListener() {
        if (listener == null) {
            listener = new CallbackHolder();
        }

        return listener;
    }

    /**
     * Counts every group below parentId at any depth; leaves are not counted. Example: groups 2
     * and 5 under 1, and group 8 under 5, give 3.
     */
    public int countChildren(String favoriteTable, int parentId) {
        ArrayList<CourseItem> rows = loadRows(favoriteTable, AppUtils.getLanguageId2(context));
        return collectDescendantIds(rows, parentId).size();
    }

    /**
     * Replaces only the callback inside the holder, creating the holder first if needed.
     */
    public void setListener(Callback callback) {
        getListener().callback = callback;
    }

    /**
     * Mutable box around the callback, so the callback can be swapped or cleared while the holder
     * stays in place.
     */
    public static class CallbackHolder {
        public Callback callback;

        public CallbackHolder() {
        }
    }
}
