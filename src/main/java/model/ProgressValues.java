package model;

import java.io.Serializable;

/**
 * Progress of a dashboard topic or subtopic: for each of the three rings (active, inactive, know)
 * the value the ring animates from and the value it animates to. The builder, the row builder,
 * the dashboard page and the game screen read the same values under their own names.
 */
public class ProgressValues implements Serializable {

    public float activeFrom, active;
    public float inactiveFrom, inactive;
    public float knowFrom, know;

    // stacked totals written back by the views that draw them
    public float firstTotal, secondTotal, totalProgress;

    /**
     * Only the active ring, as the alphabet uses.
     */
    public ProgressValues(float activeFrom, float active) {
        this.activeFrom = activeFrom;
        this.active = active;
    }

    public ProgressValues(float activeFrom, float active, float inactiveFrom, float inactive, float knowFrom, float know) {
        this.activeFrom = activeFrom;
        this.active = active;
        this.inactiveFrom = inactiveFrom;
        this.inactive = inactive;
        this.knowFrom = knowFrom;
        this.know = know;
    }

    public float getActiveProgress() {
        return active;
    }

    /**
     * The alphabet's single value (active ring).
     */
    public float getProgress() {
        return active;
    }

    public float getInactiveProgress() {
        return inactive;
    }

    public float getKnowProgress() {
        return know;
    }

    public float getActiveOffset() {
        return activeFrom;
    }

    public float getInactiveOffset() {
        return inactiveFrom;
    }

    public float getKnowOffset() {
        return knowFrom;
    }

    public float getActive() {
        return active;
    }

    public float getInactive() {
        return inactive;
    }

    public float getKnown() {
        return know;
    }

    public float getLastActive() {
        return activeFrom;
    }

    public float getLastInactive() {
        return inactiveFrom;
    }

    public float getLastKnown() {
        return knowFrom;
    }

    /**
     * The know value, on which the other two rings are stacked.
     */
    public float getOffset() {
        return know;
    }

    public void setOffset(float offset) {
        know = offset;
    }

    public float getFirstValue() {
        return active;
    }

    public float getSecondValue() {
        return inactive;
    }

    public void setFirstTotal(float firstTotal) {
        this.firstTotal = firstTotal;
    }

    public void setSecondTotal(float secondTotal) {
        this.secondTotal = secondTotal;
    }

    public void setTotalProgress(float totalProgress) {
        this.totalProgress = totalProgress;
    }

    /**
     * Part already known; with getPending it tells whether a subtopic is finished (sum of 1).
     */
    public float getMastered() {
        return know;
    }

    public float getPending() {
        return active;
    }
}
