package com.norvotix.utils.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.notifications.NotificationScheduler;
import util.AppUtils;

/**
 * Shows a reminder that NotificationScheduler.scheduleAlarm set: extras "type", "course" and "id"
 * (the message of that type). The text is the message with that id in the downloaded notification
 * file (files/notifications/<language>: {"TYPE": [{"id", "title", "message"}, ...]}), else the
 * type's first; a tap opens the splash screen with the alarm's action. A daily reminder shows only
 * while the user has not opened the app since it was set (isDailyReminderAvailable).
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        int id = intent.getIntExtra("id", 0);
        if (type == null) return;
        NotificationScheduler scheduler = new NotificationScheduler();
        JSONObject message = findMessage(context, type, id);
        if (message == null) return;
        if (type.equals("DAILYREMINDER") && !scheduler.isDailyReminderAvailable(context)) return;
        scheduler.createNotificationChannels(context);

        int notificationId = scheduler.getNotificationId(type, id);
        Intent open = new Intent(context, SplashActivity.class);
        open.setAction(intent.getAction());
        open.putExtra("course", intent.getIntExtra("course", 0));
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, scheduler.getChannelId(type))
                .setAutoCancel(true)
                .setPriority(scheduler.getNotificationPriority(type))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("message"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.optString("message")))
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(notificationId, notification.build());
    }

    private static JSONObject findMessage(Context context, String type, int id) {
        File file = new File(context.getFilesDir(), "notifications/" + AppUtils.getCurrentIndex(context));
        try {
            JSONArray messages = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONArray(type);
            if (messages == null || messages.length() == 0) return null;
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).optInt("id") == id) return messages.getJSONObject(i);
            }
            return messages.getJSONObject(0);
        } catch (Exception e) {
            // no downloaded messages yet
            return null;
        }
    }
}
