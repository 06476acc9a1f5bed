package app.util;

/**
 * The two colours of each course (CourseColorProvider's pair): the stripes of a course in the
 * course lists and the colour of the course's media notification.
 */
public class CourseColors {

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

    public Entry get(int courseId) {
        CourseColorProvider.CourseColors colors = new CourseColorProvider().getColors(courseId);
        return new Entry(colors.getFirstColor(), colors.getSecondColor());
    }
}
