// Stand-in (not the real Play Billing library): the products that the billing stand-in knows, the SKUs that
// the app's code queries, each with a plain price, as a store listing would give them; a discounted subscription
// (.30off, .50off) charges its discount as the introductory price of its first period, then the full price.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

final class ProductCatalog {

    private static final String[] SUBSCRIPTIONS = {
            "com.fel.all.subscription.1month", "com.fel.all.subscription.1month.trial",
            "com.fel.all.subscription.6month", "com.fel.all.subscription.6month.50off",
            "com.fel.all.subscription.12month", "com.fel.all.subscription.12month.notrial",
            "com.fel.all.subscription.12month.30off", "com.fel.all.subscription.12month.50off",
            "com.fel.one.subscription.1month", "com.fel.one.subscription.6month",
            "com.fel.one.subscription.12month", "com.fel.one.subscription.12month.notrial",
    };
    private static final String[] IN_APP = {
            "com.fel.premium.lifetime", "com.fel.premium.lifetime.30off", "com.fel.premium.lifetime.50off",
            "com.fel.one.premium.lifetime", "com.fel.all.gamepackage", "com.fel.all.gamepackage1",
            "com.fel.all.gamepackage2", "com.fel.all.gamepackage3", "com.fel.all.gamepackage4",
    };

    private ProductCatalog() {
    }

    /** The type of a listed SKU ("subs" or "inapp"), or null for a SKU the catalogue does not hold. */
    static String typeOf(String sku) {
        for (String s : SUBSCRIPTIONS) {
            if (s.equals(sku)) {
                return BillingClient.SkuType.SUBS;
            }
        }
        for (String s : IN_APP) {
            if (s.equals(sku)) {
                return BillingClient.SkuType.INAPP;
            }
        }
        return null;
    }

    /** The listing of a SKU: a base price by kind (one/all courses, period, lifetime, game package), less its discount. */
    static SkuDetails details(String sku) {
        String type = typeOf(sku);
        if (type == null) {
            return null;
        }
        boolean oneCourse = sku.startsWith("com.fel.one.");
        long micros;
        String period = "";
        if (sku.contains(".gamepackage")) {
            String count = sku.substring(sku.indexOf(".gamepackage") + ".gamepackage".length());
            micros = 990_000L * (count.isEmpty() ? 1 : Integer.parseInt(count));
        } else if (sku.contains("lifetime")) {
            micros = oneCourse ? 29_990_000L : 59_990_000L;
        } else if (sku.contains("12month")) {
            micros = oneCourse ? 14_990_000L : 29_990_000L;
            period = "P1Y";
        } else if (sku.contains("6month")) {
            micros = oneCourse ? 9_990_000L : 19_990_000L;
            period = "P6M";
        } else {
            micros = oneCourse ? 2_990_000L : 4_990_000L;
            period = "P1M";
        }
        long full = micros;
        if (sku.endsWith(".50off")) {
            micros = micros / 2;
        } else if (sku.endsWith(".30off")) {
            micros = micros * 7 / 10;
        }
        // a subscription charges its discount for its first period only, as its introductory price
        long introductory = micros;
        if (!period.isEmpty()) {
            micros = full;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", sku)
                    .put("description", sku)
                    .put("price", price(micros))
                    .put("price_amount_micros", micros)
                    .put("price_currency_code", "USD")
                    .put("original_price", price(full))
                    .put("original_price_micros", full);
            if (!period.isEmpty()) {
                json.put("subscriptionPeriod", period);
                if (introductory != full) {
                    json.put("introductoryPrice", price(introductory)).put("introductoryPriceAmountMicros", introductory)
                            .put("introductoryPricePeriod", period).put("introductoryPriceCycles", 1);
                }
                boolean trial = sku.endsWith(".trial") || sku.equals("com.fel.all.subscription.12month")
                        || sku.equals("com.fel.one.subscription.12month");
                if (trial) {
                    json.put("freeTrialPeriod", "P7D");
                }
            }
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String price(long micros) {
        return String.format(Locale.US, "$%.2f", micros / 1_000_000.0);
    }
}
