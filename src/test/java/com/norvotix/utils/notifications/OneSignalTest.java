/*
 * Feeds hand-built OneSignal notifications to the app's two handlers. The push helper builds a
 * notification with a fixed title and body, one additionalData entry and an optional launch URL.
 * The shown helper reads the service extension class from the manifest metadata and runs it on a
 * received event. It returns what the extension chose to show, or null when the push was hidden.
 * One test checks that an offer push hides once its discounted product is bought, while a lifetime
 * offer still shows. The other opens pushes through the opened handler and checks the stored offer
 * values and the activity it starts.
 */
package com.norvotix.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.SplashActivity;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.notifications.OfferController;
import app.util.AppPreferences;

/** OneSignal pushes, built as OneSignal hands them to the app's handlers. */
@RunWith(RobolectricTestRunner.class)
public class OneSignalTest {

    private Context context;

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
        context = RuntimeEnvironment.getApplication();
    }

    private static OSNotification push(String key, String value, String launchUrl) throws Exception {
        // launchURL is put even when null, and JSONObject.put with a null value removes the key,
        // so an offer-only push carries no link at all.
        return new OSNotification(new JSONObject().put("title", "Sale").put("alert", "Premium for less")
                .put("launchURL", launchUrl).put("additionalData", new JSONObject().put(key, value)));
    }

    /** What OneSignal does with a push: the service extension named in the manifest decides whether it shows. */
    private OSNotification shown(OSNotification push) throws Exception {
        String extension = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.onesignal.NotificationServiceExtension");
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(push);
        ((OneSignal.OSRemoteNotificationReceivedHandler) Class.forName(extension).newInstance()).remoteNotificationReceived(context, event);
        // An extension that returns without completing the event fails here before its shown
        // result is read.
        assertTrue(event.isCompleted());
        return event.getShownNotification();
    }

    @Test
    public void anOfferPushIsHiddenOnceItsOfferIsBought() throws Exception {
        OSNotification offer = push("offer", "30", null);
        assertSame(offer, shown(offer));
        // Recording the 30off year product as bought is the only change before the same push comes
        // back null.
        AppPreferences.addAllUserPurchases(context, "com.fel.all.subscription.12month.30off");
        assertNull(shown(offer));
        OSNotification lifetime = push("offer_lifetime", "50", null);
        // A lifetime offer with another key still shows after the year purchase, so hiding depends
        // on which product the push refers to.
        assertSame(lifetime, shown(lifetime));
    }

    @Test
    public void openingAPushStartsItsOfferThenOpensTheSplashOrItsLink() throws Exception {
        // An offer push without a link stores its value, makes the offer controller report a valid
        // offer, and starts the splash.
        OneSignal.getNotificationOpenedHandler().notificationOpened(new OSNotificationOpenedResult(push("offer", "30", null)));
        assertEquals(30, AppPreferences.getOneSignalValue(context, "offer"));
        assertTrue(new OfferController(context).isOfferValid());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());

        // With a link present, the open starts a view intent for it instead of the splash.
        OneSignal.getNotificationOpenedHandler().notificationOpened(new OSNotificationOpenedResult(push("offer6month", "1", "https://news.example/sale")));
        // The stored 6-month value is 50 although the push carried 1, and opening it resets the
        // plain offer value to 0.
        assertEquals(50, AppPreferences.getOneSignalValue(context, "offer6month"));
        assertEquals(0, AppPreferences.getOneSignalValue(context, "offer"));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://news.example/sale", started.getDataString());
    }
}
