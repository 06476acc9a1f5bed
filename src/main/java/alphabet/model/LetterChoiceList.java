package alphabet.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the letters to choose from, kept across recreation.
 */
public class LetterChoiceList implements Serializable {
    public ArrayList<LetterChoice> items;

    public LetterChoiceList(ArrayList<LetterChoice> items) {
        this.items = items;
    }

    public ArrayList<LetterChoice> getItems() {
        return items;
    }
}
