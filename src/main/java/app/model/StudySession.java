/*
 * Holds seven values set once by the constructor, with no setters. The second getter group returns
 * the same fields under subscription names, so one object serves both readings.
 */
package app.model;

public class StudySession
{
    public int code;
    public int count;
    public int score;
    public int level;

    public boolean flag;

    public long startedAt;
    public String label;

    /**
     * In the subscription reading, the parameter order (code, label, count, startedAt, score,
     * flag, level) lines up with LanguageID, title, Type, Renew, State, uploaded, period.
     */
    public StudySession(int code, String label, int count, long startedAt, int score, boolean flag, int level)
    {
        this.code = code;
        this.label = label;
        this.count = count;
        this.startedAt = startedAt;
        this.score = score;
        this.flag = flag;
        this.level = level;
    }

    public int getCode()
    {
        return code;
    }

    public String getLabel()
    {
        return label;
    }

    public int getLevel()
    {
        return level;
    }

    public long getStartedAt()
    {
        return startedAt;
    }

    public int getScore()
    {
        return score;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isFlag()
    {
        return flag;
    }

    // Read as a subscription summary (SubscriptionManager.getActiveSubscriptions fills it from
    // LanguageID, title, Type, Renew, State, uploaded, period):

    public int getCourseId()
    {
        return code;
    }

    public int getType()
    {
        return count;
    }

    public long getRenew()
    {
        return startedAt;
    }

    public int getState()
    {
        return score;
    }

    public boolean isUploaded()
    {
        return flag;
    }

    public int getPeriod()
    {
        return level;
    }
}
