package app.model;

/**
 * Progress of one alphabet subtopic (table progressAbc, cloud node sp/"topic_subtopic"): the share
 * done, the day it was learned (DataTime, cloud "ld"), the time of its cloud edit ("ed") and the
 * changed bits still to upload (1 progress, 2 learned day).
 */
public class AbcProgress
{
    public int topicId;
    public int subtopicId;
    public float progress;
    public long dataTime;
    public long timestamp;
    public int changed;

    public AbcProgress(int topicId, int subtopicId, float progress, long dataTime, int changed)
    {
        this(topicId, subtopicId, progress, dataTime, 0, changed);
    }

    public AbcProgress(int topicId, int subtopicId, float progress, long dataTime, long timestamp, int changed)
    {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.progress = progress;
        this.dataTime = dataTime;
        this.timestamp = timestamp;
        this.changed = changed;
    }

    public int getTopicId()
    {
        return topicId;
    }

    public int getSubtopicId()
    {
        return subtopicId;
    }

    public float getProgress()
    {
        return progress;
    }

    public long getDataTime()
    {
        return dataTime;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getChanged()
    {
        return changed;
    }
}
