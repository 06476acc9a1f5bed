package app.model3;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of GroupList; every Span item must stay Serializable for writing to succeed.
 */
public class SerializableGroupList implements Serializable {
    public int groupId;
    public ArrayList<Span> items;

    public SerializableGroupList(int groupId, ArrayList<Span> items) {
        this.groupId = groupId;
        this.items = items;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * As a filter count request: the page type (2 words, 3 phrases) and the options to count.
     */
    public int getType() {
        return groupId;
    }

    public ArrayList<Span> getOptions() {
        return items;
    }

    public ArrayList<Span> getItems() {
        return items;
    }
}
