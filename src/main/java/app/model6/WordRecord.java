package app.model6;

import java.io.Serializable;

/**
 * One of the pictures of a choice round: the word's id, its translation, its text in the course
 * language, its transliteration and picture, and whether it can still be tapped.
 */
public class WordRecord implements Serializable {
    public int key;
    public String word;
    public String translation;
    public String pronunciation;
    public int score;
    public boolean learned;

    public WordRecord(int key, String word, String translation, String pronunciation, int score, boolean learned) {
        this.key = key;
        this.word = word;
        this.translation = translation;
        this.pronunciation = pronunciation;
        this.score = score;
        this.learned = learned;
    }

    public int getKey() {
        return key;
    }

    /** The native translation. */
    public String getWord() {
        return word;
    }

    /** The course-language text. */
    public String getTranslation() {
        return translation;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    /** The picture id. */
    public int getScore() {
        return score;
    }

    public boolean isLearned() {
        return learned;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }
}
