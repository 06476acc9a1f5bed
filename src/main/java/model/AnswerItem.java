package model;

import java.io.Serializable;

/**
 * A row of the end screen's word lists: the word's id, its text in the course language, its
 * translation and its transliteration (shown in grey after the word, if any).
 */
public class AnswerItem implements Serializable {
    /** The lists of a game: right and wrong answers (rows with an icon). */
    public static final int TYPE_ANSWERS = 1;
    /** The lists of the vocabulary cards: words to learn and known words (rows with a switch). */
    public static final int TYPE_WORDS = 2;
    public static final int TYPE_ON = TYPE_ANSWERS;

    public int id;
    public String text;
    public String translation;
    public String transliteration;

    public AnswerItem(int id, String text, String translation, String transliteration) {
        this.id = id;
        this.text = text;
        this.translation = translation;
        this.transliteration = transliteration;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTranslation() {
        return translation;
    }

    public String getCount() {
        return transliteration;
    }
}
