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

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.notifications.NotificationScheduler;
import app.progress.StreakTask;
import app.util.AppPreferences;
import app.util.AppUtils;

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
        new StreakTask().addDuration(context, AppUtils.getLanguageId2(context), 120000);
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().pause().stop();
        FreshApp.settle();
    }

    private JSONObject expectedMessage(String type, int id) throws Exception {
        File served = new File("target/content/storage/notifications-bucket.example/pushnotifications/android/16.json");
        JSONArray messages = new JSONObject(new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8)).getJSONArray(type);
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("id") == id) return messages.getJSONObject(i);
        }
        return messages.getJSONObject(0);
    }

    @Test
    public void eachReminderTheAppSetsIsPostedWithItsTextAndOpensTheSplashWithItsAction() throws Exception {
        AppPreferences.setNativeLanguage(context, 16);
        AppPreferences.setFlowers(context, 15000);
        useTheApp();

        NotificationScheduler scheduler = new NotificationScheduler();
        Set<String> types = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getStringExtra("type") == null) continue;
            String type = fired.getStringExtra("type");
            int id = fired.getIntExtra("id", 0);
            types.add(type);
            shadowOf(alarms).fireAlarm(alarm);
            FreshApp.settle();

            Notification posted = shadowOf(notifications).getNotification(scheduler.getNotificationId(type, id));
            assertNotNull(type + " posted", posted);
            assertEquals(expectedMessage(type, id).getString("title"), posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(expectedMessage(type, id).getString("message"), posted.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(scheduler.getOpenAction(type), tap.getAction());
        }
        assertTrue(types.toString(), types.containsAll(Arrays.asList("DAILYREMINDER", "REMINDERSTREAK", "COMPLETEDAILY",
                "CHALLENGE", "DISCOUNT", "SHARE", "TRIAL", "SUBSCRIPTION")));
    }

    @Test
    public void aNativeLanguageWithoutItsOwnTextsGetsTheEnglishOnes() throws Exception {
        AppPreferences.setNativeLanguage(context, 21);
        useTheApp();

        ShadowAlarmManager.ScheduledAlarm streak = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> "REMINDERSTREAK".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("type"))).findFirst().get();
        shadowOf(alarms).fireAlarm(streak);
        FreshApp.settle();
        assertEquals(expectedMessage("REMINDERSTREAK", 0).getString("title"), shadowOf(notifications)
                .getNotification(1400).extras.getString(Notification.EXTRA_TITLE));
    }
}
