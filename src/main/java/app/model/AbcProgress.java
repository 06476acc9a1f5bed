package app.model;

/**
 * The progress of one alphabet subtopic (user table progressAbc) as it is synced: topic, subtopic,
 * progress (1 = learned), the learned time (DataTime), the server's edit time and the bits of what
 * changed locally (1 progress, 2 learned day).
 */
public class AbcProgress {

    private final int topicId;
    private final int subtopicId;
    private final float progress;
    private final long dataTime;
    private final long timestamp;
    private final int changed;

    public AbcProgress(int topicId, int subtopicId, float progress, long dataTime, int changed) {
        this(topicId, subtopicId, progress, dataTime, 0L, changed);
    }

    public AbcProgress(int topicId, int subtopicId, float progress, long dataTime, long timestamp, int changed) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.progress = progress;
        this.dataTime = dataTime;
        this.timestamp = timestamp;
        this.changed = changed;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public float getProgress() {
        return progress;
    }

    public long getDataTime() {
        return dataTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getChanged() {
        return changed;
    }
}
