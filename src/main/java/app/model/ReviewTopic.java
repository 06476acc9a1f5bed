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
    public boolean expanded;
    public ArrayList<SubtopicGroup> subtopics;

    public ReviewTopic(int id, String title, int iconRes, boolean expanded, ArrayList<SubtopicGroup> subtopics) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.expanded = expanded;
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

    /**
     * True while the card is open: its cells are built shown. A closed card builds them hidden,
     * and its layout shows them as it opens.
     */
    public boolean isHidden() {
        return expanded;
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
