// Stand-in (not the real Tenjin SDK, which reports installs and purchases to Tenjin's servers): sessions and
// transactions are written to the log.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {

    private static final String TAG = "TenjinSDK";
    private static TenjinSDK instance;
    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) {
            instance = new TenjinSDK(apiKey);
        }
        return instance;
    }

    public void connect() {
        Log.d(TAG, "connect");
    }

    public void eventWithName(String name) {
        Log.d(TAG, "event " + name);
    }

    public void transaction(String productId, String currencyCode, int quantity, double unitPrice) {
        Log.d(TAG, "transaction " + productId + " " + quantity + " x " + unitPrice + " " + currencyCode);
    }

    /**
     * Unlike the SDK, which sends the purchase data and signature for validation, this stub
     * ignores both and only logs.
     */
    public void transaction(String productId, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        transaction(productId, currencyCode, quantity, unitPrice);
    }
}
