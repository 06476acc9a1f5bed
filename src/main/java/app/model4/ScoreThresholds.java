/*
 * Holds six two-element int arrays. The constructor fills both slots of each; only hitBonus has
 * different values, 100 at index 0 and 200 at index 1.
 */
package app.model4;

public class ScoreThresholds {
    public int[] hitBonus = new int[2];
    public int[] missPenalty = new int[2];
    public int[] comboBonus = new int[2];
    public int[] streakBonus = new int[2];
    public int[] perfectBonus = new int[2];
    public int[] maxBonus = new int[2];

    /**
     * Each array is created with length 2 at its declaration, so only indexes 0 and 1 exist.
     */
    public ScoreThresholds() {
        hitBonus[0] = 100;
        hitBonus[1] = 200;
        missPenalty[0] = 10;
        missPenalty[1] = 10;
        comboBonus[0] = 50;
        comboBonus[1] = 50;
        streakBonus[0] = 100;
        streakBonus[1] = 100;
        perfectBonus[0] = 300;
        perfectBonus[1] = 300;
        maxBonus[0] = 2000;
        maxBonus[1] = 2000;
    }

}
