package nps.model;

import app.model4.CatalogNode;

/**
 * Holds either a word/translation pair with its media, or only a lesson; each constructor leaves
 * the other group null.
 */
public class Question {
    public int index;
    public Word word, translation;
    public Lesson lesson;
    public CatalogNode audio, image;

    public Question(int index, Word word, Word translation, CatalogNode audio, CatalogNode image) {
        this.index = index;
        this.word = word;
        this.translation = translation;
        this.audio = audio;
        this.image = image;
    }

    public Question(int index, Lesson lesson) {
        this.index = index;
        this.lesson = lesson;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public int getIndex() {
        return index;
    }

    public CatalogNode getImage() {
        return image;
    }

    public CatalogNode getAudio() {
        return audio;
    }

    public Word getTranslation() {
        return translation;
    }

    public Word getWord() {
        return word;
    }

    /*
     * The store builds its cards from this class: index is the card type, lesson the status card,
     * word and translation the one-language and all-languages subscription plans, audio and image
     * the all-languages and one-language lifetime packs.
     */

    public int getType() {
        return index;
    }

    public Lesson getHeader() {
        return lesson;
    }

    public Word getOneLanguagePlans() {
        return word;
    }

    public Word getAllLanguagesPlans() {
        return translation;
    }

    public CatalogNode getAllLanguagesPack() {
        return audio;
    }

    public CatalogNode getOneLanguagePack() {
        return image;
    }
}
