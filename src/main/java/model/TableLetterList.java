package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the row to complete, kept across recreation.
 */
public class TableLetterList implements Serializable {
    public ArrayList<TableLetter> items;

    public TableLetterList(ArrayList<TableLetter> items) {
        this.items = items;
    }

    public ArrayList<TableLetter> getItems() {
        return items;
    }
}
