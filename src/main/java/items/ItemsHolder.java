package items;

import java.io.Serializable;
import java.util.ArrayList;

import model.AlphabetItem;

/**
 * Carries the alphabet review's selected letters across a saved instance state.
 */
public class ItemsHolder implements Serializable {
    public ArrayList<AlphabetItem> items;

    public ItemsHolder(ArrayList<AlphabetItem> items) {
        this.items = items;
    }

    public ArrayList<AlphabetItem> getItems() {
        return items;
    }
}
