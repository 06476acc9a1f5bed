// Stand-in (not the real Firebase Cloud Messaging, which needs a FirebaseApp initialized from a Firebase
// project and Google's push servers): a device token made and kept on this machine. With auto-init on, a
// new token is handed to the app's messaging service (the service of this package that answers
// com.google.firebase.MESSAGING_EVENT) through onNewToken, as the real library does. No push arrives from
// outside; a message can be handed to the service with an intent (see FirebaseMessagingService).
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    public static final String INSTANCE_ID_SCOPE = "FCM";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }

    private static SharedPreferences preferences() {
        return application().getSharedPreferences("stand-in-messaging", Context.MODE_PRIVATE);
    }

    public boolean isAutoInitEnabled() {
        return preferences().getBoolean("auto_init", true);
    }

    public void setAutoInitEnabled(boolean enable) {
        preferences().edit().putBoolean("auto_init", enable).apply();
        if (enable && preferences().getString("token", null) == null) {
            getToken();
        }
    }

    public Task<String> getToken() {
        String token = preferences().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences().edit().putString("token", token).apply();
            deliverNewToken(token);
        }
        return Tasks.forResult(token);
    }

    public Task<Void> deleteToken() {
        preferences().edit().remove("token").apply();
        return Tasks.forResult(null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(preferences().getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        preferences().edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = new HashSet<>(preferences().getStringSet("topics", new HashSet<String>()));
        topics.remove(topic);
        preferences().edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }

    private static void deliverNewToken(String token) {
        Context context = application();
        Intent query = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services != null && !services.isEmpty()) {
            Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name))
                    .putExtra("token", token);
            context.startService(intent);
        }
    }
}
