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

    /*
     * The store's plan group: id is the badge style (1 to 4), text the badge title, pronunciation
     * the discount text, learned whether one of the plans is active, examples the plans.
     */

    public int getShowStatus() {
        return id;
    }

    public String getTitle() {
        return text;
    }

    public String getDiscountText() {
        return pronunciation;
    }

    public boolean hasActiveSubscription() {
        return learned;
    }

    public ArrayList<BillingProduct> getProducts() {
        return examples;
    }
}
