package app.model;

import java.util.ArrayList;

/**
 * One row of subtopic cells of a review hub card.
 */
public class SubtopicGroup {
    public ArrayList<ItemData> items;

    public SubtopicGroup(ArrayList<ItemData> items) {
        this.items = items;
    }

    public ArrayList<ItemData> getItems() {
        return items;
    }
}
