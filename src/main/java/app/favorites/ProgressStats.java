package app.favorites;

/**
 * The answers of one favourite item: answered (0 or 1), the last answer (1 right, 0 wrong), its
 * review cycle (0 to 5) and when that cycle was reached.
 */
public class ProgressStats {
    public int answered;
    public int lastAnswer;
    public int cycle;
    public long timestamp;

    public ProgressStats(int answered, int lastAnswer, int cycle, long timestamp) {
        this.answered = answered;
        this.lastAnswer = lastAnswer;
        this.cycle = cycle;
        this.timestamp = timestamp;
    }
}
