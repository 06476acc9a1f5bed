package app.model3;

import java.io.Serializable;

/**
 * A text with start and end bounds. The constructor does not check that start is at most end.
 */
public class Span implements Serializable {
    public int start;
    public int end;
    public String text;

    public Span(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * As a filter option: the filter type is the start.
     */
    public int getType() {
        return start;
    }

    /**
     * As a filter option: the option's value is the end.
     */
    public int getValue() {
        return end;
    }

    public String getLabel() {
        return text;
    }

    public String getText() {
        return text;
    }

}
