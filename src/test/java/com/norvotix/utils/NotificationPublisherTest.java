/*
 * Checks the free-trial reminder from end to end. After a first start, the splash and main screens
 * run, and the test finds the scheduled pending intent aimed at NotificationPublisher. Sending it
 * posts notification 111 with the free-trial title. After a year subscription is recorded and
 * billing refreshed, sending the same intent again posts nothing, so the publisher decides at each
 * firing.
 */
package com.norvotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.TestPurchases;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppPreferences;
import app.util.BillingManager;

/** The free-trial reminder that the main screen stores with an alarm, posted by NotificationPublisher. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    @Test
    public void theFreeTrialReminderIsPostedUntilTheYearSubscriptionIsBought() throws Exception {
        FreshApp.start();
        Context context = RuntimeEnvironment.getApplication();
        // Recording the first startup here makes the splash below take its later-start path.
        AppPreferences.setFirstApplicationStartup(context);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        FreshApp.settle();
        // The main screen is built from the intent the splash started, and running it is what
        // leaves the reminder alarm scheduled.
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        FreshApp.settle();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is picked by the target class of its saved intent because other alarms may be
        // scheduled too; get fails the test if none targets NotificationPublisher.
        PendingIntent reminder = shadowOf(alarms).getScheduledAlarms().stream().map(alarm -> alarm.operation)
                .filter(operation -> NotificationPublisher.class.getName().equals(shadowOf(operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().get();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        reminder.send();
        FreshApp.settle();
        assertEquals(context.getString(R.string.push_notification_free_trial_title),
                shadowOf(notifications).getNotification(111).extras.getString(Notification.EXTRA_TITLE));

        // Clearing first means the null check below can only pass if the second send posts
        // nothing.
        notifications.cancelAll();
        TestPurchases.record("com.fel.all.subscription.12month", "subs");
        // The refresh with the recorded purchase must settle before the reminder fires again, or
        // the publisher could still see no subscription.
        BillingManager.getInstance(context, 2).refresh();
        FreshApp.settle();
        reminder.send();
        FreshApp.settle();
        assertNull(shadowOf(notifications).getNotification(111));
    }
}
