/*
 * Groups rows under one table name and one course id. Each nested entry carries parent, item and
 * type ids, an order, the last answer, a review cycle, a long timestamp and a sync value. The
 * fields are public, so callers can read them directly or through the getters.
 */
package app.favorites;

import java.util.ArrayList;

/**
 * Rows to write into one favourite's table in one transaction, all of one course.
 */
public class ItemBatch {
    public String tableName;
    public int courseId;
    /**
     * No null check is made, so this holds whatever list the constructor got, null included.
     */
    public ArrayList<ItemBatchEntry> entries;

    public ItemBatch(String tableName, int courseId, ArrayList<ItemBatchEntry> entries) {
        this.tableName = tableName;
        this.courseId = courseId;
        // Keeps the caller's list itself, not a copy, so adding to that list later changes this
        // batch too.
        this.entries = entries;
    }

    public String getTableName() {
        return tableName;
    }

    public int getCourseId() {
        return courseId;
    }

    public ArrayList<ItemBatchEntry> getEntries() {
        return entries;
    }

    public static class ItemBatchEntry {
        public int parentId;
        public int itemId;
        public int typeId;
        public int order;
        public int lastAnswer;
        public int cycle;
        public long timestamp;
        public int sync;

        /**
         * Arguments follow the field order and are all stored as given, with no range checks.
         */
        public ItemBatchEntry(int parentId, int itemId, int typeId, int order, int lastAnswer, int cycle, long timestamp, int sync) {
            this.parentId = parentId;
            this.itemId = itemId;
            this.typeId = typeId;
            this.order = order;
            this.lastAnswer = lastAnswer;
            this.cycle = cycle;
            this.timestamp = timestamp;
            this.sync = sync;
        }

        public int getParentId() {
            return parentId;
        }

        public int getItemId() {
            return itemId;
        }

        public int getTypeId() {
            return typeId;
        }

        public int getOrder() {
            return order;
        }

        public int getLastAnswer() {
            return lastAnswer;
        }

        public int getCycle() {
            return cycle;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getSync() {
            return sync;
        }
    }
}
