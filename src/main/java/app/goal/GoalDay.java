/*
 * Carries the data for one day of the goal graph. value and progress are scale factors that
 * GoalGraphAdapter multiplies by its maximum bar height: progress is where the bar's height
 * animation starts and value is where it ends. The class is Serializable, so instances can go
 * through Java serialization.
 */
package app.goal;

import java.io.Serializable;

public class GoalDay implements Serializable {
    public float value;
    public String label;
    /**
     * Defaults to 0, so a bar animates up from zero height unless setProgress is called before
     * binding.
     */
    public float progress = 0;
    public int position;
    public boolean highlighted, currentDay;

    public GoalDay(float value, String label, int position, boolean highlighted, boolean currentDay) {
        this.value = value;
        this.label = label;
        this.position = position;
        this.highlighted = highlighted;
        this.currentDay = currentDay;
    }

    public String getLabel() {
        return label;
    }

    public float getProgress() {
        return progress;
    }

    public float getValue() {
        return value;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
