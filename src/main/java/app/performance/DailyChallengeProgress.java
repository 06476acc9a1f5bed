package app.performance;

/**
 * The "active words" batteries of the Progress tab: how much of the words and of the phrases is
 * still fresh, from 0 to 1, or -1 where the course has none.
 */
public class DailyChallengeProgress {

    public final float wordsProgress;
    public final float phrasesProgress;

    public DailyChallengeProgress(float wordsProgress, float phrasesProgress) {
        this.wordsProgress = wordsProgress;
        this.phrasesProgress = phrasesProgress;
    }

    public float getWordsProgress() {
        return wordsProgress;
    }

    public float getPhrasesProgress() {
        return phrasesProgress;
    }
}
