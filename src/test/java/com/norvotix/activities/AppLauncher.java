package com.norvotix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.CourseEvent;
import app.util.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Not a test (Surefire does not pick the name): the app's start, which LaunchApp runs inside
 * Robolectric on a phone's screen, playing the host's part. Starts SplashActivity as a fresh install
 * (with the intent of launcher.intent, if given), prints every screen it reaches (activity,
 * fragments, the texts, fields and buttons shown, each dialog over it, toasts and notifications) and
 * takes the taps it is given, one by one: a button's text or its view id, "type:<field id>=<text>",
 * "back" (the device's back key), "scroll" and "scroll:<view id>" (a swipe up on the topmost list
 * or scroll view, or the one so named), "wait" (two seconds pass), "restart" (the app is closed and
 * started again, keeping what it stored), "link:<uri>" and "intent:<intent>" (another app starts the app),
 * "push:<extras>" and "onesignal:<fields>" (a push message arrives), "alarm" (the clock runs to the
 * next alarm the app set), "notification" (the latest notification is tapped), "notification:<button>"
 * (its button so named). Taps come from the
 * system property launcher.taps (separated by commas), or from standard input, one per line, when
 * it is "-". The activities run as the host runs them: one on top of the other, the covered one
 * paused and stopped, a finished one destroyed and its result handed to the one that asked for it;
 * Google's sign-in screen (Play services) answers with a stand-in Google account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {AppLauncher.SessionShadow.class, AppLauncher.ControllerShadow.class})
public class AppLauncher {

