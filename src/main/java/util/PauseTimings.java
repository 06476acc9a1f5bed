package util;

import android.content.Context;

import app.progress.SubscriptionManager;
import app.util.BillingManager;
import app.util.ConfigFactory;

import com.norvotix.activities.SplashActivity;

/**
 * Remote-config values for pauses, offers and rewards (read through ConfigFactory, with the
 * defaults written here).
 */
public class PauseTimings {

    public final ConfigFactory config = new ConfigFactory();

    /**
     * Pauses in ms, in the order maxPause, initialPause, charPause, hintPause, pronounce (then the
     * pause before a game ends).
     */
    public long[] getTimings(Context context) {
        return config.getGameValues(context);
    }

    /**
     * Lower and upper number of sessions between earned hints; the store shows them times 30.
     */
    public int[] getTimings(Context context, boolean isFree) {
        return config.getIntArray(context, isFree ? "earn_hints_free" : "earn_hints_premium", isFree ? new int[]{2, 4} : new int[]{1, 2});
    }

    /** 3 shows the plan list (WelcomeFragment) in onboarding, any other value the trial screen. */
    public int getPlanType(Context context) {
        return config.getInt(context, "plan_type", 1);
    }

    public boolean isHotOfferAvailable(Context context) {
        return config.getBoolean(context, "hot_offer", true);
    }

    public int getFacebookLikeValue(Context context) {
        return config.getInt(context, "facebook_like_reward", 10);
    }

    public int getFacebookShareValue(Context context) {
        return config.getInt(context, "facebook_share_reward", 10);
    }

    public int getInstagramFollowValue(Context context) {
        return config.getInt(context, "instagram_follow_reward", 10);
    }

    /**
     * Loads the store products and purchases while none are stored (a first start; later starts
     * refresh them before this), so that offers and the onboarding paywall find their records. The
     * load answers no screen: the product listener left is a closed offer's, which would show the
     * offer again (or run its fallback, proceedToNextScreen).
     */
    public void initPurchases(SplashActivity activity) {
        if (activity != null && SubscriptionManager.getInstance(activity).findRecord(activity, "com.fel.all.subscription.1month") == null) {
            BillingManager billingManager = BillingManager.getInstance(activity.getApplicationContext(), 2);
            billingManager.setAvailableListener(null);
            billingManager.refresh();
        }
    }
}
