package quiz;

/**
 * A letter of the alphabet course as a source of replacement letters: its MediaID, the letter
 * (InfoS1), its small form (InfoS2) and its type (vowel, cons, vowelcons). The replacements go
 * into the small letters of a word, so getLetter gives the small form.
 */
public class MediaEntry {
    public int id;
    public String letter;
    public String lowerLetter;
    public String type;

    public MediaEntry(int id, String letter, String lowerLetter, String type) {
        this.id = id;
        this.letter = letter;
        this.lowerLetter = lowerLetter;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getLetter() {
        return lowerLetter;
    }

    public String getType() {
        return type != null ? type : "";
    }
}
