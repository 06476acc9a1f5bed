/*
 * Decides which offer, if any, is current and drives how it is shown. getCurrentOfferType ranks
 * the OfferBase checks into a numeric type, and getOfferValue, getStoredSku, isCurrentOfferActive
 * and isOfferActiveForUser all derive from it. The start methods, called from notification
 * handling, clear all offers, record a new one with a timestamp and a zero "opened" flag, then
 * compute its discount. checkAndPromptOffer later uses those flags to prompt once.
 * loadAndShowProducts queries billing for the products an offer needs and adds the matching offer
 * fragment to an activity, running the registered callback when loading fails.
 */
package app.notifications;

import android.app.AlarmManager;
import android.content.Context;

import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.SkuDetails;

import app.progress.SubscriptionManager;
import app.dashboard3.BaseSignInActivity;
import app.onboarding.DeepLinkOfferFragment;
import app.onboarding.DiscountOfferFragment;
import app.onboarding.OfferFragment;

import java.util.ArrayList;
import java.util.List;

import app.model.BillingProduct;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;

public class OfferController extends OfferBase {
    public interface OfferCallback {
        void run();
    }

    /**
     * Mutable holder read by the billing listeners when they fire, so a callback set after
     * loadAndShowProducts is still used.
     */
    public static class CallbackHolder {
        public OfferCallback callback;
    }

    public CallbackHolder callbackHolder;

    public OfferController(Context context) {
        this.context = context;
    }

    public void setCallback(OfferCallback callback) {
        getCallbackHolder().callback = callback;
    }

    /**
     * Order sets priority: deep-link offers come before OneSignal ones. The 12-month deep-link SKU
     * also passes hasOtherLifetimeOffer, so it returns 2 before 3 is reached. Each check may clear
     * its expired slot as a side effect.
     */
    public int getCurrentOfferType() {
        // 1 : Deep Link Lifetime
        // 2 : Deep Link
        // 3 : Deep Link 12 Month
        // 4 : Notification
        // 5 : OneSignal Lifetime
        // 6 : OneSignal Trial
        // 7 : Hot Offer
        // 0 : None

        if (hasLifetimeOffer())
            return 1;
        else if (hasOtherLifetimeOffer())
            return 2;
        else if (has12MonthOffer())
            return 3;
        else if (isLifetimeOfferValid())
            return 5;
        else if (isTrialValid())
            return 6;
        else if (isOfferValid() || isOffer6MonthValid())
            return 4;
        else if (isPurchaseRecent())
            return 7;
        else
            return 0;
    }

    /**
     * Recomputes the type and then re-runs the matching check, so only deep-link lifetime (1) and
     * OneSignal lifetime (5) offers can count.
     */
    public boolean isCurrentOfferActive() {
        int currentType = getCurrentOfferType();

        if (currentType == 1)
            return hasLifetimeOffer();
        else if (currentType == 5)
            return isLifetimeOfferValid();
        else
            return false;
    }

