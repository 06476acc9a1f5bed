// Stand-in (not the real Facebook SDK): the SDK settings that the app's copy of Facebook's error-report
// uploader reads. Automatic event logging follows the manifest's com.facebook.sdk.AutoLogAppEventsEnabled
// (default true), as in the real SDK.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static Context getApplicationContext() {
        return application();
    }

    public static boolean getAutoLogAppEventsEnabled() {
        Context context = application();
        if (context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null || info.metaData.getBoolean("com.facebook.sdk.AutoLogAppEventsEnabled", true);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
