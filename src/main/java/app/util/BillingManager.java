/*
 * Wraps the Google Play Billing client in a process-wide singleton that loads product details,
 * launches purchases, and reconciles owned purchases with local preferences, the
 * SubscriptionManager store and server-side checks. Product loading starts in refresh.
 * queryInAppProducts fetches in-app details, and when it finishes it fires the connection
 * listener, whose onDisconnected runs querySubscriptions. On success, querySubscriptions always
 * requests purchase history, while queryInAppProducts does so only in mode 2.
 * onPurchaseHistoryResponse then queries current purchases to acknowledge, consume, store and
 * upload them. New purchases arrive through onPurchasesUpdated, which checks signatures, verifies
 * some SKUs with a server first, and hands them to processPurchase. Shared mutable state is the
 * product nodes, pendingSku (set by launchBillingFlow and read once by processPurchase), and the
 * listener holders that screens fill in.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norvotix.french6000.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.tenjin.android.TenjinSDK;

import com.android.billingclient.api.PurchaseHistoryRecord;
import verification.PurchaseVerifier;
import verification.SkuInfo;
import app.dashboard3.BaseSignInActivity;
import app.model.BillingProduct;
import app.model4.CatalogNode;
import app.model4.ScoreThresholds;
import app.notifications.OfferController;
import app.progress.HintsManager;
import app.progress.SubscriptionManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as the client's purchases-updated listener in the constructor, and passed as the
 * history callback for both SKU types, so one onPurchaseHistoryResponse handles both in-app and
 * subscription history.
 */
public class BillingManager implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {

    /**
     * Held weakly so the singleton does not keep an activity alive. updateContext swaps it on
     * every getInstance call, so callbacks use whichever context was passed last.
     */
    public WeakReference<Context> contextRef;
    /**
     * Set by getInstance on every call, 1 by default. Value 2 turns on uploading purchases through
     * SubscriptionManager, saving offer prices, and the in-app history query after product details
     * load.
     */
    public int mode;
    /**
     * Created only in startBillingSetup, for separate-app builds, and handed to QueryPurchasesTask
     * once its setup finishes.
     */
    public PurchaseVerifier keyChecker;
    /**
     * Created lazily by getPurchaseListener. Its listener receives onPurchased and onError for
     * purchase flows.
     */
    public PurchaseListenerHolder purchaseListener;
    /**
     * Created lazily by getListeners. Code that only reads it checks for null and then skips
     * notifying.
     */
    public Listeners listeners;

    /**
     * Shared instance, created by the first getInstance call and not replaced afterwards.
     */
    public static BillingManager instance;
    /**
     * Built once in the constructor. Its connection is started again by each query method and by
     * launchBillingFlow.
     */
    public final BillingClient billingClient;
    /**
     * Reassigned from SubscriptionManager.getInstance with the current context in several
     * callbacks.
     */
    public SubscriptionManager database;
    /**
     * Last list passed to querySubscriptions. onPurchaseHistoryResponse uses it to look up saved
     * records, falling back to getDefaultNames while it is null.
     */
    public List<String> subscriptionSkus;
    /**
     * Node for the one-premium SKU, built from store details in queryInAppProducts or as a
     * placeholder in handleLocalPurchase, which also passes the purchase token to setDescription.
     */
    public CatalogNode subscriptionProduct;
    /**
     * Node for the lifetime SKU, with the two discounted variants attached through setThirtyOff
     * and setFiftyOff. syncPurchases saves it when it or either linked node has a description.
     */
    public CatalogNode lifetimeProduct;
    /**
     * Store details of the product in the latest launched billing flow. processPurchase uses its
     * price for tracking and then clears it, so only one purchase per launch is tracked.
     */
    public SkuDetails pendingSku;

    /**
     * Builds the billing client with pending purchases enabled and this object as its update
     * listener. The connection itself is not started here.
     */
    public BillingManager(final Context context, int mode) {
        contextRef = new WeakReference<>(context);
        this.mode = mode;
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        database = SubscriptionManager.getInstance(context);
    }

