package model;

import java.io.Serializable;

/**
 * A tile of the listen-and-find grid: the letter's id (0 for a letter that is not asked), the
 * character shown, its sound's name, and whether it can still be tapped.
 */
public class ListenItem implements Serializable {
    public int id;
    public char letter;
    public String audioName;
    public boolean enabled;
    public boolean selected;

    public ListenItem(int id, char letter, String audioName, boolean enabled, boolean selected) {
        this.id = id;
        this.letter = letter;
        this.audioName = audioName;
        this.enabled = enabled;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public char getLetter() {
        return letter;
    }

    public String getAudioName() {
        return audioName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
