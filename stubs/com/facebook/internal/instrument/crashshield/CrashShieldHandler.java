// Stand-in (not the real Facebook SDK): the crash shield around instrumented code. An object whose code threw
// once is marked, and the code asks isObjectCrashing before running it again; the throwable is logged.
package com.facebook.internal.instrument.crashshield;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class CrashShieldHandler {

    private static final Set<Object> CRASHING = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    private CrashShieldHandler() {
    }

    public static boolean isObjectCrashing(Object o) {
        synchronized (CRASHING) {
            return CRASHING.contains(o);
        }
    }

    public static void handleThrowable(Throwable e, Object o) {
        synchronized (CRASHING) {
            CRASHING.add(o);
        }
        Log.w("CrashShieldHandler", "crash shielded in " + o.getClass().getName(), e);
    }
}
