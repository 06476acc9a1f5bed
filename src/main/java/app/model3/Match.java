/*
 * Serializable record of a start and end, a depth and a list of Integer values, with public fields
 * also read through getters.
 */
package app.model3;

import java.io.Serializable;
import java.util.ArrayList;

public class Match implements Serializable {
    public int start;
    public int end;
    public int depth;
    public ArrayList<Integer> values;

    /**
     * Keeps the list by reference and checks no order between start and end.
     */
    public Match(int start, int end, int depth, ArrayList<Integer> values) {
        this.start = start;
        this.end = end;
        this.depth = depth;
        this.values = values;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getDepth() {
        return depth;
    }

    public ArrayList<Integer> getValues() {
        return values;
    }
}
