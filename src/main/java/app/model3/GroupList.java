/*
 * Pairs an int group id with a list of Span items, read through public fields or getters; unlike
 * SerializableGroupList it does not implement Serializable.
 */
package app.model3;

import java.util.ArrayList;

public class GroupList {
    public int groupId;
    public ArrayList<Span> items;

    /**
     * Keeps the passed list by reference, so later changes to it show here.
     */
    public GroupList(int groupId, ArrayList<Span> items) {
        this.groupId = groupId;
        this.items = items;
    }

    public int getGroupId() {
        return groupId;
    }

    public ArrayList<Span> getItems() {
        return items;
    }
}
