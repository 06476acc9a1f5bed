// Stand-in (not the TrueTime library, which no registry serves): the trusted clock that
// AppUtils.getNetworkTime reads. There is no time server to ask here, so initialize() takes this
// machine's clock as the true time; until it has run, now() throws, as the library does. As the
// library's, the time then runs on with the device's clock (elapsedRealtime), which the host can
// move faster than this machine's clock; it never falls behind this machine's clock.
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTime {

    private static volatile boolean initialized;
    private static long last; // the time last told, and the device's clock (elapsedRealtime) then
    private static long lastElapsed;

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime initialize() {
        initialized = true;
        return this;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        long elapsed = android.os.SystemClock.elapsedRealtime();
        last = Math.max(System.currentTimeMillis(), last + elapsed - lastElapsed);
        lastElapsed = elapsed;
        return new Date(last);
    }
}
