package app.model;

/**
 * One word's or phrase's progress row (tables progressWords / progressPhrases) as the cloud sync
 * merges it: the game masks, the spaced-repetition state, the know flag and the learned day. The
 * session day stamp carries the cloud edit time ("ed"), timestamp the bits still to upload, and
 * update whether a local row exists (UPDATE) or not (INSERT).
 */
public class PhraseProgress
{
    public int wordId;
    public int playedStatus;
    public int bestAnswerStatus;
    public int lastAnswerStatus;
    public long sessionDayStamp;
    public int activityState;
    public int activityCycle;
    public int timestamp;
    public long activityCorrectAnswerDate;
    public long activityExpiration;
    public int isKnow;
    public long knowEd;
    public long learnedDay;
    public boolean update;

    public PhraseProgress(int wordId, int playedStatus, int bestAnswerStatus, int lastAnswerStatus, long sessionDayStamp,
                          int activityState, int activityCycle, int timestamp, long activityCorrectAnswerDate,
                          long activityExpiration, int isKnow, long knowEd, long learnedDay, boolean update)
    {
        this.wordId = wordId;
        this.playedStatus = playedStatus;
        this.bestAnswerStatus = bestAnswerStatus;
        this.lastAnswerStatus = lastAnswerStatus;
        this.sessionDayStamp = sessionDayStamp;
        this.activityState = activityState;
        this.activityCycle = activityCycle;
        this.timestamp = timestamp;
        this.activityCorrectAnswerDate = activityCorrectAnswerDate;
        this.activityExpiration = activityExpiration;
        this.isKnow = isKnow;
        this.knowEd = knowEd;
        this.learnedDay = learnedDay;
        this.update = update;
    }

    public int getWordId()
    {
        return wordId;
    }

    public int getPlayedStatus()
    {
        return playedStatus;
    }

    public int getBestAnswerStatus()
    {
        return bestAnswerStatus;
    }

    public int getLastAnswerStatus()
    {
        return lastAnswerStatus;
    }

    public long getSessionDayStamp()
    {
        return sessionDayStamp;
    }

    public int getActivityState()
    {
        return activityState;
    }

    public int getActivityCycle()
    {
        return activityCycle;
    }

    public int getTimestamp()
    {
        return timestamp;
    }

    public long getActivityCorrectAnswerDate()
    {
        return activityCorrectAnswerDate;
    }

    public long getActivityExpiration()
    {
        return activityExpiration;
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

    public boolean isUpdate()
    {
        return update;
    }
}
