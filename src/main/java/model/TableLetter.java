package model;

import java.io.Serializable;

/**
 * A letter of the row to complete: its id, the letter, and what is shown in its place ('_' while
 * it is a gap).
 */
public class TableLetter implements Serializable {
    public int id;
    public char letter;
    public char shown;
    public boolean filled;

    public TableLetter(int id, char letter, char shown, boolean filled) {
        this.id = id;
        this.letter = letter;
        this.shown = shown;
        this.filled = filled;
    }

    public int getId() {
        return id;
    }

    public char getLetter() {
        return letter;
    }

    public char getShown() {
        return shown;
    }

    public void setShown(char shown) {
        this.shown = shown;
    }
}
