package nps.model;

import app.model.BillingProduct;

import java.util.ArrayList;

/**
 * Vocabulary entry; the getters return the stored examples list itself, so changes through it
 * reach this Word.
 */
public class Word {

    public int id;
    public String text, pronunciation;
    public boolean learned;
    public ArrayList<BillingProduct> examples;

    public Word(int id, String text, String pronunciation, boolean learned, ArrayList<BillingProduct> examples) {
        this.id = id;
        this.text = text;
        this.pronunciation = pronunciation;
        this.learned = learned;
        this.examples = examples;
    }

    public String getText() {
        return text;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public int getId() {
        return id;
    }

    public ArrayList<BillingProduct> getExamples() {
        return examples;
    }

    public boolean isLearned() {
        return learned;
    }
}
