package model;

/**
 * A day of the streak calendar: its icon (active, missed, to come), its label and whether it is
 * today.
 */
public class DayItem {
    public final int iconRes;
    public final String label;
    public final boolean today;

    public DayItem(int iconRes, String label, boolean today) {
        this.iconRes = iconRes;
        this.label = label;
        this.today = today;
    }

    public int getIcon() {
        return iconRes;
    }

    public String getDayName() {
        return label;
    }

    public boolean isToday() {
        return today;
    }
}
