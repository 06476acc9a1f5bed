package com.norvotix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.events.CourseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Not a test (Surefire does not pick the name): the app's start, which LaunchApp runs inside
 * Robolectric. Starts SplashActivity as a fresh install, prints every screen it reaches (activity,
 * fragments, the texts, fields and buttons shown) and takes the taps it is given, one by one:
 * a button's text or its view id, "type:<field id>=<text>", "back", "wait" (two seconds pass),
 * "restart" (the app is closed and started again, keeping what it stored). Taps come from the
 * system property launcher.taps (separated by commas), or from standard input, one per line,
 * when it is "-".
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private String lastScreen = "";

    /** Prints the downloads as they end (DownloadManager's progress events). */
    @Subscribe
    public void onDownload(CourseEvent event) {
        if (event.getKey() != null && (event.getStatus() == 1 || event.getStatus() == 2)) {
            System.out.println("(download " + event.getKey() + (event.getStatus() == 1 ? " done)" : " failed)"));
        }
    }

    @Test
    public void launch() throws Exception {
        FreshApp.start();
        EventBus.getDefault().register(this);
        String given = System.getProperty("launcher.taps", "");
        BufferedReader input = given.trim().equals("-") ? new BufferedReader(new InputStreamReader(System.in)) : null;
        Deque<String> taps = new ArrayDeque<>();
        if (input == null) {
            for (String tap : given.split(",")) {
                if (!tap.trim().isEmpty()) taps.add(tap.trim());
            }
        }
        startSplash();
        while (true) {
            show();
            String tap = input != null ? prompt(input) : taps.poll();
            if (tap == null) break;
            if (input == null) System.out.println("> " + tap);
            apply(tap);
        }
        System.out.println("(no more taps)");
    }

    private void startSplash() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        open.add(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
    }

    /** Lets the app work, follows the activities it starts, and prints the screen if it changed. */
    private void show() throws Exception {
        for (int i = 0; i < 10; i++) {
            FreshApp.settle();
            if (!followStartedActivity()) break;
        }
        open.removeIf(controller -> controller.get().isDestroyed());
        Activity top = top();
        String screen = top == null ? "(the app is closed)" : describe(top);
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }

    private boolean followStartedActivity() throws Exception {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(open)) {
            Activity activity = controller.get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) continue;
            ComponentName component = next.getComponent();
            if (!component.getPackageName().equals(activity.getPackageName())) {
                System.out.println("(opens outside the app: " + next + ")");
                continue;
            }
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            System.out.println("(starts " + type.getSimpleName() + ")");
            open.add(Robolectric.buildActivity(type, next).setup());
            return true;
        }
        return false;
    }

    private Activity top() {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).get().isFinishing()) return open.get(i).get();
        }
        return null;
    }

    private String prompt(BufferedReader input) throws Exception {
        System.out.print("tap> ");
        System.out.flush();
        String line = input.readLine();
        return line == null ? null : line.trim();
    }

    private void apply(String tap) throws Exception {
        Activity activity = top();
        if (tap.equals("restart")) {
            // the app's activities end as when it is closed: paused, stopped, destroyed
            for (ActivityController<? extends Activity> controller : open) {
                if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
            }
            FreshApp.settle();
            open.clear();
            lastScreen = "";
            System.out.println("(the app is started again)");
            startSplash();
        } else if (activity == null) {
            System.out.println("(the app is closed: only \"restart\" is possible)");
        } else if (tap.equals("back")) {
            ((FragmentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        } else if (tap.equals("wait")) {
            shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        } else if (tap.startsWith("type:") && tap.contains("=")) {
            View field = find(activity.getWindow().getDecorView(), tap.substring(5, tap.indexOf('=')));
            if (field instanceof EditText) ((EditText) field).setText(tap.substring(tap.indexOf('=') + 1));
            else System.out.println("(no field " + tap.substring(5, tap.indexOf('=')) + " on this screen)");
        } else {
            View button = find(activity.getWindow().getDecorView(), tap);
            if (button == null) System.out.println("(no button \"" + tap + "\" on this screen)");
            else button.performClick();
        }
    }

    /** The shown view that is clickable (or inside a clickable one) and shows this text or has this id. */
    private static View find(View view, String name) {
        if (!view.isShown()) return null;
        boolean named = name.equalsIgnoreCase(idName(view)) || name.equalsIgnoreCase("#" + idName(view))
                || view instanceof TextView && name.equalsIgnoreCase(plain(((TextView) view).getText()));
        if (named) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners() || v instanceof CompoundButton || v instanceof EditText) return v;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= firstShown(group); i--) {
                View found = find(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first child not hidden under a later one that fills the group (a screen over a screen). */
    private static int firstShown(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i > 0; i--) {
            View child = group.getChildAt(i);
            if (child.isShown() && child.getLeft() == 0 && child.getTop() == 0 && group.getWidth() > 0
                    && child.getWidth() == group.getWidth() && child.getHeight() == group.getHeight()
                    && (child.getBackground() != null || child.isClickable())) {
                return i;
            }
        }
        return 0;
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            List<String> fragments = new ArrayList<>();
            listFragments(((FragmentActivity) activity).getSupportFragmentManager(), fragments);
            if (!fragments.isEmpty()) out.append(" > ").append(String.join(", ", fragments));
        }
        out.append('\n');
        listViews(activity.getWindow().getDecorView(), out, false);
        return out.toString();
    }

    private static void listFragments(FragmentManager manager, List<String> names) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible()) {
                names.add(fragment.getClass().getSimpleName());
                listFragments(fragment.getChildFragmentManager(), names);
            }
        }
    }

    private static void listViews(View view, StringBuilder out, boolean inButton) {
        if (!view.isShown()) return;
        boolean button = !inButton && (view.hasOnClickListeners() || view instanceof CompoundButton);
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("   field  #").append(idName(view)).append(" \"").append(field.getText())
                    .append("\"").append(field.getHint() != null ? " (" + field.getHint() + ")" : "").append('\n');
            return;
        }
        if (button) {
            String label = label(view);
            out.append("   button [").append(label.isEmpty() ? "#" + idName(view) : label).append("]")
                    .append(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (on)" : "")
                    .append(label.isEmpty() || idName(view).isEmpty() ? "" : " #" + idName(view)).append('\n');
        } else if (!inButton && view instanceof TextView && !plain(((TextView) view).getText()).isEmpty()) {
            out.append("   text   \"").append(plain(((TextView) view).getText()).replace("\n", " / ")).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = firstShown(group); i < group.getChildCount(); i++) {
                listViews(group.getChildAt(i), out, inButton || button);
            }
        }
    }

    /** The texts shown on a button (its own, or its children's). */
    private static String label(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return plain(((TextView) view).getText()).replace("\n", " / ");
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = label(group.getChildAt(i));
                if (!part.isEmpty()) text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }

    /** The text without direction marks, trimmed. */
    private static String plain(CharSequence text) {
        return text.toString().replaceAll("[\u200e\u200f\u202a-\u202e]", "").trim();
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
