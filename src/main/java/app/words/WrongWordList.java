package app.words;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The distractors of a round, kept across a restart ("listWrongWords").
 */
public class WrongWordList implements Serializable {
    public ArrayList<WrongWord> words;

    public WrongWordList(ArrayList<WrongWord> words) {
        this.words = words;
    }

    public ArrayList<WrongWord> getWords() {
        return words;
    }
}
