package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of a game's letter choices, kept across recreation.
 */
public class LetterList implements Serializable {
    public ArrayList<MediaItem> letters;

    public LetterList(ArrayList<MediaItem> letters) {
        this.letters = letters;
    }

    public ArrayList<MediaItem> getLetters() {
        return letters;
    }
}
