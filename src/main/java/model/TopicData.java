package model;

import java.util.ArrayList;

/**
 * A topic of the words or phrases course with its subtopics, as ProgressTask.loadTopics reads it.
 */
public class TopicData {

    public final int id;
    public final String name;
    public final int iconId;
    public final ArrayList<SubtopicData> subtopics;

    public TopicData(int id, String name, int iconId, ArrayList<SubtopicData> subtopics) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.subtopics = subtopics;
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

    public ArrayList<SubtopicData> getSubtopics() {
        return subtopics;
    }
}
