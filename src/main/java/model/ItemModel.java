package model;

import java.io.Serializable;

/**
 * One subtopic cell of a dashboard topic (a letter for the alphabet). Id -146 is the "more
 * subtopics" cell.
 */
public class ItemModel implements Serializable {

    public final int id;
    public final String title;
    public final String examples;
    public final int imageRes;
    public final int inactiveColor;
    public final int activeColor;
    public final int knowColor;
    public final ProgressValues progress;
    public final boolean locked;

    public ItemModel(int id, String title, String examples, int imageRes, int inactiveColor, int activeColor, int knowColor, ProgressValues progress) {
        this(id, title, examples, imageRes, inactiveColor, activeColor, knowColor, progress, false);
    }

    public ItemModel(int id, String title, String examples, int imageRes, int inactiveColor, int activeColor, int knowColor, ProgressValues progress, boolean locked) {
        this.id = id;
        this.title = title;
        this.examples = examples;
        this.imageRes = imageRes;
        this.inactiveColor = inactiveColor;
        this.activeColor = activeColor;
        this.knowColor = knowColor;
        this.progress = progress;
        this.locked = locked;
    }

    public int getId() {
        return id;
    }

    public int getSubtopicId() {
        return id;
    }

    /**
     * The row builder picks the cell style from this; -146 gets its own.
     */
    public int getState() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    /**
     * Example words shown under an alphabet letter (html), empty for words and phrases.
     */
    public String getExamples() {
        return examples;
    }

    public String getSubitems() {
        return examples;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getInactiveColor() {
        return inactiveColor;
    }

    public int getActiveColor() {
        return activeColor;
    }

    public int getKnowColor() {
        return knowColor;
    }

    public ProgressValues getProgress() {
        return progress;
    }

    public boolean isLocked() {
        return locked;
    }
}