    /**
     * Discounted lifetime SKUs use an in-app query for the base lifetime product and the
     * discounted one. The fragment is built only when exactly two details arrive, taking index 0
     * as the original and index 1 as the discount. Otherwise the callback runs if the activity is
     * still alive.
     */
    public void loadAndShowProducts(BaseSignInActivity activity, final int containerRes, final String sku) {
        BillingManager billingManager = BillingManager.getInstance(activity);
        List<String> ids = new ArrayList<>();

        if (sku.equalsIgnoreCase("com.fel.premium.lifetime.30off") || sku.equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
            ids.add("com.fel.premium.lifetime");
            ids.add(sku);
            billingManager.queryInAppProducts(ids);
            billingManager.setSkuListener(new BillingManager.SkuListener() {
                @Override
                public void onSkuDetails(List<SkuDetails> prices) {
                    if (prices != null && prices.size() == 2) {
                        if (!activity.isFinishing()) {
                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            DiscountOfferFragment df = new DiscountOfferFragment();
                            df.setOriginalSku(prices.get(0));
                            df.setDiscountSku(prices.get(1));
                            // commitAllowingStateLoss lets the fragment be added even after the
                            // activity has saved its state.
                            transaction.add(containerRes, df).commitAllowingStateLoss();
                        }
                    } else {
                        if (!activity.isFinishing() && callbackHolder != null && callbackHolder.callback != null) {
                            callbackHolder.callback.run();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.run();
                    }
                }
            });
        } else {
            // Subscription SKUs install the listener and then query. The plain 12-month SKU
            // expects exactly one product, and the discounted SKUs expect two (base, then
            // discounted). A SKU matching no case installs the listener but sends no query.
            billingManager.setAvailableListener(new BillingManager.AvailableListener() {
                @Override
                public void onItemsLoaded(ArrayList<BillingProduct> prices) {
                    switch (sku) {
                        case "com.fel.all.subscription.12month":
                            if (prices != null && prices.size() == 1) {
                                if (!activity.isFinishing()) {
                                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                    DeepLinkOfferFragment df = new DeepLinkOfferFragment();
                                    df.setOffer(prices.get(0));
                                    transaction.add(containerRes, df).commitAllowingStateLoss();
                                }
                            } else {
                                if (!activity.isFinishing() && callbackHolder != null && callbackHolder.callback != null) {
                                    callbackHolder.callback.run();
                                }
                            }
                            break;
                        case "com.fel.all.subscription.12month.30off":
                        case "com.fel.all.subscription.12month.50off":
                        case "com.fel.all.subscription.6month.50off":
                            if (prices != null && prices.size() == 2) {
                                if (!activity.isFinishing()) {
                                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                    OfferFragment df = new OfferFragment();
                                    df.setPrimaryProduct(prices.get(0));
                                    df.setSelectedProduct(prices.get(1));
                                    transaction.add(containerRes, df).commitAllowingStateLoss();
                                }
                            } else {
                                if (!activity.isFinishing() && callbackHolder != null && callbackHolder.callback != null) {
                                    callbackHolder.callback.run();
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onError(String error) {
                    if (callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.run();
                    }
                }
            });

            switch (sku) {
                case "com.fel.all.subscription.12month":
                    ids.add("com.fel.all.subscription.12month");
                    billingManager.querySubscriptions(ids);
                    break;
                case "com.fel.all.subscription.12month.30off":
                case "com.fel.all.subscription.12month.50off":
                    ids.add("com.fel.all.subscription.12month.notrial");
                    ids.add(sku);
                    billingManager.querySubscriptions(ids);
                    break;
                case "com.fel.all.subscription.6month.50off":
                    ids.add("com.fel.all.subscription.6month");
                    ids.add("com.fel.all.subscription.6month.50off");
                    billingManager.querySubscriptions(ids);
                    break;
            }
        }
    }

    // ==========================================================
    // START OFFERS
    // ==========================================================

    public void startOffer6Month() {
        // Clearing first means only one OneSignal offer is live at a time. The zero "opened" flag
        // lets checkAndPromptOffer prompt for it once.
        clearOffers();
        AppPreferences.setOneSignalValue(context, "offer6month", 50);
        AppPreferences.setOneSignalTimestamp(context, AppUtils.getNetworkTime());
        AppPreferences.setOneSignalValue(context, "offer6month_opened", 0);
        applyOffer(context, "offer6month", 50);
    }

    /**
     * The discount (for example 30 or 50) is stored as the lifetime slot value; getStoredSku maps
     * it back to a SKU.
     */
    public void startLifetimeOffer(int discount) {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "offer_lifetime", discount);
        AppPreferences.setLifetimeOffer(context, AppUtils.getNetworkTime());
        AppPreferences.setOneSignalValue(context, "life_time_opened", 0);
        applyOffer(context, "offer_lifetime", discount);
    }

    public void startOffer(int discount) {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "offer", discount);
        AppPreferences.setOneSignalTimestamp(context, AppUtils.getNetworkTime());
        AppPreferences.setOneSignalValue(context, "opened", 0);
        applyOffer(context, "offer", discount);
    }

    /**
     * Unlike the other start methods, no applyOffer call is made. The stored 30 is what
     * getOfferValue returns for type 6.
     */
    public void startTrial() {
        clearOffers();
        AppPreferences.setOneSignalValue(context, "trial", 30);
        AppPreferences.setOneSignalTimestamp(context, AppUtils.getNetworkTime());
        AppPreferences.setOneSignalValue(context, "trial_opened", 0);
    }

    /**
     * First recomputes the discount for the first non-zero slot, checked in order offer,
     * offer_lifetime, offer6month. It then derives the hot-offer discount from the given list's
     * 12-month no-trial and 30off products. A computed 0 is stored as 70, and nothing is stored if
     * either product is missing.
     */
    public void savePrices(ArrayList<BillingProduct> prices) {
        int discount = AppPreferences.getOneSignalValue(context, "offer");
        if (discount != 0) {
            applyOffer(context, "offer", discount);
        } else {
            discount = AppPreferences.getOneSignalValue(context, "offer_lifetime");
            if (discount != 0) {
                applyOffer(context, "offer_lifetime", discount);
            } else {
                discount = AppPreferences.getOneSignalValue(context, "offer6month");
                if (discount != 0) {
                    applyOffer(context, "offer6month", discount);
                }
            }
        }

        SkuDetails details12Month = null, detailsOld = null;

        for (BillingProduct product : prices) {
            if (product.getSku().equalsIgnoreCase("com.fel.all.subscription.12month.notrial"))
                detailsOld = product.getDetails();
            if (product.getSku().equalsIgnoreCase("com.fel.all.subscription.12month.30off"))
                details12Month = product.getDetails();
        }

        if (detailsOld != null && details12Month != null) {
            int discountPercent = AppUtils.getDiscountFromPrices(context, detailsOld, details12Month);
            AppPreferences.setHotOfferDiscount(context, discountPercent == 0 ? 70 : discountPercent);
        }
    }

    /**
     * Returns true while any slot is set, one of the two timestamps is under a day old, and at
     * least one "opened" flag is still 0. It then sets all four flags to 1, so the next call
     * returns false. When both timestamps are a day or more old, everything is cleared. A zero
     * timestamp counts as very old. Example: an offer started two hours ago with flags 0 gives
     * true, then false on the next call.
     */
    public boolean checkAndPromptOffer() {
        long timestamp = AppUtils.getNetworkTime();
        long timestampOffer = AppPreferences.getOneSignalTimestamp(context);
        int discount = AppPreferences.getOneSignalValue(context, "offer");
        int discount6Month = AppPreferences.getOneSignalValue(context, "offer6month");
        int trialDiscount = AppPreferences.getOneSignalValue(context, "trial");
        int lifetimeDiscount = AppPreferences.getOneSignalValue(context, "offer_lifetime");
        long timestampTariff = AppPreferences.getLifetimeOffer(context);

        if ((timestampOffer != 0 || timestampTariff != 0) &&
                (discount > 0 || discount6Month > 0 || trialDiscount > 0 || lifetimeDiscount > 0)) {
            if (timestamp - timestampOffer >= AlarmManager.INTERVAL_DAY && timestamp - timestampTariff >= AlarmManager.INTERVAL_DAY) {
                clearOffers();
            } else {
                int opened = AppPreferences.getOneSignalValue(context, "opened");
                int opened6Month = AppPreferences.getOneSignalValue(context, "offer6month_opened");
                int trialOpened = AppPreferences.getOneSignalValue(context, "trial_opened");
                int lifetimeOpened = AppPreferences.getOneSignalValue(context, "life_time_opened");

                if (opened != 0 && trialOpened != 0 && lifetimeOpened != 0 && opened6Month != 0) {
                    return false;
                }

                if (opened == 0) {
                    AppPreferences.setOneSignalValue(context, "opened", 1);
                }

                if (opened6Month == 0) {
                    AppPreferences.setOneSignalValue(context, "offer6month_opened", 1);
                }

                if (trialOpened == 0) {
                    AppPreferences.setOneSignalValue(context, "trial_opened", 1);
                }

                if (lifetimeOpened == 0) {
                    AppPreferences.setOneSignalValue(context, "life_time_opened", 1);
                }

                // Campaign name priority is offer, offer6month, trial, then offer_lifetime.
                if (context instanceof BaseSignInActivity) {
                    ((BaseSignInActivity) context).logCampaign(discount > 0 ? "offer" : discount6Month > 0 ? "offer6month" : (trialDiscount > 0 ? "trial" : "offer_lifetime"));
                }

                return true;
            }
        }
        return false;
    }

    // ==========================================================
    // USER STATUS CHECKS
    // ==========================================================

    public boolean isOfferActiveForUser() {
        // Status kinds 1, 3, 4 and 5 clear all offers and force type 0. Of the remaining types,
        // only 0 and 3 (the 12-month deep link) are reported as inactive.
        int currentTypeStarter = getCurrentOfferType();
        int kind = SubscriptionManager.getInstance(context).refreshStatus(AppUtils.getLanguageId2(context)).getKind();
        if (kind == 3 || kind == 4 || kind == 5 || kind == 1) {
            clearOffers();
            currentTypeStarter = 0;
        }
        new StringBuilder().append("type: ").append(currentTypeStarter).append(" ").append(getOfferValue());

        return currentTypeStarter == 1 || currentTypeStarter == 2 || currentTypeStarter == 4 ||
                currentTypeStarter == 5 || currentTypeStarter == 7 || currentTypeStarter == 6;
    }

    /**
     * Type 3 and type 0 both return 0; types 4 and 5 share the discount stored by applyOffer.
     */
    public int getOfferValue() {
        int currentType = getCurrentOfferType();
        if (currentType == 1 || currentType == 2) {
            return AppPreferences.getDeepLinkOfferDiscount(context);
        } else if (currentType == 5 || currentType == 4) {
            return AppPreferences.getOneSignalDiscount(context);
        } else if (currentType == 6) {
            return AppPreferences.getOneSignalValue(context, "trial");
        } else if (currentType == 7) {
            return AppPreferences.getHotOfferDiscount(context);
        } else {
            return 0;
        }
    }

    /**
     * Falls back to the lifetime 30off SKU whenever no case matches, including type 5 with a value
     * other than 30 or 50.
     */
    public String getStoredSku() {
        int currentType = getCurrentOfferType();

        if (currentType == 1) {
            return AppPreferences.getDeepLinkOfferSku(context);
        } else if (currentType == 5) {
            int type = AppPreferences.getOneSignalValue(context, "offer_lifetime");
            if (type != 0) {
                if (type == 30) {
                    return "com.fel.premium.lifetime.30off";
                } else if (type == 50) {
                    return "com.fel.premium.lifetime.50off";
                }
            }
        }
        return "com.fel.premium.lifetime.30off";
    }

    /**
     * A positive "offer" value other than 30 or 50 returns null without checking the 6-month slot.
     */
    public String getOfferSku() {
        int discount = AppPreferences.getOneSignalValue(context, "offer");

        if (discount > 0) {
            if (discount == 30) {
                return "com.fel.all.subscription.12month.30off";
            } else if (discount == 50) {
                return "com.fel.all.subscription.12month.50off";
            }
        } else {
            discount = AppPreferences.getOneSignalValue(context, "offer6month");
            if (discount > 0) {
                return "com.fel.all.subscription.6month.50off";
            }
        }

        return null;
    }

    /**
     * Returns the raw deep-link SKU without any validity or expiry check.
     */
    public String getLifetimeSku() {
        return AppPreferences.getDeepLinkOfferSku(context);
    }

    /**
     * Lazily creates the holder so setCallback works before any listener is installed.
     */
    public CallbackHolder getCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new CallbackHolder();
        }
        return callbackHolder;
    }
}
