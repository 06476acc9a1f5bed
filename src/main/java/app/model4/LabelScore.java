/*
 * Pairs a label with a score. The constructor takes an int and widens it into the float field.
 */
package app.model4;

public class LabelScore {
    public String label;
    public float score;

    public LabelScore(String label, int score) {
        this.label = label;
        this.score = score;
    }

    public float getScore() {
        return score;
    }

    public String getLabel() {
        return label;
    }
}
