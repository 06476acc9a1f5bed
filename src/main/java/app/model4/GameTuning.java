/*
 * Holds tuning numbers as public fields whose defaults come from their declarations; nothing here
 * changes them.
 */
package app.model4;

public class GameTuning {
    public int maxHealth = 40;
    public int lives = 5;
    public int startDelay = 20;
    public int endDelay = 20;
    public int speedLevels = 6;
    public int timeLimitMs = 500;
    public int padding = 30;
    public int margin = 30;
    public int columns = 2;
    public int barHeight = 80;
}
