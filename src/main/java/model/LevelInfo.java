package model;

import java.util.ArrayList;

/**
 * A level group of a word or phrase course (table Category: GroupID with its LevelIDs), as
 * AppUtils reads it, e.g. the default group of a course and its default level.
 */
public class LevelInfo {

    public final int groupId;
    public final ArrayList<LevelItem> levels = new ArrayList<>();

    public LevelInfo(int groupId) {
        this.groupId = groupId;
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

        public LevelItem(int levelId) {
            super(levelId);
        }

        public int getLevelId() {
            return id;
        }
    }
}
