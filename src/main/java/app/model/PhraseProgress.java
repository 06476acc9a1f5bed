package app.model;

/**
 * The progress of one word or phrase (user tables progressWords / progressPhrases) as it is synced:
 * the games played, best and last answer bits, the session day (the server's edit time), the
 * spaced-repetition activity (state, cycle, last correct answer, expiry), the timestamp column
 * (for a downloaded item: the sync bits), "know" and learned day; update: the item has a local
 * row to update (else it is inserted).
 */
public class PhraseProgress {

    private final int wordId;
    private final int playedStatus;
    private final int bestAnswerStatus;
    private final int lastAnswerStatus;
    private final long sessionDayStamp;
    private final int activityState;
    private final int activityCycle;
    private final int timestamp;
    private final long activityCorrectAnswerDate;
    private final long activityExpiration;
    private final int isKnow;
    private final long knowEd;
    private final long learnedDay;
    private final boolean update;

    public PhraseProgress(int wordId, int playedStatus, int bestAnswerStatus, int lastAnswerStatus, long sessionDayStamp,
                          int activityState, int activityCycle, int timestamp, long activityCorrectAnswerDate,
                          long activityExpiration, int isKnow, long knowEd, long learnedDay, boolean update) {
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

    public int getWordId() {
        return wordId;
    }

    public int getPlayedStatus() {
        return playedStatus;
    }

    public int getBestAnswerStatus() {
        return bestAnswerStatus;
    }

    public int getLastAnswerStatus() {
        return lastAnswerStatus;
    }

    public long getSessionDayStamp() {
        return sessionDayStamp;
    }

    public int getActivityState() {
        return activityState;
    }

    public int getActivityCycle() {
        return activityCycle;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public long getActivityCorrectAnswerDate() {
        return activityCorrectAnswerDate;
    }

    public long getActivityExpiration() {
        return activityExpiration;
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

    public boolean isUpdate() {
        return update;
    }
}
