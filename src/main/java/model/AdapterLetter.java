package model;

import java.io.Serializable;

/**
 * A letter button of the grid under the row to complete: its id, the letter and whether it can
 * still be tapped.
 */
public class AdapterLetter implements Serializable {
    public int id;
    public char letter;
    public boolean enabled;

    public AdapterLetter(int id, char letter, boolean enabled) {
        this.id = id;
        this.letter = letter;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public char getLetter() {
        return letter;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