    /**
     * Returns the singleton, creating it on first use. Later calls only replace the context and
     * overwrite the mode. For example, getInstance(ctx, 2) followed by getInstance(ctx) leaves
     * mode 1 in force for every caller.
     */
    public static BillingManager getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new BillingManager(context, mode);
        } else {
            instance.updateContext(context);
        }
        instance.mode = mode;
        return instance;
    }

    /**
     * Shorthand that passes mode 1, so it also resets a mode of 2 set by an earlier caller.
     */
    public static BillingManager getInstance(Context context) {
        return getInstance(context, 1);
    }

    /**
     * Saves the product nodes that carry a description and, in mode 2, uploads every given
     * purchase. onPurchaseHistoryResponse calls it when its loop reaches the last in-app purchase.
     */
    public final void syncPurchases(List<Purchase> purchases) {
        database = SubscriptionManager.getInstance(contextRef.get());
        // handleLocalPurchase calls setDescription with the purchase token. The node is saved only
        // when resolveDescription is non-null.
        if (subscriptionProduct != null && subscriptionProduct.resolveDescription() != null) {
            database.saveSkuDetails(subscriptionProduct);
        }
        // The lifetime node is saved if it or either linked node (getChild, getParent) has a
        // description. These are the three nodes handleLocalPurchase writes tokens into for the
        // three lifetime SKUs.
        if (lifetimeProduct != null && (lifetimeProduct.resolveDescription() != null
                || (lifetimeProduct.getChild() != null && lifetimeProduct.getChild().resolveDescription() != null)
                || (lifetimeProduct.getParent() != null && lifetimeProduct.getParent().resolveDescription() != null))) {
            database.saveSkuDetails(lifetimeProduct);
        }
        if (mode == 2 && !purchases.isEmpty()) {
            for (final Purchase purchase : purchases) {
                database.uploadPurchase(purchase);
            }
        }
        // The update listener hears of the lifetime node only while it is selected, which
        // handleLocalPurchase sets for every SKU it accepts.
        if (lifetimeProduct != null && lifetimeProduct.isSelected() && listeners != null && listeners.purchaseUpdateListener != null) {
            listeners.purchaseUpdateListener.onProductUpdated(lifetimeProduct);
        }
    }

    /**
     * Records an owned in-app purchase on the product nodes without writing to the store. SKUs
     * that pass neither isKnownLocale nor isOnePremiumProduct are ignored.
     */
    public final void handleLocalPurchase(Purchase purchase) {
        if (AppUtils.isKnownLocale(purchase.getSku()) || AppUtils.isOnePremiumProduct(purchase.getSku())) {
            // Placeholder nodes let a purchase be recorded even when product details never loaded.
            if (subscriptionProduct == null)
                subscriptionProduct = new CatalogNode(0, "0", null, null, null, null, true, false);
            if (lifetimeProduct == null)
                lifetimeProduct = new CatalogNode(0, "0", null, null, null, null, true, false);

            // Each lifetime variant writes its token to a different node. A discounted variant is
            // dropped when its linked node is absent, as it is on a placeholder.
            if (purchase.getSku().equalsIgnoreCase("com.fel.premium.lifetime")) {
                lifetimeProduct.setDescription(purchase.getPurchaseToken());
            }
            if (purchase.getSku().equalsIgnoreCase("com.fel.premium.lifetime.30off") && lifetimeProduct.getChild() != null) {
                lifetimeProduct.getChild().setDescription(purchase.getPurchaseToken());
            }
            if (purchase.getSku().equalsIgnoreCase("com.fel.premium.lifetime.50off") && lifetimeProduct.getParent() != null) {
                lifetimeProduct.getParent().setDescription(purchase.getPurchaseToken());
            }

            // Set for every accepted SKU, including the one-premium product, so syncPurchases
            // reports the lifetime node whenever any such purchase is seen.
            lifetimeProduct.setSelected(true);

            if (AppUtils.isOnePremiumProduct(purchase.getSku())) {
                int index = 0;
                // The profile ID was set from buildCoursePayload in launchBillingFlow. A missing
                // ID, or parseCourseId returning -1, gives rank 0.
                if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedProfileId() != null) {
                    index = AppUtils.parseCourseId(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                }
                subscriptionProduct.setRank(index != -1 ? index : 0);
                subscriptionProduct.setDescription(purchase.getPurchaseToken());
                subscriptionProduct.setSelected(true);
            }
        }
    }

    /**
     * Consumes a purchase token so the item can be bought again. Nothing happens if either
     * argument is null.
     */
    public void consumePurchase(final String sku, final String token) {
        if (sku != null && token != null) {
            // With a ready client the consume runs at once. For the three lifetime SKUs, an OK
            // result resets the store's uploaded flags.
            if (billingClient.isReady()) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult result, @Nullable String token) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (sku.equalsIgnoreCase("com.fel.premium.lifetime") ||
                                    sku.equalsIgnoreCase("com.fel.premium.lifetime.30off") ||
                                    sku.equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                SubscriptionManager dbTemp = SubscriptionManager.getInstance(contextRef.get());
                                dbTemp.resetUploadedFlags();
                            }
                        }
                    }
                });
            } else {
                // Otherwise the connection is started first, and the consume runs only if setup
                // returns OK. On this path the consume result triggers no further action.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult result) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(@NonNull BillingResult result, @Nullable String token) {
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        }
    }

    /**
     * Lazily creates the holder so setters always have one to write into.
     */
    public final Listeners getListeners() {
        if (listeners == null) listeners = new Listeners();
        return listeners;
    }

    /**
     * Lazily creates the holder; setPurchaseListener goes through here.
     */
    public final PurchaseListenerHolder getPurchaseListener() {
        if (purchaseListener == null) purchaseListener = new PurchaseListenerHolder();
        return purchaseListener;
    }

    /**
     * Runs only for separate-app builds. It sets up PurchaseVerifier with the
     * BASE_64_ENCODED_PUBLIC_KEY string resource and, once setup finishes, runs QueryPurchasesTask
     * on the shared thread pool with the current mode. Skipped or failed setup does nothing.
     */
    public void startBillingSetup() {
        if (AppUtils.isSeparateApp(contextRef.get())) {
            (keyChecker = new PurchaseVerifier(contextRef.get(), contextRef.get().getResources().getString(R.string.BASE_64_ENCODED_PUBLIC_KEY), new PurchaseVerifier.SetupListener() {
                @Override
                public void onSetupFinished() {
                    new QueryPurchasesTask(keyChecker, contextRef.get(), mode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onSetupSkipped() {
                }

                @Override
                public void onSetupError(int reason, Throwable throwable) {
                }
            })).startSetup();
        }
    }

    /**
     * Returns the first saved record among the default subscription SKUs that has a non-zero
     * status and store details, or null. launchBillingFlow treats it as the subscription being
     * replaced.
     */
    public final BillingProduct findOldSubscription(String newSku) {
        ArrayList<BillingProduct> models = SubscriptionManager.getInstance(contextRef.get()).getRecordsByIds(AppUtils.getDefaultNames());
        if (models != null && !models.isEmpty()) {
            for (final BillingProduct model : models) {
                if (model.getStatus() != 0 && model.getDetails() != null) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Queries in-app products first. The one-shot connection listener added here runs
     * querySubscriptions only when queryInAppProducts reaches the end of its non-game-package
     * success path and calls onDisconnected. An in-app error or disconnect calls onConnected
     * instead, which just removes the listener, so subscriptions are not queried then.
     */
    public void refresh() {
        if (contextRef.get() != null) {
            queryInAppProducts(AppUtils.getLanguageNames(contextRef.get()));
            addConnectionListener(new ConnectionListener() {
                @Override
                public void onDisconnected() {
                    querySubscriptions(AppUtils.getDefaultNames());
                    getListeners().connectionListener = null;
                }

                @Override
                public void onConnected() {
                    getListeners().connectionListener = null;
                }
            });
        }
    }

    /**
     * Loads subscription details for the given SKUs, saves them as BillingProduct records, then
     * asks for subscription purchase history, which arrives in onPurchaseHistoryResponse.
     */
    public void querySubscriptions(final List<String> skus) {
        // Stored before connecting so the history callback can look up the same records.
        this.subscriptionSkus = skus;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skus).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult result, List<SkuDetails> skuDetailsList) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                                ArrayList<BillingProduct> products = new ArrayList<>();
                                for (SkuDetails item : skuDetailsList) {
                                    // Premium products are tied to the current language id from
                                    // getLanguageId2; others use 0.
                                    int id = 0;
                                    if (AppUtils.isPremiumProduct(item.getSku())) {
                                        id = AppUtils.getLanguageId2(contextRef.get());
                                    }
                                    // The month count comes from getSubscriptionMonths for the
                                    // SKU.
                                    products.add(new BillingProduct(id, item.getSku(), item, 1, AppUtils.getSubscriptionMonths(item.getSku()), 0, 0, 0, null, false));
                                }
                                // Mode 2 also saves the prices through OfferController.
                                if (mode == 2) {
                                    new OfferController(contextRef.get()).savePrices(products);
                                    SubscriptionManager.getInstance(contextRef.get());
                                }
                                database.saveRecords(products);
                                // History is requested only after the records are saved, because
                                // the history handler reads them back and writes tokens into them.
                                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, BillingManager.this);
                            } else {
                                notifyError(ProductType.SUBSCRIPTIONS, "Error Code " + result.getResponseCode());
                            }
                            // Runs after either outcome of the details query, so verifier setup
                            // follows every subscription details response.
                            startBillingSetup();
                        }
                    });
                } else {
                    notifyError(ProductType.SUBSCRIPTIONS, "Billing Service Not Work Correct! Error Code: " + result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                notifyError(ProductType.SUBSCRIPTIONS, "Billing Service Disconnected");
            }
        });
    }

    /**
     * Returns true if any item is one of the five game-package SKUs, compared case-insensitively.
     * queryInAppProducts uses this to tell a game-store request from a premium-product request.
     */
    public final boolean containsGamePackage(List<SkuDetails> skuDetailsList) {
        for (SkuDetails item : skuDetailsList) {
            if (item.getSku().equalsIgnoreCase("com.fel.all.gamepackage") ||
                    item.getSku().equalsIgnoreCase("com.fel.all.gamepackage1") ||
                    item.getSku().equalsIgnoreCase("com.fel.all.gamepackage2") ||
                    item.getSku().equalsIgnoreCase("com.fel.all.gamepackage3") ||
                    item.getSku().equalsIgnoreCase("com.fel.all.gamepackage4")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Makes sure a Firebase user exists before launching, signing in anonymously if needed,
     * because launchBillingFlow tags the purchase with that user's document id. If sign-in fails,
     * no flow starts and no listener is told.
     */
    public void purchase(final FragmentActivity activity, final SkuDetails details) {
        if (activity != null) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            if (auth.getCurrentUser() == null) {
                auth.signInAnonymously().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            launchBillingFlow(activity, AppUtils.getUserDocId(auth.getCurrentUser()), details);
                        } else {
                            task.getException();
                        }
                    }
                });
            } else {
                launchBillingFlow(activity, AppUtils.getUserDocId(auth.getCurrentUser()), details);
            }
        }
    }

    /**
     * Reports a billing error code to the Payment_Fail callable function. It skips OK,
     * user-cancelled, service-timeout, already-owned and not-owned codes.
     */
    public void sendPaymentFailure(int errorCode) {
        if (errorCode != BillingClient.BillingResponseCode.SERVICE_TIMEOUT &&
                errorCode != BillingClient.BillingResponseCode.OK &&
                errorCode != BillingClient.BillingResponseCode.USER_CANCELED &&
                errorCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
                errorCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            // Reports only for subscribed users, at most once a day by network time. 24 * 60 * 60
            // * 1000 = 86,400,000 ms must pass since the last report.
            if (AppUtils.isSubscribed(contextRef.get()) &&
                    AppUtils.getNetworkTime() - AppPreferences.getLastErrorReport(contextRef.get()) > 24 * 60 * 60 * 1000) {
                Map<String, Object> params = new HashMap<>();
                params.put("error_code", errorCode);
                FirebaseFunctions.getInstance().getHttpsCallable("Payment_Fail")
                        .call(params)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                // Runs on completion whether or not the call succeeded, so a
                                // failed call also starts the one-day wait.
                                AppPreferences.setLastErrorReport(contextRef.get());
                            }
                        });
            }
        }
    }

    /**
     * Routes an error to listeners by product type. ALL reaches the available, update and SKU
     * listeners; SUBSCRIPTIONS reaches only the available listener; LIFE_TIME only the update
     * listener; IN_APP only the SKU listener.
     */
    public final void notifyError(ProductType type, String debugMessage) {
        if (type == ProductType.ALL || type == ProductType.SUBSCRIPTIONS) {
            if (listeners != null && listeners.availableListener != null) {
                listeners.availableListener.onError(debugMessage);
            }
        }
        if (type == ProductType.ALL || type == ProductType.LIFE_TIME) {
            if (listeners != null && listeners.purchaseUpdateListener != null) {
                listeners.purchaseUpdateListener.onError(debugMessage);
            }
        }
        if (type == ProductType.ALL || type == ProductType.IN_APP) {
            if (listeners != null && listeners.skuListener != null) {
                listeners.skuListener.onError(debugMessage);
            }
        }

        // Only IN_APP, not ALL, also fires onConnected, which makes the listener from refresh
        // remove itself without querying subscriptions.
        if (type == ProductType.IN_APP && listeners != null && listeners.connectionListener != null) {
            listeners.connectionListener.onConnected();
        }
    }

    /**
     * Sends the SKU, purchase JSON and signature to Tenjin as one unit with the given price and
     * currency. It is skipped in development builds or when the context is gone.
     */
    public final void trackTenjinTransaction(Purchase purchase, Double price, String currency) {
        if (contextRef != null && contextRef.get() != null && !AppUtils.isDevelopmentBuild(contextRef.get())) {
            String productId = purchase.getSku();
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();

            TenjinSDK instance = TenjinSDK.getInstance(contextRef.get(), contextRef.get().getResources().getString(R.string.tenjin_api_key));
            instance.transaction(productId, currency, 1, price, purchaseData, dataSignature);
        }
    }

    public void setPurchaseListener(PurchaseListener value) {
        PurchaseListenerHolder.setListener(getPurchaseListener(), value);
    }

    /**
     * Replaces any previous connection listener; only one is kept.
     */
    public final void addConnectionListener(ConnectionListener value) {
        Listeners.setConnectionListener(getListeners(), value);
    }

    public void setSkuListener(SkuListener value) {
        Listeners.setSkuListener(getListeners(), value);
    }

    public void setPurchaseUpdateListener(PurchaseUpdateListener value) {
        Listeners.setPurchaseUpdateListener(getListeners(), value);
    }

    public void setAvailableListener(AvailableListener value) {
        Listeners.setAvailableListener(getListeners(), value);
    }

    /**
     * Starts a connection for each launch. On OK it records the details in pendingSku for tracking
     * in processPurchase, then opens the purchase screen.
     */
    public final void launchBillingFlow(final Activity activity, final String userDocId, final SkuDetails details) {
        if (activity != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        pendingSku = details;
                        BillingProduct oldPurchase = findOldSubscription(details.getSku());

                        // A subscription bought while another is held becomes a replacement. SKUs
                        // outside getSubscriptionIds are charged a prorated price at once, while
                        // listed ones switch immediately with time proration. Both builders tag
                        // the account with the user doc id and the profile with the course payload
                        // that parseCourseId later reads back.
                        BillingFlowParams.Builder builder = details.getType().equalsIgnoreCase(BillingClient.SkuType.SUBS) && oldPurchase != null ? BillingFlowParams.newBuilder()
                                .setOldSku(oldPurchase.getDetails().getSku(), oldPurchase.getValidToken())
                                .setReplaceSkusProrationMode(!AppUtils.getSubscriptionIds().contains(details.getSku()) ? BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE : BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                                .setObfuscatedAccountId(userDocId)
                                .setObfuscatedProfileId(AppUtils.buildCoursePayload(contextRef.get(), details.getSku()))
                                .setSkuDetails(details)
                                : BillingFlowParams.newBuilder()
                                .setObfuscatedAccountId(userDocId)
                                .setObfuscatedProfileId(AppUtils.buildCoursePayload(contextRef.get(), details.getSku()))
                                .setSkuDetails(details);

                        // Only the launch result is checked here; the purchase outcome arrives in
                        // onPurchasesUpdated.
                        int responseCode = billingClient.launchBillingFlow(activity, builder.build()).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            // Game-package launch failures are not sent to the server, but the
                            // purchase listener is told either way.
                            if (!AppUtils.isGamePackage(details.getSku())) {
                                sendPaymentFailure(responseCode);
                            }
                            if (purchaseListener != null && PurchaseListenerHolder.getListener(purchaseListener) != null) {
                                PurchaseListenerHolder.getListener(purchaseListener).onError(result);
                            }
                        }
                    } else {
                        // A setup failure is handled the same way, using the setup response code.
                        if (!AppUtils.isGamePackage(details.getSku())) {
                            sendPaymentFailure(result.getResponseCode());
                        }
                        if (purchaseListener != null && PurchaseListenerHolder.getListener(purchaseListener) != null) {
                            PurchaseListenerHolder.getListener(purchaseListener).onError(result);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Checks the purchase JSON against its signature using the public key string resource. An
     * IOException counts as invalid.
     */
    public final boolean verifySignature(String signedData, String signature) {
        try {
            return SignatureVerifier.verifyPurchase(contextRef.get().getResources().getString(R.string.BASE_64_ENCODED_PUBLIC_KEY), signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Acknowledges only purchased, unacknowledged purchases, so pending ones and repeats are
     * skipped. The response is ignored.
     */
    public final void acknowledgePurchase(Purchase purchase) {
        if (billingClient != null && purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                }
            };
            AcknowledgePurchaseParams params;
            params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, listener);
        }
    }

    /**
     * Grants hint and reveal-letter counts for a game package, taking both from the thresholds:
     * index 0 is hints, index 1 is reveal letters. For example, gamepackage2 saves streakBonus[0]
     * hints and streakBonus[1] letters, and an unlisted SKU saves 100 and 50.
     */
    public final void grantGamePackage(Purchase purchase) {
        ConfigFactory factory = new ConfigFactory();
        ScoreThresholds thresholds = factory.getThresholds(contextRef.get());
        HintsManager hintsManager = new HintsManager();
        int hints, revealLetters;
        switch (purchase.getSku()) {
            case "com.fel.all.gamepackage1":
                hints = thresholds.comboBonus[0];
                revealLetters = thresholds.comboBonus[1];
                break;
            case "com.fel.all.gamepackage2":
                hints = thresholds.streakBonus[0];
                revealLetters = thresholds.streakBonus[1];
                break;
            case "com.fel.all.gamepackage3":
                hints = thresholds.perfectBonus[0];
                revealLetters = thresholds.perfectBonus[1];
                break;
            case "com.fel.all.gamepackage4":
                hints = thresholds.maxBonus[0];
                revealLetters = thresholds.maxBonus[1];
                break;
            case "com.fel.all.gamepackage":
                hints = thresholds.missPenalty[0];
                revealLetters = thresholds.missPenalty[1];
                break;
            default:
                hints = 100;
                revealLetters = 50;
                break;
        }
        hintsManager.saveHints(contextRef.get(), hints, revealLetters);
    }

    /**
     * Acknowledges when needed and consumes only game packages, so other in-app items stay owned.
     */
    public final void consumeIfNeeded(Purchase purchase) {
        acknowledgePurchase(purchase);
        if (AppUtils.isGamePackage(purchase.getSku())) {
            consumePurchase(purchase.getSku(), purchase.getPurchaseToken());
        }
    }

    /**
     * Finishes a verified purchase. Game packages are acknowledged if needed, reported and
     * consumed every time. Other products are logged and flagged as a paid SKU, but are uploaded
     * and reported only while still unacknowledged on this Purchase object.
     */
    public final void processPurchase(Purchase purchase) {
        if (AppUtils.isGamePackage(purchase.getSku())) {
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
            }
            if (purchaseListener != null && PurchaseListenerHolder.getListener(purchaseListener) != null) {
                PurchaseListenerHolder.getListener(purchaseListener).onPurchased(purchase);
            }
            consumePurchase(purchase.getSku(), purchase.getPurchaseToken());
        } else {
            if (contextRef.get() instanceof BaseSignInActivity) {
                BaseSignInActivity activity = (BaseSignInActivity) contextRef.get();
                activity.logPaidSubscribe(purchase.getSku());
            }
            AppPreferences.setLastPaidSku(contextRef.get(), 1);
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
                database.uploadPurchase(purchase);
                if (purchaseListener != null && PurchaseListenerHolder.getListener(purchaseListener) != null) {
                    PurchaseListenerHolder.getListener(purchaseListener).onPurchased(purchase);
                }
            }
        }

        // The price comes in micros, so 4,990,000 becomes 4.99. Clearing pendingSku means only the
        // first purchase handled after a launch is tracked.
        if (pendingSku != null) {
            trackTenjinTransaction(purchase, pendingSku.getPriceAmountMicros() / 1000000D, pendingSku.getPriceCurrencyCode());
            pendingSku = null;
        }
    }

    /**
     * Handles purchases reported by the store. On OK, each purchase with a valid signature is
     * either verified with the server first or processed at once; purchases whose signature fails
     * are skipped.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult result, @Nullable final List<Purchase> list) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null && !list.isEmpty()) {
                database = SubscriptionManager.getInstance(contextRef.get());
                for (Purchase item : list) {
                    if (verifySignature(item.getOriginalJson(), item.getSignature())) {
                        // Game packages, the one-premium product and language SKUs go through
                        // server verification. The token is stored beforehand so
                        // onPurchaseHistoryResponse can retry verification if no answer is
                        // handled.
                        if (AppUtils.isGamePackage(item.getSku()) || AppUtils.isOnePremiumProduct(item.getSku()) || AppUtils.getLanguageNames(contextRef.get()).contains(item.getSku())) {
                            AppPreferences.setPurchase(contextRef.get(), item.getSku(), item.getPurchaseToken());
                            AppUtils.verifyPurchase(contextRef.get(), item.getSku(), item.getPurchaseToken(), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (contextRef.get() != null) {
                                        // Clearing the stored token makes later history passes
                                        // take the local path for this SKU.
                                        AppPreferences.clearPurchase(contextRef.get(), item.getSku());
                                        processPurchase(item);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (contextRef.get() != null) {
                                        // Keeps the stored token and records the attempt time,
                                        // then tells the purchase listener.
                                        AppPreferences.setPurchasesLastTryTime(contextRef.get());
                                        if (purchaseListener != null && PurchaseListenerHolder.getListener(purchaseListener) != null) {
                                            PurchaseListenerHolder.getListener(purchaseListener).onError(result);
                                        }
                                    }
                                }
                            });
                        } else {
                            processPurchase(item);
                        }
                    }
                }
            }
        } else {
            // On failure, the server report is skipped if any returned purchase is a game package.
            // The purchase listener is told whenever one is set.
            boolean gamePackagePurchase = false;
            if (list != null && !list.isEmpty()) {
                for (Purchase item : list) {
                    if (AppUtils.isGamePackage(item.getSku())) {
                        gamePackagePurchase = true;
                    }
                }
            }
            if (!gamePackagePurchase)
                sendPaymentFailure(result.getResponseCode());
            if (purchaseListener != null && PurchaseListenerHolder.getListener(purchaseListener) != null) {
                PurchaseListenerHolder.getListener(purchaseListener).onError(result);
            }
        }
    }

    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult result, @Nullable List<PurchaseHistoryRecord> list) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            database = SubscriptionManager.getInstance(contextRef.get());

            if (list != null && !list.isEmpty()) {
                for (PurchaseHistoryRecord item : list) {
                    // SKUs in getProductSkus also enter the old-purchases set, which
                    // QueryPurchasesTask reads to skip SKUs already seen here.
                    if (AppUtils.getProductSkus().contains(item.getSku())) {
                        AppPreferences.addAllUserPurchasesOld(contextRef.get(), item.getSku());
                    }
                    AppPreferences.addAllUserPurchases(contextRef.get(), item.getSku());
                }

                // A recorded 12-month 30off purchase clears the hot offer, and a recorded 12-month
                // purchase sets the trial value to 0.
                if (!AppPreferences.isPurchaseNotRecorded(contextRef.get(), "com.fel.all.subscription.12month.30off")) {
                    AppPreferences.setHotOffer(contextRef.get(), 0L);
                }
                if (!AppPreferences.isPurchaseNotRecorded(contextRef.get(), "com.fel.all.subscription.12month")) {
                    AppPreferences.setOneSignalValue(contextRef.get(), "trial", 0);
                }
            }

            // The branch follows the first record only: its SKU among getDefaultNames means SUBS,
            // otherwise INAPP. An empty or null list also takes the subscription branch.
            if (list != null && !list.isEmpty() && getPurchaseType(list.get(0)).equalsIgnoreCase(BillingClient.SkuType.INAPP)) {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                final List<Purchase> inAppPurchases = purchasesResult.getPurchasesList();
                if (inAppPurchases != null && !inAppPurchases.isEmpty()) {
                    for (int i = 0; i < inAppPurchases.size(); i++) {
                        final Purchase purchase = inAppPurchases.get(i);
                        String token = AppPreferences.getPurchase(contextRef.get(), purchase.getSku());
                        // With no stored token, only the signature is checked before
                        // acknowledging, consuming and recording the purchase locally.
                        if (token == null || token.isEmpty()) {
                            if (verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                                consumeIfNeeded(purchase);
                                handleLocalPurchase(purchase);
                            }
                            // syncPurchases runs when this path handles the last purchase; with
                            // three purchases, that is i == 2.
                            if (i == inAppPurchases.size() - 1) {
                                syncPurchases(inAppPurchases);
                            }
                        } else {
                            // A stored token means server verification did not finish. It is
                            // retried only when isReviewDue allows, and the attempt time is
                            // recorded before the request.
                            if (AppUtils.isReviewDue(contextRef.get())) {
                                final String sku = purchase.getSku();
                                final int index = i;
                                AppPreferences.setPurchasesLastTryTime(contextRef.get());
                                AppUtils.verifyPurchase(contextRef.get(), sku, token, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (contextRef.get() != null) {
                                            AppPreferences.clearPurchase(contextRef.get(), sku);
                                            consumeIfNeeded(purchase);
                                            // grantGamePackage runs for every SKU verified on this
                                            // path, before the product nodes are updated.
                                            grantGamePackage(purchase);
                                            handleLocalPurchase(purchase);
                                            // The captured index lets the last purchase trigger
                                            // syncPurchases even though the server answer arrives
                                            // later.
                                            if (index == inAppPurchases.size() - 1) {
                                                syncPurchases(inAppPurchases);
                                            }
                                        }
                                    }
                                }, null);
                            }
                        }
                    }
                }
            } else {
                // Subscription branch: only the first current subscription is matched, and it is
                // dropped if its signature fails.
                Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                List<Purchase> purchases = purchaseResult.getPurchasesList();
                Purchase purchase = purchases != null && !purchases.isEmpty() ? purchases.get(0) : null;
                if (purchase != null && !verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    purchase = null;
                }
                // These are the records saved by querySubscriptions. The matching one gets the
                // token and, for premium products, the course index from the profile ID, where -1
                // or a missing ID gives 0.
                ArrayList<BillingProduct> products = database.getRecordsByIds(subscriptionSkus == null ? AppUtils.getDefaultNames() : subscriptionSkus);
                if (purchase != null) {
                    for (BillingProduct product : products) {
                        if (product != null && product.getSku().equalsIgnoreCase(purchase.getSku())) {
                            if (AppUtils.isPremiumProduct(product.getSku())) {
                                int index = 0;
                                if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedProfileId() != null) {
                                    index = AppUtils.parseCourseId(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                                }
                                product.setIndex(index != -1 ? index : 0);
                            }
                            product.setToken(purchase.getPurchaseToken());
                        }
                    }
                    database.saveRecords(products);
                    acknowledgePurchase(purchase);
                }
                // Mode 2 uploads every current subscription.
                if (mode == 2 && purchases != null && !purchases.isEmpty()) {
                    for (final Purchase item : purchases) {
                        database.uploadPurchase(item);
                    }
                }
                // Listeners get the records even when no subscription is owned.
                if (listeners != null && listeners.availableListener != null) {
                    listeners.availableListener.onItemsLoaded(products);
                }
            }
            // Runs after the first startup while the sent flag is unset. A user with recorded
            // purchases who is not subscribed to the current language has each subscription SKU
            // logged as unsubscribed. The flag is set before logging, and any exception, including
            // a context that is not a BaseSignInActivity, is swallowed.
            try {
                if (!AppPreferences.isFirstApplicationStartup(contextRef.get()) && !AppPreferences.isPurchaseStateSent(contextRef.get())) {
                    Set<String> purchases = AppPreferences.getAllUserPurchases(contextRef.get());
                    if (purchases != null && purchases.size() > 0) {
                        if (!SubscriptionManager.getInstance(contextRef.get()).isSubscribedTo(AppUtils.getLanguageId2(contextRef.get()))) {
                            AppPreferences.setPurchaseStateSent(contextRef.get());
                            for (String purchase : purchases) {
                                if (purchase.contains(".subscription.")) {
                                    BaseSignInActivity activity = (BaseSignInActivity) contextRef.get();
                                    activity.logPaidUnsubscribe(purchase);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        } else {
            notifyError(ProductType.ALL, String.valueOf(result.getResponseCode()));
        }
    }

    /**
     * Returns SUBS when the SKU is among getDefaultNames, otherwise INAPP.
     */
    public final String getPurchaseType(PurchaseHistoryRecord record) {
        return AppUtils.getDefaultNames().contains(record.getSku()) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    /**
     * Only the weak reference changes; the billing client keeps the context it was built with.
     */
    public void updateContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Loads in-app product details. A list containing any game package goes only to the SKU
     * listener. Otherwise the lifetime, discounted and premium nodes are rebuilt and saved, then
     * either reconciled with history in mode 2 or passed to listeners.
     */
    public void queryInAppProducts(final List<String> skus) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult result, List<SkuDetails> list) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                                if (containsGamePackage(list)) {
                                    if (listeners != null && listeners.skuListener != null) {
                                        listeners.skuListener.onSkuDetails(list);
                                    }
                                } else {
                                    // Variants are collected first and attached after the loop, so
                                    // list order does not matter.
                                    CatalogNode titleProduct = null;
                                    CatalogNode parentProduct = null;
                                    for (SkuDetails item : list) {
                                        if (item.getSku().equalsIgnoreCase("com.fel.premium.lifetime")) {
                                            // If the lifetime SKU is absent from the list, the
                                            // earlier lifetimeProduct is kept and receives the new
                                            // variants.
                                            lifetimeProduct = new CatalogNode(0, item.getSku(), null, null, item, null, false, false);
                                        }
                                        if (item.getSku().equalsIgnoreCase("com.fel.premium.lifetime.30off")) {
                                            titleProduct = new CatalogNode(0, item.getSku(), item, null, false, false);
                                        }
                                        if (item.getSku().equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                            parentProduct = new CatalogNode(0, item.getSku(), item, null, false, false);
                                        }
                                        if (AppUtils.isOnePremiumProduct(item.getSku())) {
                                            int id = AppUtils.getLanguageId2(contextRef.get());
                                            subscriptionProduct = new CatalogNode(id, item.getSku(), null, null, item, null, false, false);
                                        }
                                    }
                                    if (lifetimeProduct != null) {
                                        lifetimeProduct.setThirtyOff(titleProduct);
                                        lifetimeProduct.setFiftyOff(parentProduct);
                                    }
                                    database.saveSkuDetails(lifetimeProduct);
                                    if (subscriptionProduct != null) {
                                        database.saveSkuDetails(subscriptionProduct);
                                    }
                                    if (mode == 2) {
                                        // In mode 2, for a separate app with a logged-in user, a
                                        // status kind other than 5 clears the saved purchase and
                                        // forces a status refresh before history is queried.
                                        if (AppUtils.isSeparateApp(contextRef.get()) && AppUtils.isUserLoggedIn(contextRef.get())
                                                && database.refreshStatus(AppUtils.getLanguageId2(contextRef.get())).getKind() != 5) {
                                            database.savePurchase(null, null);
                                            database.forceRefreshStatus(AppUtils.getLanguageId2(contextRef.get()));
                                        }
                                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, BillingManager.this);
                                    } else {
                                        // Outside mode 2, listeners get the details directly and
                                        // no history is queried.
                                        if (listeners != null && listeners.skuListener != null) {
                                            listeners.skuListener.onSkuDetails(list);
                                        }
                                        if (listeners != null && listeners.purchaseUpdateListener != null) {
                                            listeners.purchaseUpdateListener.onProductUpdated(lifetimeProduct);
                                        }
                                    }
                                    // Signals the listener from refresh to go on to subscriptions;
                                    // the game-package path above does not reach this.
                                    if (listeners != null && listeners.connectionListener != null) {
                                        listeners.connectionListener.onDisconnected();
                                    }
                                }
                            } else {
                                notifyError(ProductType.IN_APP, "Error Code " + result.getResponseCode());
                            }
                        }
                    });
                } else {
                    notifyError(ProductType.IN_APP, "Billing Service Not Work Correct! Error Code: " + result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                notifyError(ProductType.IN_APP, "Billing Service Disconnected");
            }
        });
    }

    /**
     * Selects which listeners notifyError reaches.
     */
    public enum ProductType {
        LIFE_TIME, SUBSCRIPTIONS, IN_APP, ALL
    }

    /**
     * Receives subscription records from onPurchaseHistoryResponse, plus SUBSCRIPTIONS or ALL
     * errors.
     */
    public interface AvailableListener {
        void onError(String errorText);

        void onItemsLoaded(ArrayList<BillingProduct> products);
    }

    /**
     * Receives the lifetime node from queryInAppProducts or syncPurchases, plus LIFE_TIME or ALL
     * errors.
     */
    public interface PurchaseUpdateListener {
        void onError(String errorText);

        void onProductUpdated(CatalogNode item);
    }

    /**
     * Receives in-app details from queryInAppProducts, plus IN_APP or ALL errors.
     */
    public interface SkuListener {
        void onError(String errorText);

        void onSkuDetails(List<SkuDetails> list);
    }

    /**
     * Used by refresh: queryInAppProducts calls onDisconnected on success, and notifyError calls
     * onConnected on in-app errors.
     */
    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Told by processPurchase about each finished purchase, and about failed launches, failed
     * updates and failed server verification.
     */
    public interface PurchaseListener {
        void onPurchased(Purchase purchase);

        void onError(BillingResult result);
    }

    /**
     * Static accessors take the holder explicitly; setListener returns the value it stored.
     */
    public static class PurchaseListenerHolder {
        public PurchaseListener listener;

        public static PurchaseListener getListener(PurchaseListenerHolder value) {
            return value.listener;
        }

        public static PurchaseListener setListener(PurchaseListenerHolder holder, PurchaseListener value) {
            return holder.listener = value;
        }
    }

    /**
     * Bundle of the four screen callbacks; a null field means that event is not delivered.
     */
    public static class Listeners {
        public AvailableListener availableListener;
        public PurchaseUpdateListener purchaseUpdateListener;
        public SkuListener skuListener;
        public ConnectionListener connectionListener;

        public static ConnectionListener getConnectionListener(Listeners listeners) {
            return listeners.connectionListener;
        }

        public static ConnectionListener setConnectionListener(Listeners listeners, ConnectionListener value) {
            return listeners.connectionListener = value;
        }

        public static AvailableListener getAvailableListener(Listeners listeners) {
            return listeners.availableListener;
        }

        public static AvailableListener setAvailableListener(Listeners listeners, AvailableListener value) {
            return listeners.availableListener = value;
        }

        public static SkuListener getSkuListener(Listeners listeners) {
            return listeners.skuListener;
        }

        public static SkuListener setSkuListener(Listeners listeners, SkuListener value) {
            return listeners.skuListener = value;
        }

        public static PurchaseUpdateListener getPurchaseUpdateListener(Listeners listeners) {
            return listeners.purchaseUpdateListener;
        }

        public static PurchaseUpdateListener setPurchaseUpdateListener(Listeners listeners, PurchaseUpdateListener value) {
            return listeners.purchaseUpdateListener = value;
        }
    }

    /**
     * Runs PurchaseVerifier.verifyAll off the main thread. On success it records pending SKUs not
     * in the old-purchases set and, when type is 2, uploads their history records. The verifier is
     * held weakly.
     */
    public static class QueryPurchasesTask extends AsyncTask<Void, Void, Boolean> {
        public final WeakReference<PurchaseVerifier> keyCheckerRef;
        public final WeakReference<Context> contextRef;
        public final int type;

        public QueryPurchasesTask(PurchaseVerifier keyChecker, Context context, int type) {
            this.keyCheckerRef = new WeakReference<>(keyChecker);
            this.contextRef = new WeakReference<>(context);
            this.type = type;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // Returns false unless the verifier is still reachable and ready.
            if (keyCheckerRef != null && keyCheckerRef.get() != null && keyCheckerRef.get().isReady()) {
                return keyCheckerRef.get().verifyAll();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean && keyCheckerRef != null && keyCheckerRef.get() != null && keyCheckerRef.get().isReady()) {
                // Copies the pending SKUs so the loop works on its own list.
                ArrayList<String> pending = new ArrayList<>(keyCheckerRef.get().getPendingSkus());
                if (!pending.isEmpty()) {
                    Set<String> users = AppPreferences.getAllUserPurchasesOld(contextRef.get());
                    ArrayList<PurchaseHistoryRecord> records = new ArrayList<>();
                    for (String item : pending) {
                        // skus already recorded in the old purchase history are skipped
                        if (users == null || users.isEmpty() || !users.contains(item)) {
                            AppPreferences.addAllUserPurchases(contextRef.get(), item);
                            SkuInfo info = keyCheckerRef.get().getSkuInfo(item);
                            // Only SKUs whose info carries a history record are queued for upload;
                            // the SKU is recorded in preferences either way.
                            if (info != null && info.entry != null && info.entry.record != null) {
                                records.add(info.entry.record);
                            }
                        }
                    }
                    // type is the mode passed from startBillingSetup, so uploads happen only in
                    // mode 2.
                    if (!records.isEmpty() && type == 2) {
                        SubscriptionManager db = SubscriptionManager.getInstance(contextRef.get());
                        for (PurchaseHistoryRecord record : records) {
                            db.uploadPurchaseRecord(record);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to purchase, including the anonymous sign-in step.
     */
    public void launchPurchase(FragmentActivity activity, SkuDetails details) {
        purchase(activity, details);
    }

    /**
     * Loads the store details of these subscriptions (saved as records).
     */
    public void querySkus(List<String> skus) {
        // Through querySubscriptions this also requests subscription history and starts verifier
        // setup.
        querySubscriptions(skus);
    }
}
