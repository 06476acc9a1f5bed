/*
 * Decides whether each incoming remote push notification is displayed, based on offer fields in
 * its additional data. The OneSignal SDK hands remoteNotificationReceived the event. The handler
 * reads the payload's offer, offer6month and offer_lifetime keys, picks one product id from them,
 * and uses the AppPreferences purchase check for that id as the show flag. A notification with no
 * data, or with none of those keys set, is shown. When the event carries a notification, it is
 * completed exactly once.
 */
package com.norvotix.utils.notifications;

import android.content.Context;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import app.util.AppPreferences;

public class OneSignalNotificationService implements OneSignal.OSRemoteNotificationReceivedHandler {
    public OneSignalNotificationService() {}

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notification) {
        OSNotification osNotification = notification.getNotification();
        // When getNotification returns null, complete is never called.
        if (osNotification != null) {

            JSONObject data = osNotification.getAdditionalData();
            // Defaults to true, so payloads without any recognised offer key pass straight
            // through.
            boolean showNotification = true;
            boolean isTrialOffer = false;
            boolean isWithOffer = false;
            boolean isOffer6Month = false;
            boolean isOfferLifeTime = false;

            if (data != null) {
                // Attaches the raw payload to crash reports as a custom key.
                FirebaseCrashlytics.getInstance().setCustomKey("vrevevrevre", "" + data.toString());
                // offer="trial" also makes isWithOffer true, because "trial" is not "offer", but
                // the trial branch below is checked first. offer="offer" sets neither flag.
                isTrialOffer = !data.optString("offer").isEmpty() ? data.optString("offer").equalsIgnoreCase("trial") : false;
                isWithOffer = !data.optString("offer").isEmpty() ? !data.optString("offer").equalsIgnoreCase("offer") : false;
                isOffer6Month = !data.optString("offer6month").isEmpty();
                isOfferLifeTime = !data.optString("offer_lifetime").isEmpty();
            }

            // Precedence is trial, then numeric offer, then 6-month, then lifetime, so only one
            // product id is ever checked.
            if (isTrialOffer || isWithOffer || isOffer6Month || isOfferLifeTime) {
                if (isTrialOffer) {
                    showNotification = AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.12month");
                } else if (isWithOffer) {
                    // optInt parses the string value, so offer="30" gives 30. A non-numeric value
                    // gives 0, which falls to the hidden case.
                    int offer = data.optInt("offer", 0);
                    if (offer == 30) {
                        showNotification = AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.12month.30off");
                    } else if (offer == 50) {
                        showNotification = AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.12month.50off");
                    } else {
                        // Any percentage other than 30 or 50 suppresses the notification.
                        showNotification = false;
                    }
                } else if (isOffer6Month) {
                    showNotification = AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.6month.50off");
                } else {
                    // Same parsing as above: offer_lifetime="50" selects the 50off id, while a
                    // non-numeric value yields 0 and hides the notification.
                    int offer = data.optInt("offer_lifetime", 0);
                    if (offer == 30) {
                        showNotification = AppPreferences.isPurchaseNotRecorded(context, "com.fel.premium.lifetime.30off");
                    } else if (offer == 50) {
                        showNotification = AppPreferences.isPurchaseNotRecorded(context, "com.fel.premium.lifetime.50off");
                    } else {
                        showNotification = false;
                    }
                }
            }


            // completing with null suppresses the notification
            if (showNotification)
                notification.complete(osNotification);
            else
                notification.complete(null);
        }
    }
}
