package app.pool;

/**
 * Marks whether a pooled object is in its pool (released) or handed out; ResettingPool keeps the
 * mark up to date.
 */
public final class StateVerifier {

    private volatile boolean inPool;

    public void setInPool(boolean inPool) {
        this.inPool = inPool;
    }

    public boolean isInPool() {
        return inPool;
    }
}
