package app.util;

/**
 * The two colours of a course card's stripe (courses_item_layout_part_one / part_two), as
 * "#RRGGBB" strings for Color.parseColor. Each course keeps the same pair.
 */
public class CourseColorProvider {

    public static final String[][] PAIRS = {
            {"#1E4FA3", "#E0413A"},
            {"#2E9D4F", "#F2C230"},
            {"#8A3FB8", "#F28C28"},
            {"#1F9BB5", "#D6336C"},
            {"#5C6F7E", "#43A047"},
    };

    public CourseColors getColors(int courseId) {
        String[] pair = PAIRS[Math.abs(courseId) % PAIRS.length];
        return new CourseColors(pair[0], pair[1]);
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