    /** An activity of the app on the back stack, and the one that waits for its result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;
        boolean paused;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }
    }

    private final List<Screen> open = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    // the notifications in the shade, the latest last, each with what a tap on it does
    private final Map<Object, Runnable> shade = new LinkedHashMap<>();
    private final Set<View> windows = Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private ShadowActivity host; // the host's record of the activities started (one for all)
    private String lastScreen = "";
    private int toasts;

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
        // a phone's media volume (Robolectric's starts at 0, which the games report as "Sound is off")
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) / 2, 0);
        // a service of the app that it binds (the media browser's MediaPlayerService) is created and its binder handed
        // back, as the host does; it is destroyed when its last connection unbinds
        System.setProperty("robolectric.bindRealServices", "true");
        // each notification is printed as the app posts it (a media notification replaced word by word too)
        app.getMainLooper().getQueue().addIdleHandler(() -> {
            lookAtShade();
            return true;
        });
        String given = System.getProperty("launcher.taps", "");
        BufferedReader input = given.trim().equals("-") ? new BufferedReader(new InputStreamReader(System.in)) : null;
        Deque<String> taps = new ArrayDeque<>();
        if (input == null) {
            for (String tap : given.split(",")) {
                if (!tap.trim().isEmpty()) taps.add(tap.trim());
            }
        }
        start(intent(System.getProperty("launcher.intent", "")), null, -1);
        while (true) {
            show();
            String tap = input != null ? prompt(input) : taps.poll();
            if (tap == null) break;
            if (input == null) System.out.println("> " + tap);
            apply(tap);
        }
        System.out.println("(no more taps)");
    }

    /**
     * The intent another app or the system starts the app with: "action=…;data=…;<extra>=<value>…"
     * (whole numbers and true/false as such), to the launcher activity; none: the launcher's icon.
     */
    private Intent intent(String spec) {
        Intent intent = spec.trim().isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent();
        for (Map.Entry<String, String> pair : pairs(spec).entrySet()) {
            String value = pair.getValue();
            if (pair.getKey().equals("action")) intent.setAction(value);
            else if (pair.getKey().equals("data")) intent.setData(Uri.parse(value));
            else if (value.matches("-?\\d{1,9}")) intent.putExtra(pair.getKey(), Integer.parseInt(value));
            else if (value.matches("true|false")) intent.putExtra(pair.getKey(), Boolean.parseBoolean(value));
            else intent.putExtra(pair.getKey(), value);
        }
        return intent.setComponent(new ComponentName(app, SplashActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Map<String, String> pairs(String spec) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : spec.split(";")) {
            if (pair.contains("=")) pairs.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
        }
        return pairs;
    }

    /** Starts an activity of the app over the top one, as the host does, applying the task flags. */
    private void start(Intent intent, Activity caller, int requestCode) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.resolveActivity(app.getPackageManager()).getClassName()).asSubclass(Activity.class);
        int from = open.size();
        for (int i = 0; i < open.size(); i++) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && open.get(i).controller.get().getClass() == type) {
                from = Math.min(from, i);
            }
        }
        for (Screen screen : open.subList(from, open.size())) screen.controller.get().finish();
        Screen below = top();
        if (below != null && !below.paused) below.controller.pause();
        if (below != null) below.paused = true;
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
        if (host == null) host = shadowOf(started.get());
        open.add(new Screen(started, caller, requestCode >= 0 ? intent : null));
        boolean translucent = started.get().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false);
        if (below != null && !translucent && !below.stopped) below.controller.stop();
        if (below != null) below.stopped |= !translucent;
        while (endFinished()) {
            // the activities that the task flags cleared end once the new one shows
        }
    }

    /** Lets the app work, follows the activities it starts and ends, and prints the screen if it changed. */
    private void show() throws Exception {
        for (int i = 0; i < 20; i++) {
            FreshApp.settle();
            // the screen draws its frames: scrolls under way (a pager turning its page) move on
            for (int frames = 0; frames < 20 && top() != null && (frame(top().controller.get().getWindow().getDecorView()) || frames == 0); frames++) {
                shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            FreshApp.settle();
            boolean changed = followStartedActivities();
            while (endFinished()) changed = true;
            if (!changed) break;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("(toast \"" + ShadowToast.getTextOfLatestToast() + "\")");
        }
        lookAtShade();
        Screen top = top();
        String screen = top == null ? "(the app is closed)" : describe(top.controller.get());
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }

    /** Follows the activities started since the last look, in their order, as the host does. */
    private boolean followStartedActivities() throws Exception {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; host != null && (next = host.getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
            shadowOf((android.app.Application) app).getNextStartedActivity();
        }
        for (ShadowActivity.IntentForResult next : started) {
            Activity caller = top() != null ? top().controller.get() : null;
            ComponentName component = next.intent.resolveActivity(app.getPackageManager());
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                System.out.println("(starts " + component.getClassName().replaceAll(".*[.]", "") + ")");
                start(next.intent, caller, next.requestCode);
            } else if ("com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(next.intent.getAction()) && caller != null) {
                // Google's sign-in screen (Play services): the user picks the stand-in Google account
                System.out.println("(Google sign-in: the stand-in Google account is chosen)");
                shadowOf(caller).receiveResult(next.intent, Activity.RESULT_OK, FreshApp.googleSignInResult(next.intent));
            } else {
                // another app's screen: the user comes back from it at once
                System.out.println("(opens outside the app: " + next.intent + ")");
                if (next.requestCode >= 0 && caller != null) shadowOf(caller).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
            }
        }
        return !started.isEmpty();
    }

    /** Ends each finished activity (paused, stopped, destroyed); the one below comes back and gets its result. */
    private boolean endFinished() {
        for (int i = open.size() - 1; i >= 0; i--) {
            Screen screen = open.get(i);
            if (!screen.controller.get().isFinishing()) continue;
            if (!screen.paused) screen.controller.pause();
            screen.paused = true;
            open.remove(i);
            Screen below = top();
            if (below != null && i == open.size() && !below.controller.get().isFinishing()) {
                if (below.stopped) below.controller.restart();
                if (screen.request != null && screen.caller == below.controller.get()) {
                    ShadowActivity finished = shadowOf(screen.controller.get());
                    shadowOf(screen.caller).receiveResult(screen.request, finished.getResultCode(), finished.getResultIntent());
                }
                below.controller.resume();
                below.paused = below.stopped = false;
            }
            if (!screen.stopped) screen.controller.stop();
            screen.controller.destroy();
            return true;
        }
        return false;
    }

    /** Has each view of the window compute its scroll, as drawing a frame does; whether one moved. */
    private static boolean frame(View view) {
        int x = view.getScrollX();
        int y = view.getScrollY();
        view.computeScroll();
        boolean moved = x != view.getScrollX() || y != view.getScrollY();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) moved |= frame(((ViewGroup) view).getChildAt(i));
        return moved;
    }

    private Screen top() {
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** The windows of this activity that are shown: its own, then its dialogs' and pop-ups', the topmost last. */
    private List<View> windows(Activity activity) {
        List<View> shown = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            Context context = root == null ? null : root.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
            if (context != activity || !root.isShown()) continue;
            if (windows.add(root) && root.getViewRootImpl() != null) {
                // the window manager shows the new window
                root.getViewRootImpl().dispatchAppVisibility(true);
            }
            shown.add(root);
        }
        shown.remove(activity.getWindow().getDecorView());
        shown.add(0, activity.getWindow().getDecorView());
        return shown;
    }

    private String prompt(BufferedReader input) throws Exception {
        System.out.print("tap> ");
        System.out.flush();
        String line = input.readLine();
        return line == null ? null : line.trim();
    }

    private void apply(String tap) throws Exception {
        Activity activity = top() == null ? null : top().controller.get();
        if (tap.equals("restart")) {
            // the app's activities end as when it is closed: paused, stopped, destroyed
            for (Screen screen : open) screen.controller.get().finish();
            while (endFinished()) FreshApp.settle();
            lastScreen = "";
            System.out.println("(the app is started again)");
            start(intent(""), null, -1);
        } else if (tap.startsWith("link:")) {
            start(intent("action=" + Intent.ACTION_VIEW + ";data=" + tap.substring(5)), null, -1);
        } else if (tap.startsWith("intent:")) {
            start(intent(tap.substring(7)), null, -1);
        } else if (tap.startsWith("push:")) {
            // Firebase messaging hands the message to the app's service for its action
            Intent message = new Intent(FirebaseMessagingService.ACTION_RECEIVE).setPackage(app.getPackageName());
            for (Map.Entry<String, String> pair : pairs(tap.substring(5)).entrySet()) message.putExtra(pair.getKey(), pair.getValue());
            String service = app.getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
            Robolectric.buildService(Class.forName(service).asSubclass(android.app.Service.class), message).create().startCommand(0, 1).destroy();
        } else if (tap.startsWith("onesignal:")) {
            oneSignal(pairs(tap.substring(10)));
        } else if (tap.equals("alarm")) {
            alarm();
        } else if (tap.equals("notification")) {
            if (shade.isEmpty()) System.out.println("(no notification)");
            else shade.remove(new ArrayList<>(shade.keySet()).get(shade.size() - 1)).run();
        } else if (tap.startsWith("notification:")) {
            notificationButton(tap.substring(13));
        } else if (activity == null) {
            System.out.println("(the app is closed: only \"restart\" and what comes from outside are possible)");
        } else if (tap.equals("back")) {
            List<View> shown = windows(activity);
            View window = shown.get(shown.size() - 1);
            // as on a phone: the focused view sees the key first (onKeyPreIme); then the keyboard, when
            // it is up for the focused field, takes the press to close itself; else the window has it
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused = window.findFocus();
            boolean keyboardUp = shadowOf(keyboard).isSoftInputVisible() && focused != null && focused.onCheckIsTextEditor();
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0);
                if (!window.dispatchKeyEventPreIme(key) && !keyboardUp) window.dispatchKeyEvent(key);
            }
            if (keyboardUp) {
                keyboard.hideSoftInputFromWindow(window.getWindowToken(), 0);
                System.out.println("(the keyboard closes)");
            }
        } else if (tap.equals("wait")) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } else if (tap.equals("scroll") || tap.startsWith("scroll:")) {
            scroll(activity, tap.startsWith("scroll:") ? tap.substring(7) : null);
        } else if (tap.startsWith("type:") && tap.contains("=")) {
            View field = find(activity, tap.substring(5, tap.indexOf('=')));
            if (field instanceof EditText) ((EditText) field).setText(tap.substring(tap.indexOf('=') + 1));
            else System.out.println("(no field " + tap.substring(5, tap.indexOf('=')) + " on this screen)");
        } else {
            View button = find(activity, tap);
            if (button == null) System.out.println("(no button \"" + tap + "\" on this screen)");
            else if (!button.isEnabled()) System.out.println("(\"" + tap + "\" is not enabled)");
            else if (button.hasOnClickListeners() || shadowOf(button).getOnTouchListener() == null && !listItem(button)) button.performClick();
            else {
                // a view that takes touches only (an item to drag, a list's item): a finger down and up at its centre, through its window
                int[] at = new int[2];
                button.getLocationInWindow(at);
                long now = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    button.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0));
                }
            }
        }
    }

    /**
     * The user's swipe up on the topmost window's first list or scroll view that scrolls down (or
     * the one with this id): its content moves up by about the part of it on the screen, and the
     * rows below come into view (a list lays them out as it scrolls).
     */
    private void scroll(Activity activity, String id) {
        List<View> shown = windows(activity);
        View list = null;
        for (int i = shown.size() - 1; i >= 0 && list == null; i--) {
            list = scrolling(shown.get(i), id);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) shown.get(i).getLayoutParams();
            if (params != null && (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) break;
        }
        if (list == null) {
            System.out.println(id == null ? "(nothing on this screen scrolls down)" : "(no list #" + id + " on this screen)");
            return;
        }
        android.graphics.Rect visible = new android.graphics.Rect();
        list.getGlobalVisibleRect(visible);
        // whether it moved: its first row left it, or is elsewhere on the screen
        View first = list instanceof ViewGroup && ((ViewGroup) list).getChildCount() > 0 ? ((ViewGroup) list).getChildAt(0) : list;
        int[] at = new int[2];
        first.getLocationOnScreen(at);
        int before = at[1];
        if (list instanceof android.widget.AbsListView) ((android.widget.AbsListView) list).scrollListBy(visible.height() * 4 / 5);
        else list.scrollBy(0, visible.height() * 4 / 5);
        first.getLocationOnScreen(at);
        boolean moved = first.getParent() != list && first != list || at[1] != before;
        System.out.println("(" + (idName(list).isEmpty() ? list.getClass().getSimpleName() : "#" + idName(list)) + (moved ? " scrolls up)" : " does not move)"));
    }

    /** The first shown view in reading order with this id (any, if none is given) that scrolls down. */
    private static View scrolling(View view, String id) {
        if (!shown(view)) return null;
        if (id == null ? view.canScrollVertically(1) : id.equals(idName(view)) || ("#" + idName(view)).equals(id)) return view;
        for (int i = view instanceof ViewGroup ? firstShown((ViewGroup) view) : 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrolling(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A OneSignal push ("title=…;alert=…;launchURL=…", the other fields its additional data): the
     * service extension named in the manifest decides whether it shows; a tap on it goes to the
     * app's opened handler.
     */
    private void oneSignal(Map<String, String> fields) throws Exception {
        JSONObject payload = new JSONObject().put("additionalData", new JSONObject());
        for (Map.Entry<String, String> field : fields.entrySet()) {
            boolean own = field.getKey().matches("title|alert|launchURL");
            (own ? payload : payload.getJSONObject("additionalData")).put(field.getKey(), field.getValue());
        }
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(new OSNotification(payload));
        String extension = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.onesignal.NotificationServiceExtension");
        ((OneSignal.OSRemoteNotificationReceivedHandler) Class.forName(extension).newInstance()).remoteNotificationReceived(app, event);
        OSNotification shown = event.getShownNotification();
        if (shown == null) {
            System.out.println("(the OneSignal push is not shown)");
            return;
        }
        System.out.println("(notification \"" + shown.getTitle() + "\" / \"" + shown.getBody() + "\")");
        shade.put(shown, () -> OneSignal.getNotificationOpenedHandler().notificationOpened(new OSNotificationOpenedResult(shown)));
    }

    /** The clock runs to the next alarm the app has set, and the host fires it. */
    private void alarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = null;
        long wait = Long.MAX_VALUE;
        long appClock = AppUtils.getNetworkTime(); // a wall-clock alarm is set by the app's clock, which the host's advances move
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long in = alarm.triggerAtTime - (wallClock ? appClock : SystemClock.elapsedRealtime());
            if (in < wait) {
                next = alarm;
                wait = in;
            }
        }
        if (next == null) {
            System.out.println("(no alarm is set)");
            return;
        }
        if (wait > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
        System.out.println("(the clock runs " + Duration.ofMillis(Math.max(0, wait)).toString().substring(2).toLowerCase()
                + " to the alarm: " + (next.operation != null ? extras(shadowOf(next.operation).getSavedIntent()) : "a listener") + ")");
        alarms.fireAlarm(next);
    }

    private static String extras(Intent intent) {
        android.os.Bundle extras = intent.getExtras();
        return intent.getAction() + (extras == null || extras.isEmpty() ? "" : " " + extras.toString().replace("Bundle", ""));
    }

    /** Taps the button so named of the latest notification that has one (a media notification's Stop). */
    private void notificationButton(String name) throws Exception {
        List<Object> shown = new ArrayList<>(shade.keySet());
        Collections.reverse(shown);
        for (Object notification : shown) {
            for (Notification.Action action : notification instanceof Notification && ((Notification) notification).actions != null
                    ? ((Notification) notification).actions : new Notification.Action[0]) {
                if (!name.equals(String.valueOf(action.title)) || action.actionIntent == null) continue;
                action.actionIntent.send();
                shadowOf(app.getMainLooper()).idle();
                startServices();
                return;
            }
        }
        System.out.println("(no notification with a button \"" + name + "\")");
    }

    /** The services the app has started (a media button's) get their start: the running one where it is bound, as the host does. */
    private void startServices() throws Exception {
        Object bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()), "realBoundServices"), "records");
        for (Intent intent; (intent = shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
            Object record = ((Map<?, ?>) bound).get(intent.getComponent());
            android.app.Service service = record != null ? ReflectionHelpers.getField(record, "service")
                    : Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().get();
            service.onStartCommand(intent, 0, 1);
            shadowOf(app.getMainLooper()).idle();
        }
    }

    /** The system's part between the app's media sessions and their controllers: a session is known by its token. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        static final Map<MediaSession.Token, MediaSession> SESSIONS = Collections.synchronizedMap(new java.util.IdentityHashMap<>());
        @RealObject
        private MediaSession session;

        @Implementation
        protected void __constructor__(Context context, String tag, android.os.Bundle info) {
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(android.os.Bundle.class, info));
            SESSIONS.put(session.getSessionToken(), session);
        }
    }

    /** A controller's media button goes to its session (the media notification's buttons come this way). */
    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            MediaSession session = SessionShadow.SESSIONS.get(controller.getSessionToken());
            if (session == null) return false;
            ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), android.os.Process.myPid(), android.os.Process.myUid())),
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            return true;
        }
    }

    /** Prints the notifications the app has posted since the last look; they wait in the shade for a tap. */
    private void lookAtShade() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Object> posted = new HashSet<>();
        for (StatusBarNotification entry : shadowOf(manager).getActiveNotifications()) {
            Notification notification = entry.getNotification();
            posted.add(notification);
            if (shade.containsKey(notification)) continue;
            System.out.println("(notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\")");
            shade.put(notification, () -> {
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(entry.getTag(), entry.getId());
                try {
                    if (notification.contentIntent != null) notification.contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    System.out.println("(the notification's intent is cancelled)");
                }
            });
        }
        shade.keySet().removeIf(key -> key instanceof Notification && !posted.contains(key));
    }

    /**
     * The view that a tap reaches: in the topmost window, or below it where that window lets touches
     * through; "<name>[n]" is the n-th of the views so named, in reading order, else the last.
     */
    private View find(Activity activity, String name) {
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)\\[(\\d+)]").matcher(name);
        List<View> shown = windows(activity);
        for (int i = shown.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            find(shown.get(i), nth.matches() ? nth.group(1) : name, found);
            if (!found.isEmpty()) {
                int n = nth.matches() ? Integer.parseInt(nth.group(2)) : found.size();
                return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) shown.get(i).getLayoutParams();
            if (params != null && (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) break;
        }
        return null;
    }

    /** The shown views that are clickable (or inside a clickable one) and show this text or have this id. */
    private static void find(View view, String name, List<View> found) {
        if (!shown(view)) return;
        boolean named = name.equalsIgnoreCase(idName(view)) || name.equalsIgnoreCase("#" + idName(view))
                || view instanceof TextView && name.equalsIgnoreCase(plain(((TextView) view).getText()));
        for (View v = view; named && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (clickable(v) || v instanceof EditText) {
                if (!found.contains(v)) found.add(v);
                break;
            }
        }
        for (int i = view instanceof ViewGroup ? firstShown((ViewGroup) view) : 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), name, found);
        }
    }

    /** Shown and not beside the screen (a pager's other pages, a panel slid out). */
    private static boolean shown(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return view.isShown() && at[0] < view.getResources().getDisplayMetrics().widthPixels && at[0] + Math.max(view.getWidth(), 1) > 0;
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

    private String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName());
        List<DialogFragment> dialogs = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            List<String> fragments = new ArrayList<>();
            listFragments(((FragmentActivity) activity).getSupportFragmentManager(), fragments, dialogs);
            if (!fragments.isEmpty()) out.append(" > ").append(String.join(", ", fragments));
        }
        out.append('\n');
        for (View window : windows(activity)) {
            if (window != activity.getWindow().getDecorView()) {
                String name = "a pop-up";
                for (DialogFragment fragment : dialogs) {
                    Dialog dialog = fragment.getDialog();
                    if (dialog != null && dialog.getWindow() != null && dialog.getWindow().peekDecorView() == window) {
                        name = fragment.getClass().getSimpleName();
                    }
                }
                for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                    if (name.equals("a pop-up") && dialog.getWindow() != null && dialog.getWindow().peekDecorView() == window) {
                        name = "dialog " + dialog.getClass().getName().replaceAll(".*[.$]", "");
                    }
                }
                out.append("-- ").append(name).append('\n');
            }
            listViews(window, out, false);
        }
        return out.toString();
    }

    private static void listFragments(FragmentManager manager, List<String> names, List<DialogFragment> dialogs) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment) dialogs.add((DialogFragment) fragment);
            if (fragment.isVisible() && !(fragment instanceof DialogFragment && ((DialogFragment) fragment).getShowsDialog())) {
                names.add(fragment.getClass().getSimpleName());
            }
            if (fragment.isVisible()) listFragments(fragment.getChildFragmentManager(), names, dialogs);
        }
    }

    private static void listViews(View view, StringBuilder out, boolean inButton) {
        if (!shown(view)) return;
        boolean button = !inButton && clickable(view) && !clickableInside(view);
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("   field  #").append(idName(view)).append(" \"").append(field.getText())
                    .append("\"").append(field.getHint() != null ? " (" + field.getHint() + ")" : "").append('\n');
            return;
        }
        if (!inButton && !button && clickable(view) && !idName(view).isEmpty()) {
            // a panel that takes taps itself, with buttons of its own inside (listed after it)
            out.append("   button [#").append(idName(view)).append("]\n");
        } else if (button) {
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

    /** Whether the view takes taps: a click listener, a touch listener on a view that does not scroll (not a pager's swipes), or a list's item. */
    private static boolean clickable(View view) {
        return view.hasOnClickListeners() || view instanceof CompoundButton || shadowOf(view).getOnTouchListener() != null
                && !view.canScrollHorizontally(1) && !view.canScrollHorizontally(-1) && !view.canScrollVertically(1) && !view.canScrollVertically(-1)
                || listItem(view);
    }

    /** An item of a list that takes its items' touches itself (an item-touch listener of the app's; ItemTouchHelper's takes drags and swipes). */
    private static boolean listItem(View view) {
        if (!(view.getParent() instanceof RecyclerView)) return false;
        for (Object listener : (List<?>) ReflectionHelpers.getField(view.getParent(), "mOnItemTouchListeners")) {
            if (!listener.getClass().getName().startsWith("androidx.")) return true;
        }
        return false;
    }

    /** Whether a shown button inside this view has a click of its own (then this one is a panel, not a button; a check box is part of its row). */
    private static boolean clickableInside(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.isShown() && (child.hasOnClickListeners() && !(child instanceof CompoundButton) || clickableInside(child))) return true;
        }
        return false;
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

    /** The text without direction marks, trimmed; a picture set in it (an image span over its marker) as [picture]. */
    private static String plain(CharSequence text) {
        StringBuilder shown = new StringBuilder(text);
        if (text instanceof android.text.Spanned) {
            android.text.Spanned spanned = (android.text.Spanned) text;
            android.text.style.ImageSpan[] pictures = spanned.getSpans(0, text.length(), android.text.style.ImageSpan.class);
            java.util.Arrays.sort(pictures, (a, b) -> spanned.getSpanStart(b) - spanned.getSpanStart(a));
            for (android.text.style.ImageSpan picture : pictures) {
                shown.replace(spanned.getSpanStart(picture), spanned.getSpanEnd(picture), "[picture]");
            }
        }
        return shown.toString().replaceAll("[\u200e\u200f\u202a-\u202e]", "").trim();
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
