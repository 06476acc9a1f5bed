package alphabet.model;

import java.io.Serializable;

/**
 * A letter to file as vowel or consonant: its id, the form shown, its sound and its type ("vowel",
 * "cons" or "vowelcons").
 */
public class AlphabetLetter implements Serializable {
    public int id;
    public char letter;
    public String sound;
    public String type;
    public boolean filed;

    public AlphabetLetter(int id, char letter, String sound, String type, boolean filed) {
        this.id = id;
        this.letter = letter;
        this.sound = sound;
        this.type = type;
        this.filed = filed;
    }

    public int getId() {
        return id;
    }

    public char getLetter() {
        return letter;
    }

    public String getSound() {
        return sound;
    }

    public String getType() {
        return type != null ? type : "";
    }
}
