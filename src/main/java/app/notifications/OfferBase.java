/*
 * Shared bookkeeping for time-limited discount offers kept in AppPreferences. Deep-link offers are
 * stored as a SKU plus a creation time. OneSignal offers use value slots ("offer", "trial",
 * "offer_lifetime", "offer6month") with timestamps, and there is a separate hot-offer timestamp.
 * Each validity check allows one AlarmManager.INTERVAL_DAY (86,400,000 ms) from the stored time,
 * measured with AppUtils.getNetworkTime(); it clears its own slot once expired and also requires
 * isOfferEligible(). applyOffer fetches billing products through SubscriptionManager and stores
 * the discount percent through saveOfferPrices or saveOfferPrice. Subclasses must set the context
 * field before these methods run.
 */
package app.notifications;

import android.app.AlarmManager;
import android.content.Context;

import com.android.billingclient.api.SkuDetails;

import app.progress.SubscriptionManager;

import java.util.ArrayList;

import app.model.BillingProduct;
import app.model3.TransferTask;
import app.model4.CatalogNode;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class OfferBase {
    public Context context;

    /**
     * Routes "offer_lifetime" to the lifetime product. Every other key gets the base 6-month and
     * 12-month no-trial SKUs, plus discounted SKUs: "offer6month" adds the 6-month 50off SKU, and
     * "offer" adds both 12-month 30off and 50off, with saveOfferPrices choosing between them by
     * preciseDiscount. Any other key adds no discounted SKU, so nothing is stored.
     */
    public void applyOffer(Context context, String key, int preciseDiscount) {
        new StringBuilder().append("ofter").append(AppPreferences.getOneSignalDiscount(context));

        FirebaseCrashlytics.getInstance().setCustomKey("djnnerueikv", "ofter" + AppPreferences.getOneSignalDiscount(context));

        if (key.equalsIgnoreCase("offer_lifetime")) {
            saveOfferPrice(context, SubscriptionManager.getInstance(context).getLifetimeProduct(), preciseDiscount);
        } else {
            ArrayList<String> skuIds = new ArrayList<>();
            skuIds.add("com.fel.all.subscription.6month");
            skuIds.add("com.fel.all.subscription.12month.notrial");

            if (key.equals("offer6month")) {
                skuIds.add("com.fel.all.subscription.6month.50off");
            } else if (key.equals("offer")) {
                skuIds.add("com.fel.all.subscription.12month.30off");
                skuIds.add("com.fel.all.subscription.12month.50off");
            }

            ArrayList<BillingProduct> nodes = SubscriptionManager.getInstance(context).getProducts(skuIds);
            saveOfferPrices(context, nodes, preciseDiscount);
        }

        new StringBuilder().append("before").append(AppPreferences.getOneSignalDiscount(context));

        FirebaseCrashlytics.getInstance().setCustomKey("djnnerueikv", "before" + AppPreferences.getOneSignalDiscount(context));
    }

    /**
     * Resets every offer slot, the deep-link offer, both timestamps, the hot offer and the stored
     * discount. The "opened" flags are not reset here; the start methods reset them.
     */
    public void clearOffers() {
        AppPreferences.setOneSignalValue(context, "offer", 0);
        AppPreferences.setOneSignalValue(context, "trial", 0);
        AppPreferences.setOneSignalValue(context, "offer_lifetime", 0);
        AppPreferences.setDeepLinkOffer(context, 0, null, 0);
        AppPreferences.setLifetimeOffer(context, 0);
        AppPreferences.setOneSignalTimestamp(context, 0);
        AppPreferences.setHotOffer(context,0);
        AppPreferences.setOneSignalValue(context, "offer6month", 0);
        AppPreferences.setOneSignalDiscount(context, 0);
    }

    /**
     * True only for a deep-link SKU that is one of the two discounted lifetime SKUs and was
     * created within a day. On expiry it clears the deep link only if the SKU is one of those, so
     * other deep-link kinds survive. Example: created 25 hours ago gives 90,000,000 ms, which
     * exceeds 86,400,000, so the link is cleared and false is returned.
     */
    public boolean hasLifetimeOffer() {
        String storedSku = AppPreferences.getDeepLinkOfferSku(context);
        long createdTime = AppPreferences.getDeepLinkOfferTime(context);

        if (storedSku != null && createdTime > 0) {
            boolean isValid = (AppUtils.getNetworkTime() - createdTime <= AlarmManager.INTERVAL_DAY);

            if (isValid) {
                return isOfferEligible() &&
                        (storedSku.equalsIgnoreCase("com.fel.premium.lifetime.30off") ||
                                storedSku.equalsIgnoreCase("com.fel.premium.lifetime.50off"));
            } else {
                if (storedSku.equalsIgnoreCase("com.fel.premium.lifetime.30off") ||
                        storedSku.equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                    AppPreferences.setDeepLinkOffer(context, 0, null, 0);
                }
            }
        }
        return false;
    }

    /**
     * Complement of hasLifetimeOffer: any other stored SKU, including the 12-month one that
     * has12MonthOffer tests. On expiry it likewise clears only SKUs of its own kind.
     */
    public boolean hasOtherLifetimeOffer() {
        String storedSku = AppPreferences.getDeepLinkOfferSku(context);
        long createdTime = AppPreferences.getDeepLinkOfferTime(context);

        if (storedSku != null && createdTime > 0) {
            boolean isValid = (AppUtils.getNetworkTime() - createdTime <= AlarmManager.INTERVAL_DAY);

            if (isValid) {
                return isOfferEligible() &&
                        !(storedSku.equalsIgnoreCase("com.fel.premium.lifetime.30off") ||
                                storedSku.equalsIgnoreCase("com.fel.premium.lifetime.50off"));
            } else {
                if (!storedSku.equalsIgnoreCase("com.fel.premium.lifetime.30off") &&
                        !storedSku.equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                    AppPreferences.setDeepLinkOffer(context, 0, null, 0);
                }
            }
        }
        return false;
    }

    /**
     * Same day-window pattern, matching only the plain 12-month subscription SKU.
     */
    public boolean has12MonthOffer() {
        String storedSku = AppPreferences.getDeepLinkOfferSku(context);
        long createdTime = AppPreferences.getDeepLinkOfferTime(context);

        if (storedSku != null && createdTime > 0) {
            boolean isValid = (AppUtils.getNetworkTime() - createdTime <= AlarmManager.INTERVAL_DAY);

            if (isValid) {
                return isOfferEligible() &&
                        storedSku.equalsIgnoreCase("com.fel.all.subscription.12month");
            } else {
                if (storedSku.equalsIgnoreCase("com.fel.all.subscription.12month")) {
                    AppPreferences.setDeepLinkOffer(context, 0, null, 0);
                }
            }

        }
        return false;
    }

    /**
     * Uses the shared OneSignal timestamp that startOffer and startTrial also write. A stored
     * value of 0 means no offer.
     */
    public boolean isOffer6MonthValid() {
        int discount = AppPreferences.getOneSignalValue(context, "offer6month");

        if (discount != 0) {
            long timestamp = AppPreferences.getOneSignalTimestamp(context);
            boolean valid = (AppUtils.getNetworkTime() - timestamp <= AlarmManager.INTERVAL_DAY);

            if (!valid) {
                AppPreferences.setOneSignalValue(context, "offer6month", 0);
            }

            return valid && isOfferEligible();
        }
        return false;
    }

    public boolean isOfferValid() {
        int discount = AppPreferences.getOneSignalValue(context, "offer");

        if (discount != 0) {
            long timestamp = AppPreferences.getOneSignalTimestamp(context);
            boolean valid = (AppUtils.getNetworkTime() - timestamp <= AlarmManager.INTERVAL_DAY);

            if (!valid) {
                AppPreferences.setOneSignalValue(context, "offer", 0);
            }

            return valid && isOfferEligible();
        }
        return false;
    }

    /**
     * Unlike the other OneSignal slots, the lifetime offer is timed from its own timestamp
     * (getLifetimeOffer), set in startLifetimeOffer.
     */
    public boolean isLifetimeOfferValid() {
        int type = AppPreferences.getOneSignalValue(context, "offer_lifetime");

        if (type != 0) {
            long timestamp = AppPreferences.getLifetimeOffer(context);
            boolean valid = (AppUtils.getNetworkTime() - timestamp <= AlarmManager.INTERVAL_DAY);
            if (!valid) {
                AppPreferences.setOneSignalValue(context, "offer_lifetime", 0);
            }
            return valid && isOfferEligible();
        }

        return false;
    }

    /**
     * A stored hot-offer timestamp of 0 means none; an expired one is reset to 0.
     */
    public boolean isPurchaseRecent() {
        long timestamp = AppPreferences.getHotOffer(context);

        if (timestamp != 0) {
            boolean valid = (AppUtils.getNetworkTime() - timestamp <= AlarmManager.INTERVAL_DAY);

            if (!valid) {
                AppPreferences.setHotOffer(context,0);
            }

            return valid && isOfferEligible();
        }
        return false;
    }

    public boolean isTrialValid() {
        int discount = AppPreferences.getOneSignalValue(context, "trial");

        if (discount != 0) {
            long timestamp = AppPreferences.getOneSignalTimestamp(context);
            boolean valid = (AppUtils.getNetworkTime() - timestamp <= AlarmManager.INTERVAL_DAY);

            if (!valid) {
                AppPreferences.setOneSignalValue(context, "trial", 0);
            }

            return valid && isOfferEligible();
        }
        return false;
    }

    /**
     * Every validity check ends here, so each check refreshes subscription status for the current
     * language id. An offer is eligible only when the status kind is not 5 and the state is below
     * 12.
     */
    public final boolean isOfferEligible() {
        TransferTask task = SubscriptionManager.getInstance(context).refreshStatus(AppUtils.getLanguageId2(context));

        new StringBuilder().append(task.getKind()).append(" ").append(task.getState());

        return task.getKind() != 5 && task.getState() < 12;
    }

    /**
     * Picks the target discounted product: 12-month 30off when preciseDiscount is 30, 50off when
     * it is 50, and the 6-month 50off SKU whatever the discount. The 6-month target is priced
     * against the 6-month base, and the others against the 12-month no-trial base. The no-trial
     * product must be present in every case; if it or the target is missing, nothing is stored.
     */
    public final void saveOfferPrices(Context context, ArrayList<BillingProduct> nodes, int preciseDiscount) {
        SkuDetails details12Month = null, details6Month = null, oldDetails = null;


        for (BillingProduct node : nodes) {

            if (node.getSku().equalsIgnoreCase("com.fel.all.subscription.6month"))
                details6Month = node.getDetails();
            if (node.getSku().equalsIgnoreCase("com.fel.all.subscription.12month.notrial")) {
                oldDetails = node.getDetails();
            }

            if (preciseDiscount == 30 && node.getSku().equalsIgnoreCase("com.fel.all.subscription.12month.30off")) {
                details12Month = node.getDetails();
            }
            if (preciseDiscount == 50 && node.getSku().equalsIgnoreCase("com.fel.all.subscription.12month.50off")) {
                details12Month = node.getDetails();
            }
            if (node.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off")) {
                details12Month = node.getDetails();
            }
        }

        if (oldDetails != null && details12Month != null) {
            int discountPercent = AppUtils.getDiscountFromPrices(context, details12Month.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off") ? details6Month : oldDetails, details12Month);
            AppPreferences.setOneSignalDiscount(context, discountPercent);
        }
    }

    /**
     * For a lifetime CatalogNode, the discount is computed between the node's own details and a
     * related product: getLifetimeOffer() for 30 or getParent() for 50. Discounts of 0 or less
     * store nothing. Any other positive value leaves the target null and still stores the computed
     * percent.
     */
    public final void saveOfferPrice(Context context, CatalogNode details, int preciseDiscount) {
        if (preciseDiscount > 0) {
            SkuDetails skuDetails12Month = null, oldDetails = null;
            if (details != null)
                oldDetails = details.getDetails();

            if (preciseDiscount == 30 && details != null && details.getTitle() != null) {
                skuDetails12Month = details.getLifetimeOffer().getDetails();
            }

            if (preciseDiscount == 50 && details != null && details.getTitle() != null) {
                skuDetails12Month = details.getParent().getDetails();
            }

            int discountPercent = AppUtils.getDiscountPercent(oldDetails, skuDetails12Month);
            AppPreferences.setOneSignalDiscount(context, discountPercent);
        }
    }
}
