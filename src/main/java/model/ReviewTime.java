package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One time bucket of the review by time (today, yesterday, ... all time): its title, the ids of
 * the items learned in it, its icon and whether it is the selected bucket.
 */
public class ReviewTime implements Serializable {
    public String title;
    public ArrayList<String> wordIds;
    public int iconRes;
    public boolean selected;

    public ReviewTime(String title, ArrayList<String> wordIds, int iconRes, boolean selected) {
        this.title = title;
        this.wordIds = wordIds;
        this.iconRes = iconRes;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getWordIds() {
        return wordIds;
    }

    /**
     * The adapter reads the ids under this name.
     */
    public ArrayList<String> getItems() {
        return wordIds;
    }

    public int getIconRes() {
        return iconRes;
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
