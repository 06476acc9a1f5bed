package alphabet.model;

/**
 * A letter offered as a wrong choice: its id, the letter (InfoS1) and its small form (InfoS2).
 */
public class MediaButton {
    public int id;
    public char letter;
    public char lowerLetter;

    public MediaButton(int id, char letter, char lowerLetter) {
        this.id = id;
        this.letter = letter;
        this.lowerLetter = lowerLetter;
    }

    public int getId() {
        return id;
    }

    public char getLetter() {
        return letter;
    }

    public char getLowerLetter() {
        return lowerLetter;
    }
}
