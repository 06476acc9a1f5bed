package model;

import java.io.Serializable;

/**
 * One alphabet rule topic offered for review: the topic id, how many rules it holds, its title,
 * the count line shown under the title, its picture and whether it is selected.
 */
public class ReviewItem implements Serializable {
    public int id;
    public int count;
    public String title;
    public String countText;
    public int imageRes;
    public boolean selected;

    public ReviewItem(int id, int count, String title, String countText, int imageRes, boolean selected) {
        this.id = id;
        this.count = count;
        this.title = title;
        this.countText = countText;
        this.imageRes = imageRes;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getCountText() {
        return countText;
    }

    public int getImageRes() {
        return imageRes;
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
