package app.model;

import java.util.ArrayList;

/**
 * What one changed word or phrase row sends to the cloud (node si/<id>): the games completed
 * (cg), the spaced-repetition state, cycle and date (pa; cycle -1 sends none), the know flag and
 * its date (kn; -1 sends none) and the learned day (ld; 0 sends none).
 */
public class ProgressUpdate
{
    public int id;
    public int activityState;
    public int activityCycle;
    public long timestamp;
    public ArrayList<Integer> gameIds;
    public int isKnow;
    public long knowEd;
    public long learnedDay;

    public ProgressUpdate(int id, int activityState, int activityCycle, long timestamp, ArrayList<Integer> gameIds, int isKnow, long knowEd, long learnedDay)
    {
        this.id = id;
        this.activityState = activityState;
        this.activityCycle = activityCycle;
        this.timestamp = timestamp;
        this.gameIds = gameIds;
        this.isKnow = isKnow;
        this.knowEd = knowEd;
        this.learnedDay = learnedDay;
    }

    public int getId()
    {
        return id;
    }

    public int getActivityState()
    {
        return activityState;
    }

    public int getActivityCycle()
    {
        return activityCycle;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public ArrayList<Integer> getGameIds()
    {
        return gameIds;
    }

    public int getIsKnow()
    {
        return isKnow;
    }

    public long getKnowEd()
    {
        return knowEd;
    }

    public long getLearnedDay()
    {
        return learnedDay;
    }
}
