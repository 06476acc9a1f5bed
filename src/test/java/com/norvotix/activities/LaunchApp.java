package com.norvotix.activities;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main: Robolectric builds its sandbox only through its JUnit runner, so this
 * hands AppLauncher.launch to JUnit. The taps may be given as arguments as well (one each).
 */
public final class LaunchApp {
    private LaunchApp() {
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("launcher.taps", String.join(",", args));
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
