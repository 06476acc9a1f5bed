package com.norvotix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import contentserver.ContentServer;

/**
 * For the tests and the start command: the app as a fresh install, with the content server
 * running, and a way to let the app's work (main looper, AsyncTasks, downloads) finish.
 */
public final class FreshApp {

    // the app's singletons, which Robolectric keeps from one test to the next
    private static final String[] SINGLETONS = {
            "app.database.AlphabetDatabase", "app.database.ChallengeDatabase", "app.database.CoursesDatabase",
            "app.database.FavoritesDatabase", "app.database.LanguageUserDatabase", "app.database.LevelsDatabase",
            "app.database.PatchDatabase", "app.database.PhrasesDatabase", "app.database.StatsDatabase",
            "app.database.SubscriptionDatabase", "app.database.WordsDatabase", "app.util.BillingManager",
            "app.util.DownloadManager", "app.util.PlacementTest", "app.progress.SubscriptionManager",
            "util.ProgressStore", "app.util.LocaleHelper", "org.greenrobot.eventbus.EventBus"};

    private FreshApp() {
    }

    /** Starts the content server and drops what an earlier test left in the app's singletons. */
    public static void start() throws Exception {
        ContentServer.start();
        settle();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Runs the main looper (and what is due on it within two seconds) until neither it nor a
     * background task of the app has anything left to do.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            long wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            if (wait > 0 && wait <= 2000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
                busy = true;
            }
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || downloading();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 5 : 20);
        }
    }

    private static boolean downloading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("app.util.DownloadManager$")) return true;
            }
        }
        return false;
    }
}
