package app.model;

import java.io.Serializable;

/**
 * One letter of the alphabet course: a Media row of TypeID 9 under the letters section. name is
 * InfoS1, upperCase its first character, lowerCase the first character of InfoS2 (' ' when the
 * letter has no small form), phoneme its transcription (InfoS4, or InfoS5 when InfoS4 is empty)
 * and type InfoS6 ("vowel", "cons", "vowelcons"). Its sound is l_<id> and its example word's sound
 * and picture w_<id>.
 */
public class MediaItem implements Serializable {
    public int id;
    public String name;
    public char upperCase;
    public char lowerCase;
    public String phoneme;
    public String type;
    public int parentId;

    public MediaItem(int id, String name, char upperCase, char lowerCase, String phoneme, String type, int parentId) {
        this.id = id;
        this.name = name;
        this.upperCase = upperCase;
        this.lowerCase = lowerCase;
        this.type = type;
        this.phoneme = phoneme;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public int getMediaId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public char getUpperCase() {
        return upperCase;
    }

    public char getLowerCase() {
        return lowerCase;
    }

    public char getLetter() {
        return upperCase;
    }

    public char getUpperLetter() {
        return upperCase;
    }

    public char getLowerLetter() {
        return lowerCase;
    }

    public char getFirstChar() {
        return upperCase;
    }

    public char getLastChar() {
        return lowerCase;
    }

    public char getInfoS1Char() {
        return upperCase;
    }

    public char getInfoS2Char() {
        return lowerCase;
    }

    /**
     * The capital form, used by the games that show capitals ("c").
     */
    public char getLetterC() {
        return upperCase;
    }

    /**
     * The small form; a letter without one shows its capital.
     */
    public char getLetterD() {
        return lowerCase != ' ' ? lowerCase : upperCase;
    }

    /**
     * The small form, or ' ' when the letter has none. A letter with a small form gets the "s"
     * tracing tasks.
     */
    public char getSoundChar() {
        return lowerCase;
    }

    public String getCategory() {
        return type != null ? type : "";
    }

    public String getType() {
        return getCategory();
    }

    public String getLetterType() {
        return getCategory();
    }

    public String getPhoneme() {
        return phoneme;
    }

    public String getSound() {
        return phoneme;
    }

    public String getBackgroundImage() {
        return phoneme;
    }

    public String getAudioName() {
        return "l_" + id;
    }
}
