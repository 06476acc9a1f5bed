package app.model;

import java.util.ArrayList;

/**
 * The local changes of one word or phrase to upload (ProgressUploader): its id, activity state and
 * cycle with their time (-1: not sent), the games played, "know" with its time (-1: not sent) and
 * the learned day (0: not sent).
 */
public class ProgressUpdate {

    private final int id;
    private final int activityState;
    private final int activityCycle;
    private final long timestamp;
    private final ArrayList<Integer> gameIds;
    private final int isKnow;
    private final long knowEd;
    private final long learnedDay;

    public ProgressUpdate(int id, int activityState, int activityCycle, long timestamp, ArrayList<Integer> gameIds,
                          int isKnow, long knowEd, long learnedDay) {
        this.id = id;
        this.activityState = activityState;
        this.activityCycle = activityCycle;
        this.timestamp = timestamp;
        this.gameIds = gameIds;
        this.isKnow = isKnow;
        this.knowEd = knowEd;
        this.learnedDay = learnedDay;
    }

    public int getId() {
        return id;
    }

    public int getActivityState() {
        return activityState;
    }

    public int getActivityCycle() {
        return activityCycle;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<Integer> getGameIds() {
        return gameIds;
    }

    public int getIsKnow() {
        return isKnow;
    }

    public long getKnowEd() {
        return knowEd;
    }

    public long getLearnedDay() {
        return learnedDay;
    }
}
