package app.performance;

/**
 * One row of the Progress tab list (PerformanceAdapter): 1 progress circle and statistics, 2 daily
 * goal graph, 3 streak week, 4 daily challenge, 5 active words; only row 1 carries data.
 */
public class PerformanceRow {

    public final int viewType;
    public final ProgressData data;

    public PerformanceRow(int viewType) {
        this(viewType, null);
    }

    public PerformanceRow(int viewType, ProgressData data) {
        this.viewType = viewType;
        this.data = data;
    }

    public int getViewType() {
        return viewType;
    }

    public ProgressData getData() {
        return data;
    }
}
