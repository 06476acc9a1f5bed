// Stand-in (not the real OneSignal SDK, which receives pushes from OneSignal's servers): it keeps the app id,
// the handlers and the tags that the app gives it; no push arrives from outside. A push that reaches the app
// goes through the handlers in the usual way (OSNotificationReceivedEvent, OSNotificationOpenedResult).
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {

    private static final String TAG = "OneSignal";
    private static Context appContext;
    private static String appId;
    private static OSNotificationOpenedHandler notificationOpenedHandler;
    private static final Map<String, String> TAGS = new HashMap<>();

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    public static OSNotificationOpenedHandler getNotificationOpenedHandler() {
        return notificationOpenedHandler;
    }

    public static synchronized void sendTag(String key, String value) {
        TAGS.put(key, value);
        Log.d(TAG, "tag " + key + "=" + value);
    }

    public static synchronized Map<String, String> getTags() {
        return new HashMap<>(TAGS);
    }

    /** Removes a shown notification from the notification shade. */
    public static void removeNotification(int androidNotificationId) {
        if (appContext != null) {
            android.app.NotificationManager manager =
                    (android.app.NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(androidNotificationId);
            }
        }
    }
}
