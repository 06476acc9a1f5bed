/*
 * Connects to the store's billing client and keeps the owned purchases whose signature verifies
 * with the app's public key. startSetup must run first and reports through SetupListener;
 * verifyAll then works only while the connection is ready, rebuilding the verified map from both
 * the in-app and the subscription queries. getPendingSkus and getSkuInfo read that map, so they
 * reflect the last verifyAll.
 */
package verification;

import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the purchases the store reports against the app's public key (RSA, SHA1withRSA over the
 * purchase JSON, as the store signs them); only purchases whose signature holds count. Without a
 * key nothing can be checked: setup is skipped and no purchase counts.
 */
public class PurchaseVerifier {

    /**
     * onSetupSkipped is called at once for a missing key; otherwise the connection result decides
     * between onSetupFinished and onSetupError, whose reason is the store's response code and
     * whose throwable is null here.
     */
    public interface SetupListener {
        void onSetupFinished();

        void onSetupSkipped();

        void onSetupError(int reason, Throwable throwable);
    }

    private final Context context;
    private final String publicKey;
    private final SetupListener listener;
    private BillingClient client;
    /**
     * True only between an OK setup and a disconnect; verifyAll refuses to run otherwise.
     */
    private boolean ready;
    /**
     * Keyed by SKU in query order; a second purchase of the same SKU replaces the first.
     */
    private final Map<String, SkuInfo> verified = new LinkedHashMap<>();

    public PurchaseVerifier(Context context, String publicKey, SetupListener listener) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
        this.listener = listener;
    }

    public void startSetup() {
        if (publicKey == null || publicKey.isEmpty()) {
            listener.onSetupSkipped();
            return;
        }
        client = BillingClient.newBuilder(context).enablePendingPurchases().setListener((result, purchases) -> {
        }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any code other than OK leaves ready false and is passed on as the error reason.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ready = true;
                    listener.onSetupFinished();
                } else {
                    listener.onSetupError(result.getResponseCode(), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect verifyAll returns false until startSetup connects again.
                ready = false;
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Checks every owned in-app product and subscription; true when the store could be asked. */
    public boolean verifyAll() {
        if (!ready) return false;
        // Cleared first, so a SKU no longer owned drops out; if a later query fails, the map keeps
        // only what the earlier queries added.
        verified.clear();
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = client.queryPurchases(type);
            // A failed query ends the check with false; e.g. a SUBS failure after INAPP leaves the
            // in-app entries in the map.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return false;
            if (result.getPurchasesList() == null) continue;
            for (Purchase purchase : result.getPurchasesList()) {
                if (isSigned(purchase.getOriginalJson(), purchase.getSignature())) {
                    try {
                        // The record is built from the same JSON and signature; if it cannot be
                        // built, the purchase is left out.
                        verified.put(purchase.getSku(), new SkuInfo(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature())));
                    } catch (Exception e) {
                        // not a purchase record
                    }
                }
            }
        }
        return true;
    }

    /** The SKUs of the genuine purchases. */
    public List<String> getPendingSkus() {
        // Changing the returned list does not touch the map.
        return new ArrayList<>(verified.keySet());
    }

    public SkuInfo getSkuInfo(String sku) {
        // Null for a SKU that was not verified in the last verifyAll.
        return verified.get(sku);
    }

    private boolean isSigned(String json, String signature) {
        // A missing or empty signature fails without touching the key.
        if (json == null || signature == null || signature.isEmpty()) return false;
        try {
            // The key is decoded on each call; a key that does not decode or parse makes every
            // check fail through the catch.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(json.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
