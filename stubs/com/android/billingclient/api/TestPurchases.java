// Stand-in (not part of the real Play Billing library): the test-only hook of the billing stand-in. The
// stand-in answers unpaid: nothing is owned and every purchase flow ends as cancelled by the user. Only a
// test's own call to TestPurchases.record(..) makes a SKU owned (for the running application only): then
// BillingClient.queryPurchases / queryPurchaseHistoryAsync list it and a purchase flow for it ends as bought.
// No app class, start or setting calls this.
package com.android.billingclient.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class TestPurchases {

    private static final Map<Object, List<JSONObject>> OWNED = new WeakHashMap<>();

    private TestPurchases() {
    }

    /** Makes the SKU owned by the user of the running application; returns its purchase token. */
    public static synchronized String record(String sku, String skuType) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA.test-" + token.substring(0, 8))
                    .put("productId", sku)
                    .put("type", skuType)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("acknowledged", false)
                    .put("autoRenewing", BillingClient.SkuType.SUBS.equals(skuType));
            owned().add(purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    public static synchronized void clear() {
        owned().clear();
    }

    static synchronized List<JSONObject> owned() {
        Object application = application();
        List<JSONObject> list = OWNED.get(application);
        if (list == null) {
            list = new ArrayList<>();
            OWNED.put(application, list);
        }
        return list;
    }

    static synchronized JSONObject find(String sku) {
        for (JSONObject purchase : owned()) {
            if (purchase.optString("productId").equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static Object application() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return context != null ? context : TestPurchases.class;
        } catch (ReflectiveOperationException e) {
            return TestPurchases.class;
        }
    }
}
