package model;

import java.io.Serializable;

/**
 * A completed letter subtopic offered for the alphabet review: its topic, its own id (the
 * subtopic MediaID), the upper and lower case letter, and whether it is selected.
 */
public class AlphabetItem implements Serializable {
    public int topicId;
    public int id;
    public String upperCaseLetter;
    public String lowerCaseLetter;
    public boolean selected;

    public AlphabetItem(int topicId, int id, String upperCaseLetter, String lowerCaseLetter, boolean selected) {
        this.topicId = topicId;
        this.id = id;
        this.upperCaseLetter = upperCaseLetter;
        this.lowerCaseLetter = lowerCaseLetter;
        this.selected = selected;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getId() {
        return id;
    }

    public String getUpperCaseLetter() {
        return upperCaseLetter;
    }

    public String getLowerCaseLetter() {
        return lowerCaseLetter;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
