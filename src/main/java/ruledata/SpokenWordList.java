package ruledata;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable form of the words heard, kept across recreation.
 */
public class SpokenWordList implements Serializable {
    public ArrayList<SpokenWord> words;

    public SpokenWordList(ArrayList<SpokenWord> words) {
        this.words = words;
    }

    public ArrayList<SpokenWord> getWords() {
        return words;
    }
}
