package app.words;

import java.io.Serializable;

/**
 * A distractor of a choice game: another word of the course with its text, transliteration and
 * picture, as HiddenIndexBuilder reads it.
 */
public class WrongWord implements Serializable {
    public int id;
    public String word;
    public String transliteration;
    public int imageId;

    public WrongWord(int id, String word, String transliteration, int imageId) {
        this.id = id;
        this.word = word;
        this.transliteration = transliteration;
        this.imageId = imageId;
    }

    public int getId() {
        return id;
    }

    public String getWord() {
        return word;
    }

    public String getText() {
        return transliteration;
    }

    public String getImage() {
        return transliteration;
    }

    public String getPronunciation() {
        return transliteration;
    }

    public int getImageIndex() {
        return imageId;
    }

    public int getScore() {
        return imageId;
    }
}
