package alphabet.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of a list of letters to file, kept across recreation.
 */
public class AlphabetLetterList implements Serializable {
    public ArrayList<AlphabetLetter> items;

    public AlphabetLetterList(ArrayList<AlphabetLetter> items) {
        this.items = items;
    }

    public ArrayList<AlphabetLetter> getItems() {
        return items;
    }
}
