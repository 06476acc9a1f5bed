package score;

/**
 * The learning score of one word or phrase: its progress over the games (0 to 1; 1 when every
 * game is done) and, once done, the bucket of its activity state (0 to 5, from fresh to
 * forgotten). The callers read the progress and the bucket under several names.
 */
public class ScoreResult {
    public int id;
    public float progress;
    public int level;

    public ScoreResult(float progress, int level) {
        this.progress = progress;
        this.level = level;
    }

    public ScoreResult(int id, float progress, int level) {
        this.id = id;
        this.progress = progress;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public float getProgress() {
        return progress;
    }

    public float getRatio() {
        return progress;
    }

    public float getScore() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getLevel() {
        return level;
    }

    public int getCategory() {
        return level;
    }

    public void setActivityState(int level) {
        this.level = level;
    }
}
