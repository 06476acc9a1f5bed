package app.util;

/**
 * The store's name for a course's colour pair (CourseColorProvider): primary for the card's top
 * and ribbon, secondary for its bottom.
 */
public class ThemeColorProvider {

    public Colors getColors(int courseCode) {
        CourseColorProvider.CourseColors colors = new CourseColorProvider().getColors(courseCode);
        return colors != null ? new Colors(colors.getFirstColor(), colors.getSecondColor()) : null;
    }

    public static class Colors {
        public final String primaryColor;
        public final String secondaryColor;

        public Colors(String primaryColor, String secondaryColor) {
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
        }

        public String getPrimaryColor() {
            return primaryColor;
        }

        public String getSecondaryColor() {
            return secondaryColor;
        }
    }
}
