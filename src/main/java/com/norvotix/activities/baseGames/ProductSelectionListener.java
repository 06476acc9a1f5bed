/*
 * Both outcomes reset the dialog state to 1 and clear hintsByDialog, so saved state no longer
 * reopens billing; a purchase then launches the billing flow.
 */
package com.norvotix.activities.baseGames;

import com.android.billingclient.api.SkuDetails;

import app.dialog.BuyHintsDialog;

public class ProductSelectionListener implements BuyHintsDialog.PurchaseListener {
    public final ProductQueryCallback productQuery;

    public ProductSelectionListener(ProductQueryCallback productQuery) {
        this.productQuery = productQuery;
    }

    @Override
    public boolean onPurchase(SkuDetails item) {
        productQuery.activity.hintsDialogState = 1;
        productQuery.activity.hintsByDialog = false;
        //launch purchase process
        productQuery.activity.purchaseSkuDetails(productQuery.billing, item);
        return false;
    }

    @Override
    public boolean onCancel2() {
        productQuery.activity.hintsDialogState = 1;
        productQuery.activity.hintsByDialog = false;
        return false;
    }
}
