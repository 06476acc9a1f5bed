package app.arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between int arrays and the number lists the Realtime Database stores.
 */
public class IntArrays {

    public static int[] toIntArray(List<Long> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i).intValue();
        return result;
    }

    public static List<Integer> toIntList(int[] values) {
        List<Integer> result = new ArrayList<>();
        if (values != null) {
            for (int value : values) result.add(value);
        }
        return result;
    }
}
