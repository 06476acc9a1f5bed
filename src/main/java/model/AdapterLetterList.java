package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the letter buttons, kept across recreation.
 */
public class AdapterLetterList implements Serializable {
    public ArrayList<AdapterLetter> items;

    public AdapterLetterList(ArrayList<AdapterLetter> items) {
        this.items = items;
    }

    public ArrayList<AdapterLetter> getItems() {
        return items;
    }
}
