// Stand-in (not the real Facebook SDK): the SDK utility the app's copy of the error-report uploader asks
// whether data processing is restricted; no data processing options are set here, as in the SDK's default.
package com.facebook.internal;

public final class Utility {

    private Utility() {
    }

    public static boolean isDataProcessingRestricted() {
        return false;
    }
}
