package ruledata;

import java.io.Serializable;

/**
 * What the speech recognizer heard for a word, and whether it matched the word (1) or not (0).
 */
public class SpokenWord implements Serializable {
    public String text;
    public int match;

    public SpokenWord(String text, int match) {
        this.text = text;
        this.match = match;
    }

    public String getText() {
        return text;
    }

    public int getMatch() {
        return match;
    }
}
