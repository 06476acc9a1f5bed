package onboarding.model;

import com.android.billingclient.api.SkuDetails;

/**
 * One plan on the welcome paywall: type 1 monthly, 2 yearly, 3 lifetime; its SKU, price, the price
 * it is compared with and the discount in percent; whether it is the chosen one.
 */
public class OfferItem {

    private final int type;
    private final SkuDetails skuDetails;
    private final String price;
    private final String oldPrice;
    private final int discountPercent;
    private boolean selected;

    public OfferItem(int type, SkuDetails skuDetails, String price, boolean selected) {
        this(type, skuDetails, price, "", 0, selected);
    }

    public OfferItem(int type, SkuDetails skuDetails, String price, String oldPrice, int discountPercent, boolean selected) {
        this.type = type;
        this.skuDetails = skuDetails;
        this.price = price;
        this.oldPrice = oldPrice;
        this.discountPercent = discountPercent;
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceText() {
        return price;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
