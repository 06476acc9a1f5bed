/*
 * Receives the result of initBilling's product query. On an error it dismisses the progress dialog
 * and shows the message. Given a non-empty product list, it builds the BuyHintsDialog on the
 * activity, restores its saved state and marks the dialog as showing. Every dialog step is skipped
 * once the activity has been collected.
 */
package com.norvotix.activities.baseGames;

import app.dialog.BuyHintsDialog;
import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.french6000.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.util.BillingManager;

public class ProductQueryCallback implements BillingManager.SkuListener {
    public final AbstractActivity activity;
    public final WeakReference<AbstractActivity> reference;
    public final DelayedProgressDialog progress;
    public final BillingManager billing;

    public ProductQueryCallback(AbstractActivity activity, WeakReference<AbstractActivity> reference, DelayedProgressDialog progress, BillingManager billing) {
        this.activity = activity;
        this.reference = reference;
        this.progress = progress;
        this.billing = billing;
    }

    @Override
    public void onError(String error) {
        if (reference.get() != null) {
            progress.dismiss();

            InfoDialog dialog = new InfoDialog();
            dialog.showInfo(reference.get(), activity.getResources().getString(R.string.dialog_wrong_title), activity.getResources().getString(R.string.dialog_wrong_message, error));
        }
        new StringBuilder().append("onQueryError: ").append(error);
    }

    @Override
    public void onSkuDetails(List<SkuDetails> skuDetails) {
        // A dialog is built only from a non-empty list.
        if (skuDetails != null && !skuDetails.isEmpty()) {
            if (reference.get() != null) {
                new StringBuilder().append("onQueryInAppEnd: ").append(skuDetails.size());

                progress.dismiss();
                // The dialog receives its own copy of the product list.
                activity.hintsDialog = new BuyHintsDialog(reference.get(), new ArrayList<>(skuDetails), activity.isUserSignedIn());
                activity.hintsDialog.handleState(activity.hintsDialogState);
                activity.hintsDialog.setPurchaseListener(new ProductSelectionListener(this));
                // Blocks further initBilling calls and makes onSaveInstanceState record the dialog
                // state.
                activity.hintsByDialog = true;
            }
        }
    }
}
