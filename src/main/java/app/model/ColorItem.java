package app.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A statistics row for StatsDiffCallback: an id, three colours and a word count, with the colours
 * and count it had before, so a changed row can animate from the old values.
 */
public class ColorItem implements Serializable {

    public final int id;
    public int[] colors;
    public int words;
    public int[] previousColors;
    public int previousWords;

    public ColorItem(int id, int[] colors, int words) {
        this.id = id;
        this.colors = colors;
        this.words = words;
        this.previousColors = colors;
        this.previousWords = words;
    }

    public int getId() {
        return id;
    }

    public int[] getColors() {
        return colors;
    }

    public int getWords() {
        return words;
    }

    public void setPreviousColors(int[] previousColors) {
        this.previousColors = previousColors;
    }

    public void setPreviousWords(int previousWords) {
        this.previousWords = previousWords;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ColorItem)) {
            return false;
        }
        ColorItem item = (ColorItem) other;
        return id == item.id && words == item.words && Arrays.equals(colors, item.colors);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * id + words) + Arrays.hashCode(colors);
    }
}
