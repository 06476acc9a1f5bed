package com.norvotix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import contentserver.ContentServer;
import stubs.hosts.HostsServer;

/**
 * For the tests and the start command: the app as a fresh install, with the content server and the
 * outside hosts' stand-in running, a way to let the app's work (main looper, AsyncTasks,
 * downloads) finish, and taps on what a screen shows.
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

    /** Starts the servers and drops what an earlier test left in the app's singletons. */
    public static void start() throws Exception {
        ContentServer.start();
        try {
            HostsServer.start(RuntimeEnvironment.getApplication());
        } catch (java.net.BindException e) {
            // another build of the project holds the port (as the content server, it then answers)
        }
        ShadowMediaPlayer.setMediaInfoProvider(FreshApp::mediaInfo);
        dropSingletons();
        // AppCompat keeps earlier tests' activities, and would recreate them when the night mode changes
        Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Lets an earlier test's background work end first (a task still running would open a dropped
     * database again with that test's context, and the next test would read that test's data), then
     * drops what it left in the app's singletons.
     */
    public static void dropSingletons() throws Exception {
        settle();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && field.getType() != String.class && !field.getName().startsWith("sequence")) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) field.get(null)).close();
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * The host's media player: a sound's length, read off its WAV header (the data set's sounds and
     * the app's effects are WAV data), or a second where it can't be read.
     */
    public static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int duration = 1000;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            android.net.Uri uri = android.net.Uri.parse((String) field.get(source));
            try (java.io.InputStream in = uri.getScheme() == null ? new java.io.FileInputStream(uri.getPath())
                    : RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
                java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(in.readNBytes(44)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                if (header.limit() == 44 && header.getInt(28) > 0) duration = (int) (header.getInt(40) * 1000L / header.getInt(28));
            }
        } catch (Exception e) {
            // not a file of this machine: a second
        }
        return new ShadowMediaPlayer.MediaInfo(duration, 0);
    }

    /**
     * What Google's sign-in screen (Play services, the host) answers to the sign-in library's request:
     * the stand-in Google account that the user picks, with an ID token for the web client the app
     * asks it for, and the scopes it asks for.
     */
    public static Intent googleSignInResult(Intent request) throws Exception {
        GoogleSignInOptions options = ((SignInConfiguration) request.getParcelableExtra("config")).zba();
        String id = "100000000000000000001";
        String email = "google.user@mail.example";
        String token = options.isIdTokenRequested() ? "id-token." + id + "." + options.getServerClientId() : null;
        // the library's factory of a signed-in account: id, ID token, e-mail, display, given and family
        // name, photo, expiry (seconds), obfuscated id, granted scopes
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, token, email, "Google User", "Google", "User", null,
                System.currentTimeMillis() / 1000 + 3600, email, new java.util.HashSet<>(options.getScopes()));
        java.lang.reflect.Constructor<SignInAccount> chosen = SignInAccount.class.getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
        chosen.setAccessible(true);
        return new Intent().putExtra("signInAccount", chosen.newInstance(email, account, id));
    }

    /**
     * Runs the main looper until neither it nor a background task of the app (AsyncTasks,
     * downloads, host requests) has anything left to do. Time passes on the looper's clock as the
     * app waits for it, but at most five seconds once the background work is done, so that an
     * animation that runs for ever does not hold the settle.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        long passed = 0;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            boolean background = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || downloading();
            boolean busy = background || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            long wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            passed = background ? 0 : passed;
            if (wait > 0 && wait <= 2000 && passed + wait <= 5000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
                passed += wait;
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 2 : 20);
        }
    }

    private static boolean downloading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // a download of the app, or a request to a host (Volley) under way
                if (frame.getClassName().startsWith("app.util.DownloadManager$")
                        || frame.getClassName().equals("com.android.volley.toolbox.BasicNetwork")) return true;
            }
        }
        return false;
    }

    /** The onboarding of a fresh install up to the placement offer: English speaker, French course, age 30, no invitation. */
    public static void toPlacementOffer(Activity splash) throws InterruptedException {
        for (Object view : new Object[]{com.norvotix.french6000.R.id.onboarding_main_skip, com.norvotix.french6000.R.id.startup_main_button,
                com.norvotix.french6000.R.id.start_up_settings_layout_next, "French", com.norvotix.french6000.R.id.start_up_settings_layout_next}) {
            tap(splash, view);
        }
        ((android.widget.EditText) splash.findViewById(com.norvotix.french6000.R.id.age_edit_text)).setText("30");
        tap(splash, com.norvotix.french6000.R.id.nextButton);
        tap(splash, com.norvotix.french6000.R.id.skip_button);
    }

    /** Clicks the topmost shown view with this id, or showing this text, and lets the app work. */
    public static void tap(Activity activity, Object idOrText) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), idOrText);
        if (view == null) throw new AssertionError("nothing shown as " + idOrText);
        view.performClick();
        settle();
    }

    /** Every text the view shows (its own and its children's), one per line. */
    public static String texts(View view) {
        if (!view.isShown()) return "";
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View find(View view, Object idOrText) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), idOrText);
                if (found != null) return found;
            }
        }
        boolean match = idOrText instanceof Integer ? view.getId() == (Integer) idOrText
                : view instanceof TextView && ((TextView) view).getText().toString().replaceAll("[\\u200e\\u200f]", "").trim().equals(idOrText);
        for (View v = view; match && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) return v;
        }
        return null;
    }
}
