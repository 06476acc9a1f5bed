package app.model;

import java.util.ArrayList;

/**
 * One card of the review hub (1 alphabet, 2 words, 3 phrases): its title and icon and its
 * subtopics laid out in rows. The card's id is also the section its subtopics open.
 */
public class ReviewTopic {
    public int id;
    public String title;
    public int iconRes;
    public boolean hidden;
    public boolean expanded;
    public ArrayList<SubtopicGroup> subtopics;

    public ReviewTopic(int id, String title, int iconRes, boolean hidden, ArrayList<SubtopicGroup> subtopics) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.hidden = hidden;
        this.subtopics = subtopics;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ArrayList<SubtopicGroup> getSubtopics() {
        return subtopics;
    }

    /**
     * The rows of subtopics.
     */
    public ArrayList<SubtopicGroup> getItems() {
        return subtopics;
    }
}
