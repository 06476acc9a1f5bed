/*
 * Checks which offer SplashActivity shows for an offer link carried inside another URL's link
 * parameter, and for intents that carry only the action open_deep_link or open_deep_discount. It
 * also checks the product the offer sells, the prices it shows, and what closing it does. Every
 * test starts through SplashActivityTest.start, or builds the activity itself when it must control
 * the lifecycle.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.time.Duration;

import app.onboarding.DiscountOfferFragment;
import app.onboarding.OfferFragment;

/** Offers that SplashActivity opens from a link or from a reminder's action. */
@RunWith(RobolectricTestRunner.class)
public class OfferLinkTest {

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
    }

    @Test
    public void aLifetimeOfferLinkOpensTheLifetimeDiscount() throws Exception {
        // The offer URL is URL-encoded into the outer URL's link parameter; offer_lifetime=50 has
        // to select the lifetime product at 50% off.
        String link = "https://www.vocabapp.example/?offer_lifetime=50";
        SplashActivity splash = SplashActivityTest.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://links.example/?link=" + URLEncoder.encode(link, "UTF-8"))));
        // pendingProductId is the store product the shown offer will sell.
        assertEquals("com.fel.premium.lifetime.50off", splash.pendingProductId);
        assertTrue(splash.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DiscountOfferFragment));
    }

    @Test
    public void theDiscountReminderOpensTheHolidayOffer() throws Exception {
        SplashActivity splash = SplashActivityTest.start(new Intent("open_deep_discount"));
        assertEquals("com.fel.all.subscription.12month.50off", splash.pendingProductId);
        assertTrue(splash.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OfferFragment));
    }

    /** The link's 30% offer: its yearly price a month, instead of the full yearly plan's a month. */
    @Test
    public void theLinksOfferComparesWithTheFullYearlyPlan() throws Exception {
        SplashActivity splash = SplashActivityTest.start(new Intent("open_deep_link"));
        OfferFragment offer = (OfferFragment) splash.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OfferFragment).findFirst().get();
        // The expected figure comes from the app's own formatter, applied to the primary product's
        // price in micros over 12 months, so the check follows the app's rounding and currency
        // format.
        String yearly = app.util.AppUtils.formatDuration(splash, "USD", offer.primaryProduct.getDetails().getPriceAmountMicros(), 12);
        String prices = ((android.widget.TextView) splash.findViewById(com.norvotix.french6000.R.id.one_time_offer_price_at_bottom)).getText().toString();
        // The whole price line is the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(prices, prices.contains(" instead of " + yearly + ","));
        assertEquals("-30%", ((android.widget.TextView) splash.findViewById(com.norvotix.french6000.R.id.percentOffTxt)).getText().toString());
    }

    /** A later start's offer, closed, opens the main screen once (its fallback is not run again by the store's reload). */
    @Test
    public void closingALaterStartsOfferOpensTheMainScreenOnce() throws Exception {
        // Completing a later start first makes the splash that follows a later start as well.
        MainScreen.secondStart();
        SplashActivity splash = SplashActivityTest.start(new Intent("open_deep_link"));
        // tap also settles, so a store reload set off by the close has finished before the started
        // intents are counted.
        FreshApp.tap(splash, com.norvotix.french6000.R.id.closeBtn);
        int opened = 0;
        // Drains every started intent and counts those that carry the open_deep_link action;
        // exactly one must be found.
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) opened += "open_deep_link".equals(next.getAction()) ? 1 : 0;
        assertEquals(1, opened);
    }

    /** The lifetime offer closed, and the app sent to the background within the second the closing takes: the offer goes away, the app does not crash. */
    @Test
    public void closingTheLifetimeOfferJustBeforeLeavingTheApp() throws Exception {
        String link = "https://www.vocabapp.example/?offer_lifetime=50";
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://links.example/?link=" + URLEncoder.encode(link, "UTF-8")))).setup();
        FreshApp.settle();
        SplashActivity splash = controller.get();
        // A plain click with no settle, so the close is still pending when the lifecycle moves on.
        splash.findViewById(com.norvotix.french6000.R.id.closeBtn).performClick();
        // After saveInstanceState a fragment transaction committed with commit() throws, so this
        // order checks that the pending close copes with a saved state.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Two seconds on the looper clock cover the second the close takes, so its delayed work
        // runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(splash.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DiscountOfferFragment));
    }
}
