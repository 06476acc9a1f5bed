package app.chart;

import java.util.Date;

/**
 * One bar of a statistics graph: the learned items of a day, week or month (primaryValue), a second
 * value (secondaryValue), the start of the period and its axis label.
 */
public class GraphPoint {

    public int primaryValue;
    public int secondaryValue;
    public final Date date;
    public final String label;

    public GraphPoint(int primaryValue, int secondaryValue, Date date, String label) {
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.date = date;
        this.label = label;
    }

    public void setValue(int value) {
        this.primaryValue = value;
    }

    public void setProgress(int progress) {
        this.secondaryValue = progress;
    }

    public int getValue() {
        return primaryValue;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }
}
