package model;

import java.util.ArrayList;

/**
 * A level group of a word or phrase course (table Category: GroupID with its LevelIDs), as
 * AppUtils reads it, e.g. the default group of a course and its default level.
 */
public class LevelInfo {

    public final int groupId;
    public String title;
    public final ArrayList<LevelItem> levels = new ArrayList<>();

    public LevelInfo(int groupId) {
        this.groupId = groupId;
    }

    /**
     * A group as the levels screen lists it, under the name of its tab (words or phrases).
     */
    public LevelInfo(int groupId, String title) {
        this.groupId = groupId;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void addLevel(LevelItem level) {
        levels.add(level);
    }

    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return groupId;
    }

    public int getLevelId() {
        return groupId;
    }

    public int getLevelCode() {
        return groupId;
    }

    public int getLevel() {
        return groupId;
    }

    public int getMaxLevels() {
        return groupId;
    }

    public ArrayList<LevelItem> getLevels() {
        return levels;
    }

    public ArrayList<LevelItem> getItems() {
        return levels;
    }

    public static class Item {
        public final int id;

        public Item(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * One level of the group.
     */
    public static class LevelItem extends Item {

        public String title;
        public boolean premium;
        public boolean isNew;

        public LevelItem(int levelId) {
            super(levelId);
        }

        /**
         * A level as the levels screen lists it: its id and translated name.
         */
        public LevelItem(int levelId, String title) {
            super(levelId);
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public boolean isPremium() {
            return premium;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        public int getLevelId() {
            return id;
        }
    }
}
