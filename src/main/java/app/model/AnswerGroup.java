package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import model.WordItem;

/**
 * The words of one rule answered right (or wrong) in a rules session, under the rule's text.
 */
public class AnswerGroup implements Serializable {
    public ArrayList<WordItem> words;
    public String ruleText;

    public AnswerGroup(ArrayList<WordItem> words, String ruleText) {
        this.words = words;
        this.ruleText = ruleText;
    }

    public ArrayList<WordItem> getWords() {
        return words;
    }

    public String getRuleText() {
        return ruleText;
    }
}
