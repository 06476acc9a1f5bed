package alphabet.model;

/**
 * A word that starts with a letter: its id (its sound is w_<id>) and the word.
 */
public class RandomMedia {
    public int id;
    public String word;

    public RandomMedia(int id, String word) {
        this.id = id;
        this.word = word;
    }

    public int getId() {
        return id;
    }

    public String getWord() {
        return word;
    }
}
