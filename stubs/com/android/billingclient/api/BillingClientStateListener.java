// Stand-in (not the real Play Billing library, whose 3.x API the code uses and no registry serves): part of a
// billing stand-in that answers unpaid (see BillingClient).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
