package model;

import java.util.ArrayList;

/**
 * A subtopic of a topic with the ids of its words or phrases in the chosen levels.
 */
public class SubtopicData {

    public final int id;
    public final String name;
    public final int iconId;
    public final ArrayList<String> wordIds;

    public SubtopicData(int id, String name, int iconId, ArrayList<String> wordIds) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.wordIds = wordIds;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public ArrayList<String> getWordIds() {
        return wordIds;
    }
}
