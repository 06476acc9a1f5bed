package app.calvotix.model;

/**
 * A slot of the match game to fill: row 1 (top, the words) or 2 (bottom, the translations), the
 * text to show, the slot's position in its row, and whether it appears with an animation.
 */
public class MatchItem {
    public final int row;
    public final String text;
    public final int position;
    public final boolean animated;

    public MatchItem(int row, String text, int position, boolean animated) {
        this.row = row;
        this.text = text;
        this.position = position;
        this.animated = animated;
    }

    public int getRow() {
        return row;
    }

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    public boolean isAnimated() {
        return animated;
    }
}
