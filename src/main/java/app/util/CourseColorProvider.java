package app.util;

import android.util.SparseArray;

/**
 * The two colours of a course (the flag's main colours, as "#RRGGBB"), used for the course's
 * progress bars and store cards. Courses without their own pair share the app's blues.
 */
public class CourseColorProvider {

    public static final CourseColors DEFAULT_COLORS = new CourseColors("#1E88E5", "#0D47A1");

    public final SparseArray<CourseColors> colors = new SparseArray<>();

    public CourseColorProvider() {
        colors.put(16, new CourseColors("#012169", "#C8102E"));
        colors.put(21, new CourseColors("#0055A4", "#EF4135"));
        colors.put(24, new CourseColors("#000000", "#DD0000"));
        colors.put(34, new CourseColors("#009246", "#CE2B37"));
        colors.put(53, new CourseColors("#AA151B", "#F1BF00"));
    }

    public CourseColors getColors(int courseId) {
        return colors.get(courseId, DEFAULT_COLORS);
    }

    public static class CourseColors {
        public final String firstColor;
        public final String secondColor;

        public CourseColors(String firstColor, String secondColor) {
            this.firstColor = firstColor;
            this.secondColor = secondColor;
        }

        public String getFirstColor() {
            return firstColor;
        }

        public String getSecondColor() {
            return secondColor;
        }
    }
}
