package app.model;

import java.io.Serializable;

/**
 * A chip or key of a rules game: the word's or letter's id (0 for a made-up choice), its text and
 * whether it can still be used. A choice built from a word's letters also keeps the range of the
 * letters that were changed (start inclusive, end exclusive).
 */
public class AnswerOption implements Serializable {
    public int id;
    public String text;
    public boolean active;
    public int start = -1;
    public int end = -1;

    public AnswerOption(int id, String text, boolean active) {
        this.id = id;
        this.text = text;
        this.active = active;
    }

    public AnswerOption(int id, String text, boolean active, int start, int end) {
        this(id, text, active);
        this.start = start;
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public int getQuestionId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
