/*
 * Receives push messages and, when one carries a notification payload, posts a system notification
 * on the General channel whose tap opens either a link from the data payload or the splash screen.
 * An offer value in the data payload is saved to preferences as a side effect. New registration
 * tokens are stored in preferences and then handed on through AppUtils.updateFcmToken.
 */
package com.norvotix.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.Set;

import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Turns incoming push messages into a system notification and stores every token passed to onNewToken.
 */
public class FireBaseMessageExtend extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        // Nothing is shown when getNotification() returns null; showNotification reads getNotification() without its own
        // check.
        if (remoteMessage.getNotification() != null)
        {
            showNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        // The token is saved before updateFcmToken runs, and that call is given only this context.
        AppPreferences.setPushToken(this, token);
        AppUtils.updateFcmToken(this);
    }

    public final void showNotification(final RemoteMessage remoteMessage)
    {
        String link = null;
        if (remoteMessage.getData().size() > 0)
        {
            Map<String, String> data = remoteMessage.getData();
            Set<String> keys = data.keySet();

            // Only the keys url and offer are acted on and other keys are ignored; a url value
            // becomes the link to open, and an offer value is saved as a query parameter named
            // offer on a fixed address.
            for (String key : keys)
            {
                switch (key)
                {
                    case "url":
                        link = remoteMessage.getData().get(key);

                        break;
                    case "offer":
                        AppPreferences.setOfferLink(this, "https://www.lingua-app.example/?" + key + "=" + remoteMessage.getData().get(key));

                        break;
                }
            }
        }

        Intent mIntent;
        // With a link, a view intent for it is started in a new task; otherwise the splash
        // activity is opened with CLEAR_TOP.
        if (link != null)
            mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        else
        {
            mIntent = new Intent(this, SplashActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }


        // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_ONE_SHOT);

        // A missing title or body falls back to an empty string rather than null.
        String title = "";
        String body = "";
        if (remoteMessage.getNotification().getTitle() != null)
        {
            title = remoteMessage.getNotification().getTitle();
        }
        if (remoteMessage.getNotification().getBody() != null)
        {
            body = remoteMessage.getNotification().getBody();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "General")
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel must exist before posting; the id General matches the one given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("General", getString(R.string.notification_channel_general_description),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new push replace the previous notification.
        notificationManager.notify(0, builder.build());
    }
}
