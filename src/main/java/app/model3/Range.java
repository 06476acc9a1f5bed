/*
 * Serializable pair of start and end ints; nothing checks their order, so end may be below start.
 */
package app.model3;

import java.io.Serializable;

public class Range implements Serializable {
    public int start;
    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
