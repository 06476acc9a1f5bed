// Stand-in (not the TrueTime library, which no registry serves): the trusted clock that
// AppUtils.getNetworkTime reads. There is no time server to ask here, so initialize() takes this
// machine's clock as the true time; until it has run, now() throws, as the library does.
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTime {

    private static volatile boolean initialized;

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

    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis());
    }
}
