/*
 * Posts a notification that arrives ready-built in the broadcast's extras, under the id it
 * carries, which defaults to 0. One id is held back unless the user has no subscription for the
 * current language and the preference check for a fixed product id returns true.
 */
package com.norvotix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.progress.SubscriptionManager;

import app.util.AppPreferences;
import app.util.AppUtils;

public class NotificationPublisher extends BroadcastReceiver
{
    public static String NOTIFICATION_KEY = "notification";
    public static String ID_KEY = "notification-id";

    public void onReceive(Context context, Intent intent)
    {
        boolean show = true;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION_KEY);
        int id = intent.getIntExtra(ID_KEY, 0);

        if (id == 111)
        {
            // purchase reminder: show only while the user has no subscription
            try
            {
                // If either check throws, show keeps its initial true, so the notification is
                // still posted.
                if (!SubscriptionManager.getInstance(context).isSubscribedTo(AppUtils.getLanguageId2(context)) && AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.12month"))
                    show = true;
                else
                    show = false;
            } catch (Exception ignored)
            {
            }
        }

        // Without a notification manager nothing is posted.
        if (show && notificationManager != null)
            notificationManager.notify(id, notification);
    }
}
