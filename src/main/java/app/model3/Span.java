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

    public String getText() {
        return text;
    }

}
