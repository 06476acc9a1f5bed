package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the rule pages, kept across recreation.
 */
public class LearningListHolder implements Serializable {
    public ArrayList<LearningItem> items;

    public LearningListHolder(ArrayList<LearningItem> items) {
        this.items = items;
    }

    public ArrayList<LearningItem> getItems() {
        return items;
    }
}
