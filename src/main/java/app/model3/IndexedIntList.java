/*
 * Serializable holder pairing an int position with a list of Integer offsets, readable through
 * public fields or getters.
 */
package app.model3;

import java.io.Serializable;
import java.util.ArrayList;

public class IndexedIntList implements Serializable {
    public int position;
    public ArrayList<Integer> offsets;

    public IndexedIntList(int position, ArrayList<Integer> offsets) {
        this.position = position;
        this.offsets = offsets;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the stored list itself, so callers can change it in place.
     */
    public ArrayList<Integer> getOffsets() {
        return offsets;
    }
}
