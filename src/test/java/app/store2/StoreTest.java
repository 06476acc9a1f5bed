package app.store2;

import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPurchases;
import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.After;
import org.junit.Test;

import app.menu.MainScreenTestBase;
import app.menu2.StoreFragment;
import app.premium.PremiumAdPagerFragment;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoreTest extends MainScreenTestBase {

    @After
    public void nothingOwned() {
        TestPurchases.clear();
    }

    private boolean hasAccess() {
        return SubscriptionManager.getInstance(activity).canAccessCourse(21)
                || SubscriptionManager.getInstance(activity).isSubscribedTo(21);
    }

    private void openStore() throws InterruptedException {
        openMoreTab();
        tapText(R.string.more_menu_item_store);
    }

    /**
     * The store's plans come from the billing stand-in's products; buying goes to
     * it and stays unpaid, and even a purchase that the store app reports as made gives no access.
     */
    @Test
    public void buyingAPlanGrantsNoAccess() throws Exception {
        openStore();
        assertTrue(FreshApp.texts(current().getWindow().getDecorView()).contains("$29.99"));

        tap(R.id.purchase_btn);
        assertFalse(hasAccess());

        TestPurchases.record("com.fel.all.subscription.1month", BillingClient.SkuType.SUBS);
        tap(R.id.purchase_btn);
        assertFalse(hasAccess());
    }

    /** Hint packs are bought through the store app (unpaid); flowers for hints are refused by the server. */
    @Test
    public void hintsStayAsTheyWere() throws Exception {
        signUp("hints@mail.example");
        new BeeEarnings().addFlowers(activity, 5000);
        int[] hints = new HintsManager().loadHints(activity);
        openStore();
        ((ViewPager) current().findViewById(R.id.pager)).setCurrentItem(1);
        FreshApp.settle();

        FreshApp.tap(current(), "50 hints · $US0.99");
        FreshApp.tap(current(), "10 hints for 1000");
        tapDialog(R.id.right_btn);

        assertArrayEquals(hints, new HintsManager().loadHints(activity));
        assertEquals(5000, new BeeEarnings().getCurrentCourseEarnings(activity)[0]);
    }

    /** The premium pager of the More tab leads to the store. */
    @Test
    public void premiumPagerLeadsToTheStore() throws Exception {
        openMoreTab();
        FreshApp.tap(current(), "Get Premium");
        assertTrue(moreScreen() instanceof PremiumAdPagerFragment);
        tap(R.id.getPremiumBtn);
        assertTrue(moreScreen() instanceof StoreFragment);
    }

    /**
     * The main screen's subscription offer (remote variant "year_30off") compares the
     * store's regular and offer prices and, the offer being more than 10% cheaper, plays the offer dialog.
     */
    @Test
    public void subscriptionOfferDialogShows() throws Exception {
        AppPreferences.setRemoteConfigJson(activity, "offer_variant", "year_30off");
        current().showSubscriptionOffer();
        FreshApp.settle();
        boolean offer = false;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            offer |= d.isShowing() && d.findViewById(R.id.npsAnimation) != null;
        }
        assertTrue(offer);
    }

    /** A promo code goes to the server, which refuses it; the dialog shows the error. */
    @Test
    public void promoCodeShowsTheError() throws Exception {
        signUp("promo@mail.example");
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.more_menu_item_promo_code);
        ((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.editTextPromoCode)).setText("SPRING24");
        tapDialog(R.id.right_btn);
        assertEquals(activity.getString(R.string.dialog_promo_code_title), dialogTitle());
        assertTrue(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString()
                .contains(activity.getString(R.string.promo_code_result_unexpected_error_code)));
        assertFalse(hasAccess());
    }
}
