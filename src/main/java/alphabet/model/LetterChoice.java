package alphabet.model;

import java.io.Serializable;

/**
 * A letter to choose as a word's first letter: the letter's id (0 for a wrong one) and the letter.
 */
public class LetterChoice implements Serializable {
    public int id;
    public char letter;

    public LetterChoice(int id, char letter) {
        this.id = id;
        this.letter = letter;
    }

    public int getId() {
        return id;
    }

    public char getLetter() {
        return letter;
    }
}
