/*
 * Wires OneSignal push notifications so that opening one can start a discount offer and then open
 * either the notification's URL or the splash screen. initOneSignal initializes the SDK, registers
 * a NotificationHandler that holds the context weakly, and sets the app id from resources. When a
 * notification is opened, the handler dismisses it and passes the "offer", "offer_lifetime" and
 * "offer6month" keys of its additional data to an OfferController, which records the offer in
 * preferences. It then starts an activity in a new task.
 */
package app.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.onesignal.OSNotificationOpenedResult;

import java.lang.ref.WeakReference;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class NotificationSetup {

    /**
     * Inner, non-static class, so each handler belongs to the NotificationSetup instance that
     * creates it in initOneSignal.
     */
    public class NotificationHandler implements OneSignal.OSNotificationOpenedHandler {

        /**
         * Weak reference, so the SDK's registered handler does not keep the context alive; once it
         * is cleared, notificationOpened returns without acting.
         */
        public final WeakReference<Context> contextRef;

        public NotificationHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            // Any exception is recorded and ends handling, so a malformed payload opens nothing.
            try {

                Context context = contextRef.get();
                if (context == null || result == null) {
                    return;
                }

                OSNotification notification = result.getNotification();
                if (notification == null) {
                    return;
                }

                // Removes the tapped notification from the tray by its Android notification id.
                OneSignal.removeNotification(result.getNotification().getAndroidNotificationId());

                String launchURL = result.getNotification().getLaunchURL();

                new StringBuilder().append("notificationURL: ").append(launchURL);

                JSONObject data = notification.getAdditionalData();

                OfferController controller = new OfferController(context);

                if (data != null) {
                    // optString returns "" for a missing key, so absent keys are skipped. Only
                    // "trial", "30" or "50" (any case) start anything; for example "30" leads to
                    // startOffer(30). Any other value is recorded but ignored.
                    if (!data.optString("offer").isEmpty()) {
                        String discount = data.optString("offer", null);

                        FirebaseCrashlytics.getInstance().setCustomKey("eroihv8euiorv", discount);

                        if (discount.equalsIgnoreCase("trial")) {
                            controller.startTrial();
                        } else if (discount.equalsIgnoreCase("30") || discount.equalsIgnoreCase("50")) {
                            controller.startOffer(Integer.parseInt(discount));
                        }
                    }

                    // Presence is tested as a string and the value is read with optInt. A
                    // non-numeric value gives 0 and is ignored; "50" leads to
                    // startLifetimeOffer(50).
                    if (!data.optString("offer_lifetime").isEmpty()) {
                        int type = data.optInt("offer_lifetime", 0);
                        if(type!=0) {
                            controller.startLifetimeOffer(type);
                        }
                    }
                    // Any non-empty value starts the 6-month offer; the value itself is unused.
                    // Each start method clears all offers first, so when several keys are present
                    // the last one handled here wins.
                    if (!data.optString("offer6month").isEmpty()) {
                        controller.startOffer6Month();
                    }
                }


                // NEW_TASK is set on both intents so they can start from a context that is not an
                // activity. The splash intent also sets CLEAR_TASK, which replaces the app's
                // existing task.
                if (launchURL != null && !launchURL.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchURL)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                } else {
                    Intent splashIntent = new Intent(context, SplashActivity.class);
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(splashIntent);
                }


            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }


    /**
     * The SDK is initialized with the context before the open handler and the app id are set.
     */
    public void initOneSignal(Context context) {
        OneSignal.initWithContext(context);
        OneSignal.setNotificationOpenedHandler(new NotificationHandler(context));
        OneSignal.setAppId(context.getResources().getString(R.string.onesignal_app_id));
    }
}
