package app.util;

import android.util.SparseArray;

/**
 * The two colours of each course (its flag's), by language id: the stripes of a course in the
 * course lists and the colour of the course's media notification.
 */
public class CourseColors {

    private static final SparseArray<Entry> COLORS = new SparseArray<>();

    static {
        COLORS.put(16, new Entry("#012169", "#C8102E")); // English
        COLORS.put(21, new Entry("#0055A4", "#EF4135")); // French
    }

    public static class Entry {
        private final String startColor;
        private final String endColor;

        public Entry(String startColor, String endColor) {
            this.startColor = startColor;
            this.endColor = endColor;
        }

        public String getStartColor() {
            return startColor;
        }

        public String getEndColor() {
            return endColor;
        }

        /** The course's main colour. */
        public String getColor() {
            return startColor;
        }
    }

    /** Null for a course without colours. */
    public Entry get(int courseId) {
        return COLORS.get(courseId);
    }
}
