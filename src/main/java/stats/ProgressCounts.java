package stats;

/**
 * The counters of the Progress tab: flowers and bees of the current course (BeeEarnings) and the
 * easy, smart and crown hints (HintsManager).
 */
public class ProgressCounts {

    public final int flowers;
    public final int bees;
    public final int easyHints;
    public final int smartHints;
    public final int crownHints;

    public ProgressCounts(int flowers, int bees, int easyHints, int smartHints, int crownHints) {
        this.flowers = flowers;
        this.bees = bees;
        this.easyHints = easyHints;
        this.smartHints = smartHints;
        this.crownHints = crownHints;
    }

    public int getFlowers() {
        return flowers;
    }

    public int getBees() {
        return bees;
    }

    public int getEasyHints() {
        return easyHints;
    }

    public int getSmartHints() {
        return smartHints;
    }
}
