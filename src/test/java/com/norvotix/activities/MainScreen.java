package com.norvotix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.dashboard2.DashboardFragment;
import app.util.AppPreferences;

/**
 * A later start of the app (the first run done): the splash screen brings its databases and
 * downloads up to date and hands on to MainActivity, which opens on the Learn tab.
 */
public final class MainScreen {

    private MainScreen() {
    }

    public static ActivityController<MainActivity> secondStart() throws Exception {
        AppPreferences.setFirstApplicationStartup(RuntimeEnvironment.getApplication());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        FreshApp.settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle(main.get());
        return main;
    }

    /**
     * Lets the app work until the word and phrase pages (built in the background, their rows
     * inflated on another thread) are shown, at most ten seconds.
     */
    public static void settle(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            FreshApp.settle();
            DashboardFragment words = page(activity, 2), phrases = page(activity, 3);
            if (words != null && words.dataState == 2 && phrases != null && phrases.dataState == 2) return;
            Thread.sleep(100);
        }
    }

    /** The Learn page of an app: 1 alphabet, 2 words, 3 phrases. */
    public static DashboardFragment page(MainActivity activity, int appId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DashboardFragment && ((DashboardFragment) f).appId == appId) return (DashboardFragment) f;
        }
        return null;
    }
}
