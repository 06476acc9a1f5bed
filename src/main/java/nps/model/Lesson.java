/*
 * Plain data holder whose seven public fields are filled by one of two constructors. The
 * lesson-style getters and the store-card getters below read the same fields under other names, so
 * a change to one field shows through both sets of getters.
 */
package nps.model;

public class Lesson {

    public int id, level, position, points;
    public String title, label, subtitle;

    public Lesson(int id, int level, int position, String title, String subtitle, String label, int points) {
        this.id = id;
        this.level = level;
        this.position = position;
        this.title = title;
        this.subtitle = subtitle;
        this.label = label;
        this.points = points;
    }

    /**
     * Sets only five fields and leaves subtitle null and points 0. For objects built this way,
     * getSubtitle and getDescription return null and getPoints and getFlowerCount return 0.
     */
    public Lesson(int id, int level, int position, String title, String label) {
        this.id = id;
        this.level = level;
        this.position = position;
        this.title = title;
        this.label = label;
    }

    public int getPoints() {
        return points;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }

    public int getId() {
        return id;
    }

    /**
     * Only label and level have setters; the other fields change only through direct public
     * access.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /*
     * The store's subscription status card: id is the card type, level its state (5 to 7),
     * position the course, subtitle the description, label the date it runs until, points the
     * flowers a month.
     */

    public int getHeaderType() {
        return id;
    }

    public int getState() {
        return level;
    }

    public int getCourseCode() {
        return position;
    }

    public String getDescription() {
        return subtitle;
    }

    public String getUntilDate() {
        return label;
    }

    public int getFlowerCount() {
        return points;
    }
}
