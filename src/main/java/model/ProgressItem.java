package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A topic or subtopic row of the review and hands-free lists. A subtopic holds the ids of its
 * items; a topic holds its subtopics. The state is the check state: 0 unchecked, 1 checked, 2 a
 * topic with only some subtopics checked. The callers read the same values under several names.
 */
public class ProgressItem implements Serializable {
    public int id;
    public String title;
    public int imageRes;
    public int count;
    public int state;
    public boolean expanded;
    public boolean single;
    public ArrayList<String> wordIds = new ArrayList<>();
    public ArrayList<ProgressItem> children = new ArrayList<>();

    /**
     * A subtopic with the ids of its items.
     */
    public ProgressItem(int id, String title, int imageRes, int count, int state, ArrayList<String> wordIds) {
        this.id = id;
        this.title = title;
        this.imageRes = imageRes;
        this.count = count;
        this.state = state;
        if (wordIds != null) {
            this.wordIds = wordIds;
        }
    }

    /**
     * A topic with its subtopics; count is the number of items of all of them.
     */
    public ProgressItem(int id, String title, int imageRes, int count, int state, boolean expanded, ArrayList<ProgressItem> children) {
        this.id = id;
        this.title = title;
        this.imageRes = imageRes;
        this.count = count;
        this.state = state;
        this.expanded = expanded;
        if (children != null) {
            this.children = children;
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getCount() {
        return count;
    }

    public int getWordCount() {
        return count;
    }

    public int getState() {
        return state;
    }

    public int getCheckState() {
        return state;
    }

    public int getType() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public ArrayList<String> getWordIds() {
        return wordIds;
    }

    public ArrayList<String> getWords() {
        return wordIds;
    }

    public ArrayList<ProgressItem> getChildren() {
        return children;
    }

    public ArrayList<ProgressItem> getSubtopics() {
        return children;
    }

    public ArrayList<ProgressItem> getSubitems() {
        return children;
    }
}
