/*
 * Tests the app's Firebase messaging service by building it under Robolectric with a receive
 * intent, starting it once, and reading back the notification it posts. The setup step starts a
 * fresh app and keeps the notification manager. The deliver helper queries that manager for
 * notification id 0 and for the intent saved behind its tap. One test checks that a push carrying
 * a url extra opens that address in a view intent. It also checks that a push with an offer extra
 * opens the splash screen, which then holds the offer's product and shows the offer fragment. The
 * other test signs up a user, seeds a profile document, and checks that the messaging token lands
 * in that profile.
 */
package com.norvotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import app.onboarding.OfferFragment;

/** Firebase push messages, handed to the app's messaging service as the messaging stand-in delivers them. */
@RunWith(RobolectricTestRunner.class)
public class FireBaseMessageExtendTest {

    private Context context;
    private NotificationManager notifications;

    @Before
    public void freshInstall() throws Exception {
        // The fresh install has to be in place before the application and its system services are
        // read.
        FreshApp.start();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent deliver(Intent intent) {
        // startCommand hands the service its intent with start id 1, and the service's handling of
        // that receive intent posts the notification read on the next line.
        Robolectric.buildService(FireBaseMessageExtend.class, intent).create().startCommand(0, 1);
        // Both deliveries in the first test are read from id 0, so the second push must replace
        // the first for its title check to pass.
        return shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
    }

    private static Intent message(String title, String key, String value) {
        // The title and body go under the gcm.notification keys that FirebaseMessagingService
        // treats as the notification part, and the extra key and value travel as the message's
        // data.
        return new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", "Tap to see").putExtra(key, value);
    }

    @Test
    public void aPushIsPostedItsLinkOpensTheBrowserAndItsOfferTheOfferScreen() throws Exception {
        Intent tap = deliver(message("News", "url", "https://news.example/today"));
        assertEquals("News", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://news.example/today", tap.getDataString());

        tap = deliver(message("Half price today", "offer", "50"));
        assertEquals("Half price today", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // setup takes the splash through create, start and resume with the tap intent, and settle
        // lets its queued work finish before the pending product is read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        FreshApp.settle();
        assertEquals("com.fel.all.subscription.12month.50off", splash.pendingProductId);
        assertTrue(splash.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OfferFragment));
    }

    @Test
    public void aNewTokenIsAddedToTheSignedInUsersProfile() throws Exception {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("push@mail.example", "secret1").getResult().getUser().getUid();
        DocumentReference user = FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(uid);
        user.set(Collections.singletonMap("profile", Collections.emptyMap()));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The intent is the next unread service start Robolectric recorded for the application, so
        // this relies on the app having started the messaging service before this point.
        Robolectric.buildService(FireBaseMessageExtend.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        FreshApp.settle();
        Map<?, ?> profile = (Map<?, ?>) user.get().getResult().get("profile");
        // The token must be the list's only entry, so a duplicate write or a leftover value would
        // fail here.
        assertEquals(Collections.singletonList(token), profile.get("fcm"));
    }
}
