// Stand-in (not the real Play Billing library, whose 3.x API the code uses and no registry serves): a billing
// client that answers unpaid. It connects at once, gives product details from ProductCatalog (the SKUs the
// code queries, with plain prices), owns nothing, and ends every purchase flow as cancelled by the user.
// Only a test's own call to TestPurchases.record(..) can make a SKU owned. Callbacks come on the main thread;
// the purchase history a second later, as Google Play answers it from Google's servers, not at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }

    static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // ready turns true within this call, before the setup callback runs; the real client stays
        // not ready until its connection to Google Play's billing service is made.
        ready = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails item = ProductCatalog.details(sku);
            if (item != null && (params.getSkuType() == null || params.getSkuType().equals(item.getType()))) {
                details.add(item);
            }
        }
        final BillingResult result = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, ready ? details : null);
            }
        });
    }

    /**
     * No payment can be made here: the flow "opens" (OK) and ends as cancelled by the user, unless a test
     * recorded the SKU as owned (TestPurchases.record), in which case it ends with that purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
        }
        final JSONObject owned = TestPurchases.find(params.getSku());
        final List<Purchase> bought = new ArrayList<>();
        if (owned != null) {
            try {
                owned.put("packageName", context.getPackageName());
                owned.putOpt("obfuscatedAccountId", params.obfuscatedAccountId);
                owned.putOpt("obfuscatedProfileId", params.obfuscatedProfileId);
                // Purchases here carry no signature from Google Play, which in the real library
                // signs each purchase's JSON; the same holds for ownedPurchases below.
                bought.add(new Purchase(owned.toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                } else {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready"), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), ownedPurchases(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : ownedPurchases(skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records);
            }
        }, 1000);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        JSONObject owned = byToken(params.getPurchaseToken());
        final int code = owned == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        if (owned != null) {
            try {
                owned.put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result(code, ""));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        JSONObject owned = byToken(params.getPurchaseToken());
        final int code = owned == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        if (owned != null) {
            TestPurchases.owned().remove(owned);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result(code, ""), params.getPurchaseToken());
            }
        });
    }

    private List<Purchase> ownedPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (JSONObject owned : TestPurchases.owned()) {
                if (skuType.equals(owned.optString("type"))) {
                    owned.put("packageName", context.getPackageName());
                    purchases.add(new Purchase(owned.toString(), ""));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return purchases.isEmpty() ? Collections.<Purchase>emptyList() : purchases;
    }

    private static JSONObject byToken(String token) {
        for (JSONObject owned : TestPurchases.owned()) {
            if (owned.optString("purchaseToken").equals(token)) {
                return owned;
            }
        }
        return null;
    }
}
