package app.model4;

/**
 * The tuning as the word search reads it: pageSize is the list limit that the phrase search reads
 * as timeLimitMs.
 */
public class PageSettings extends GameTuning {
    public int pageSize = timeLimitMs;
}
