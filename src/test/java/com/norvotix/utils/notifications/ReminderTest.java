/*
 * Exercises the app's local reminder alarms. Setup starts a fresh app, keeps the alarm and
 * notification managers, and records a first startup. useTheApp then opens the splash and main
 * screens with play time logged, so the app schedules its reminders. Each alarm's saved intent
 * carries a type and an id; tapOn fires one, looks up the notification at the id
 * NotificationScheduler derives from them, and returns its tap intent, which opened runs through
 * the splash into the main screen. Expected texts are read from the served notifications JSON
 * file, matched by type and id.
 */
package com.norvotix.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.menu.MoreSettingsFragment;
import app.onboarding.OfferFragment;
import app.notifications.NotificationScheduler;
import app.progress.LevelStates;
import app.progress.ProgressTask;
import app.progress.QuestionLoadTask;
import app.progress.StreakTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import model.GameItem;
import model.WordItem;

/** Local reminders: set by the app's start and the main screen, posted by AlarmReceiver when their alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Context context;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void laterStart() throws Exception {
        FreshApp.start();
        context = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppPreferences.setFirstApplicationStartup(context);
    }

    /** Splash (a later start) and a visit to the main screen, left with two minutes of play today. */
    private void useTheApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        FreshApp.settle();
        // The play time is added after the splash has run and before the main screen exists, so
        // the reminders the main screen sets already see 120000 ms of play.
        new StreakTask().addDuration(splash, AppUtils.getLanguageId2(context), 120000);
        // The main screen is paused and stopped right after setup, so anything it schedules on
        // leaving the foreground is in place before the alarms are read.
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().pause().stop();
        FreshApp.settle();
    }

    private JSONObject expectedMessage(String type, int id) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root where the served content is built.
        File served = new File("target/content/storage/notifications-bucket.example/pushnotifications/android/16.json");
        JSONArray messages = new JSONObject(new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8)).getJSONArray(type);
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("id") == id) return messages.getJSONObject(i);
        }
        // When no entry has the requested id, the type's first message is expected, which is what
        // the callers passing id 0 or 1 can fall back to.
        return messages.getJSONObject(0);
    }

    @Test
    public void eachReminderTheAppSetsIsPostedWithItsTextAndOpensTheSplashWithItsAction() throws Exception {
        AppPreferences.setNativeLanguage(context, 16);
        AppPreferences.setFlowers(context, 15000);
        useTheApp();

        // The scheduler is used only to compute notification ids and open actions, the same
        // mapping the app uses when posting.
        NotificationScheduler scheduler = new NotificationScheduler();
        Set<String> types = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent has no type extra are skipped, so only typed reminders are fired
            // and checked.
            if (fired.getStringExtra("type") == null) continue;
            String type = fired.getStringExtra("type");
            // A missing id defaults to 0, matching the default tapOn reads when it rebuilds the
            // notification id.
            int id = fired.getIntExtra("id", 0);
            types.add(type);
            shadowOf(alarms).fireAlarm(alarm);
            FreshApp.settle();

            // The notification id comes from the scheduler for this type and id, so a change in
            // that mapping is followed here rather than hard-coded.
            Notification posted = shadowOf(notifications).getNotification(scheduler.getNotificationId(type, id));
            assertNotNull(type + " posted", posted);
            assertEquals(expectedMessage(type, id).getString("title"), posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(expectedMessage(type, id).getString("message"), posted.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            // Every reminder tap must go to the splash screen, and only its action tells the
            // splash what to open.
            assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(scheduler.getOpenAction(type), tap.getAction());
        }
        // containsAll lets extra types pass, and the set's text is the failure message so a miss
        // shows which types were scheduled.
        assertTrue(types.toString(), types.containsAll(Arrays.asList("DAILYREMINDER", "REMINDERSTREAK", "COMPLETEDAILY",
                "CHALLENGE", "DISCOUNT", "SHARE", "TRIAL", "SUBSCRIPTION")));
    }

    /** Fires the alarm set for this type and returns what a tap on its notification starts. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String type) {
        // Returns the first scheduled alarm whose intent carries this type, without firing it; get
        // fails the test when that type was never scheduled.
        return shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> type.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("type"))).findFirst().get();
    }

    private Intent tapOn(String type) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(type);
        shadowOf(alarms).fireAlarm(alarm);
        FreshApp.settle();
        // The id is read after firing from the same saved intent, defaulting to 0, so it matches
        // the id used when the notification was posted.
        int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0);
        return shadowOf(shadowOf(notifications).getNotification(new NotificationScheduler().getNotificationId(type, id)).contentIntent).getSavedIntent();
    }

    /** The splash screen started by the tap, and the main screen it hands on to. */
    private static MainActivity opened(Intent tap) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        FreshApp.settle();
        // The main screen is built from the intent the splash hands on, so the action from the tap
        // reaches MainActivity through it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        FreshApp.settle();
        return main;
    }

    private static int shownMenu(MainActivity main) {
        // The cast assumes the courses container holds a MoreSettingsFragment, so a tap that opens
        // another screen fails with a cast error rather than a wrong id.
        return ((MoreSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer)).menuId;
    }

    @Test
    public void theTrialAndShareRemindersOpenTheStoreAndTheSharingScreen() throws Exception {
        AppPreferences.setNativeLanguage(context, 16);
        useTheApp();
        // Each reminder gets its own splash and main screen, so the second check does not start
        // from the first one's screen.
        assertEquals(1, shownMenu(opened(tapOn("TRIAL"))));
        assertEquals(16, shownMenu(opened(tapOn("SHARE"))));
    }

    @Test
    public void theDailyReminderOpensTheLearnPageOnce() throws Exception {
        useTheApp();
        MainActivity main = opened(tapOn("DAILYREMINDER"));
        assertEquals(R.id.dash_menu_learn, main.selectedMenuId);
        // Counting learn fragments by tag catches a tap that adds the learn page a second time on
        // top of the one already shown.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> MainActivity.TAG_LEARN.equals(f.getTag())).count());
    }

    @Test
    public void wordsNotPractisedForDaysGetAReviewReminderThatOpensTheReviewTab() throws Exception {
        // One splash run comes first so that the course data the question query reads is in place.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        FreshApp.settle();
        ArrayList<GameItem> answers = new ArrayList<>();
        for (WordItem word : new QuestionLoadTask(context, 8, AppUtils.getLanguageId2(context), AppUtils.getCurrentIndex(context),
                new LevelStates(context).getUnlockedLevelIds(2), 1, 1, AppPreferences.getSettingsForCurrentUser(context)).queryAll(2)) {
            // Each queried word gets one answer per game from 201 to 219, all dated ten days back.
            for (int game = 201; game <= 219; game++) answers.add(new GameItem(2, word.getId(), game, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
        }
        // The progress is saved before useTheApp, so the main screen already sees these old
        // answers when it sets its reminders.
        new ProgressTask(context, AppUtils.getLanguageId2(context), answers, 8).execute();
        useTheApp();

        MainActivity main = opened(tapOn("REVIEW"));
        assertEquals(R.id.dash_menu_review, main.selectedMenuId);
        // The tap has to leave the review pager on page 1, not just select the review tab.
        assertEquals(1, main.reviewPager.getCurrentItem());
    }

    /** Below 9 in the survey, the year offer (as the remote setting names it); closed, it leaves a reminder of the half-price offer. */
    @Test
    public void closingTheOfferAfterTheSurveySetsTheRateReminderThatOpensTheHalfPriceOffer() throws Exception {
        AppPreferences.setRemoteConfigJson(context, "offer_variant", "year_50off");
        MainActivity main = opened(new Intent(Intent.ACTION_MAIN));
        // The survey's outcome is delivered straight through onActivityResult instead of running
        // the survey screen, and settle lets the offer dialog appear.
        main.onActivityResult(987, 5, null);
        FreshApp.settle();
        // The system shows the offer dialog's window (Robolectric leaves it hidden, and its animation waits for that).
        ShadowDialog.getLatestDialog().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        FreshApp.settle();
        // Closing the offer dialog is the step that schedules the RATE_NOTIFICATION alarm read
        // next.
        FreshApp.tap(main, R.id.closeBtn);

        // Only the splash is built from this tap, since the pending product and the offer fragment
        // are both checked there.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapOn("RATE_NOTIFICATION")).setup().get();
        FreshApp.settle();
        assertEquals("com.fel.all.subscription.12month.50off", splash.pendingProductId);
        assertTrue(splash.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OfferFragment));
    }

    /** A subscription that the server lists with its end date: a reminder at that end, whose tap brings the year offer. */
    @Test
    public void theEndOfASubscriptionGetsAReminderThatBringsTheYearOffer() throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword("year@mail.example", "secret1").getResult().getUser();
        // The end lies thirty days ahead, and the EXPIRED alarm must trigger at exactly that
        // millisecond.
        long end = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30);
        Map<String, Object> access = new HashMap<>();
        access.put("course_id", 0);
        access.put("access_type", 1);
        access.put("product_id", "com.fel.all.subscription.12month");
        access.put("purchase_status", 1);
        access.put("period", 12);
        access.put("end_date", end);
        // The access record is written before useTheApp so that the app finds the subscription and
        // its end date when it sets the reminders.
        FirebaseFirestore.getInstance().collection("app").document("subscription_v1").collection("status")
                .document(AppUtils.getUserDocId(user)).collection("access").document("year").set(access);
        useTheApp();

        assertEquals(end, alarm("EXPIRED").triggerAtTime);
        // the splash screen shows the year offer for this action (SplashActivityTest)
        assertEquals("open_deep_link", tapOn("EXPIRED").getAction());
        // The expected title is the EXPIRED entry with id 1, or the type's first entry, and the
        // posted notification is read at id 1002.
        assertEquals(expectedMessage("EXPIRED", 1).getString("title"), shadowOf(notifications)
                .getNotification(1002).extras.getString(Notification.EXTRA_TITLE));
    }

    /** The goal screen keeps the reminder time for the course and resets the streak reminder to it. */
    @Test
    public void theStreakReminderComesAtTheTimeChosenForTheCourse() throws Exception {
        useTheApp();
        AppPreferences.getGameSettings(context).setReminderTime(context, new int[]{6, 45});
        // Resetting the streak reminder after changing the stored time recomputes its alarm; the
        // check compares minutes of the day, 6 * 60 + 45 = 405.
        new NotificationScheduler().resetReminderStreak(context);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm("REMINDERSTREAK").triggerAtTime);
        assertEquals(6 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    @Test
    public void aNativeLanguageWithoutItsOwnTextsGetsTheEnglishOnes() throws Exception {
        AppPreferences.setNativeLanguage(context, 21);
        useTheApp();

        // Only the streak alarm is fired here, and its notification is read at id 1400.
        shadowOf(alarms).fireAlarm(alarm("REMINDERSTREAK"));
        FreshApp.settle();
        // The title must equal the served file's REMINDERSTREAK entry with id 0, or that type's
        // first entry when none has id 0.
        assertEquals(expectedMessage("REMINDERSTREAK", 0).getString("title"), shadowOf(notifications)
                .getNotification(1400).extras.getString(Notification.EXTRA_TITLE));
    }
}
