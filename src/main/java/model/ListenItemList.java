package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the listen-and-find grid, kept across recreation.
 */
public class ListenItemList implements Serializable {
    public ArrayList<ListenItem> items;

    public ListenItemList(ArrayList<ListenItem> items) {
        this.items = items;
    }

    public ArrayList<ListenItem> getItems() {
        return items;
    }
}
