package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One "battery" group of the weak and forgotten review: its level (3 to 6, from not completed to
 * discharged), its name, the ids of its items and whether it is selected.
 */
public class BatteryItem implements Serializable {
    public int level;
    public String name;
    public ArrayList<String> wordIds;
    public boolean selected;

    public BatteryItem(int level, String name, ArrayList<String> wordIds, boolean selected) {
        this.level = level;
        this.name = name;
        this.wordIds = wordIds;
        this.selected = selected;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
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
