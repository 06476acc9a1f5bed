/*
 * Presents a time-limited subscription offer: showOffer inflates the layout, logs the promotion
 * view and queries two subscription products through the shared BillingManager. When exactly two
 * products load and the Activity is still alive, the dialog is shown and populatePrices fills the
 * price texts, computes a rounded discount, starts a 24-hour countdown from a stored start time
 * and wires the cancel, close and purchase actions. Each of those actions notifies the optional
 * HotOfferListener and stops the countdown; purchase also launches the billing flow, which posts
 * course events on success. createRetryListener rebuilds the offer on a fresh Dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.List;

import app.events.ActionEvent;
import app.dashboard3.BaseSignInActivity;
import app.model.BillingProduct;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ClickHelper;
import app.util.CountdownTimer;
import app.events.CourseEvent;

public class HotOfferDialog {
    public Dialog dialog;
    public Context context;

    public CountdownTimer countdownTimer;
    public ListenerHolder listenerHolder;

    /**
     * Wraps the listener so the dialog callbacks look it up when they fire, which lets setListener
     * be called before or after showOffer.
     */
    public static class ListenerHolder {
        public HotOfferListener listener;
    }

    public interface HotOfferListener {
        /**
         * The returned value is ignored by every caller in this class.
         */
        boolean onAction();
    }

    public ListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * The context must be an Activity, and a FragmentActivity for purchases, because showOffer,
     * the retry listener and launchPurchase cast it.
     */
    public HotOfferDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * Stops the countdown before dismissing so it no longer runs after the dialog closes; used by
     * the timer's finish callback and by the retry listener.
     */
    public void dismissDialog() {
        if (countdownTimer != null) {
            countdownTimer.stop();
        }
        dialog.dismiss();
    }

    /**
     * Requires showOffer to have set the content view first, since every view here is looked up in
     * it. profitableProduct only supplies the monthly price used in the discount; chipProduct is
     * the product that is shown, priced and bought.
     */
    public final void populatePrices(BillingProduct profitableProduct, BillingProduct chipProduct) {
        TextViewCustom supportTxt = dialog.findViewById(R.id.supportTxt);
        TextViewCustom bestSellerTxtInfo = dialog.findViewById(R.id.bestseller_discount);
        TextViewCustom priceTotalTxt = dialog.findViewById(R.id.price_total_txt);
        TextViewCustom priceTxt = dialog.findViewById(R.id.price_txt);
        TextViewCustom availableTxt = dialog.findViewById(R.id.available_txt);
        TextViewCustom subscribeTxt = dialog.findViewById(R.id.subscribe_button_txt);
        TextViewCustom perMonthTxt = dialog.findViewById(R.id.per_month_txt);

        LinearLayout closeBtn = dialog.findViewById(R.id.close_btn);
        LinearLayout purchaseBtn = dialog.findViewById(R.id.purchase_btn);

        String currencySymbol = chipProduct.getDetails().getPriceCurrencyCode();
        String chipProductPrice = String.valueOf(AppUtils.getSkuPriceValue(context, chipProduct.getDetails()));
        int priceLength = chipProduct.getCount();

        supportTxt.setText(context.getResources().getString(R.string.store_courses_unlock_support_levels, AppUtils.formatDuration(context, currencySymbol, Long.valueOf(chipProductPrice), 12)));

        perMonthTxt.setText("/" + context.getResources().getString(R.string.month_text_singular));
        long componentMonthPrice = profitableProduct.getDetails().getPriceAmountMicros();
        // Monthly cost of chipProduct, its price value treated as micros and spread over 12
        // months, as a percentage of the monthly product's price. Example: 60,000,000 and
        // 10,000,000 micros give 60 / 12 = 5, then 5 / 10 * 100 = 50.
        double financialEfficiencyRatio = AppUtils.getSkuPriceValue(context, chipProduct.getDetails()) / 1000000f / 12f / (componentMonthPrice / 1000000f) * 100f;
        // Rounds the ratio to the nearest multiple of 5 and shows the remainder of 100 as the
        // discount: 50 gives 100 - 10 * 5 = 50%; 67.3 gives round(13.46) = 13, so 100 - 65 = 35%.
        int calcDiscount = 100 - ((Math.round((float) financialEfficiencyRatio / 5f)) * 5);

        bestSellerTxtInfo.setText(context.getResources().getString(R.string.store_courses_bestseller_discount, calcDiscount + "%"));
        subscribeTxt.setText(context.getResources().getString(R.string.store_courses_subscribe_title));

        priceTxt.setText(AppUtils.formatDuration(context, currencySymbol, Long.valueOf(chipProductPrice), priceLength));
        priceTotalTxt.setText(AppUtils.getSkuLabel(context, chipProduct.getDetails()));

        // The stored value is used as the offer's start time in milliseconds, and the end is
        // 86,400,000 ms after it.
        long hotOfferTimeoutDuration = AppPreferences.getHotOffer(context);
        long hotOfferTimeoutEnd = hotOfferTimeoutDuration + (1000 * 60 * 60 * 24); // +24 hours

        // The timer writes into availableTxt and, when it finishes, closes the dialog through
        // dismissDialog.
        countdownTimer = new CountdownTimer(context, availableTxt, hotOfferTimeoutDuration, hotOfferTimeoutEnd);
        countdownTimer.setListener(new CountdownTimer.TimerListener() {
            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
        countdownTimer.start();

        // Fires on back press, because showOffer turned off outside-touch cancelling. The dialog
        // closes itself, so only the listener and the timer need handling here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listenerHolder != null && listenerHolder.listener != null) {
                    listenerHolder.listener.onAction();
                }
                if (countdownTimer != null) {
                    countdownTimer.stop();
                }
            }
        });

        // Close notifies the listener, stops the timer and dismisses with the animation.
        // Dismissing does not fire the cancel listener, so onAction runs only once.
        new ClickHelper(closeBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (listenerHolder != null && listenerHolder.listener != null) {
                    listenerHolder.listener.onAction();
                }
                if (countdownTimer != null) {
                    countdownTimer.stop();
                }
                new DialogVisibilityHelper().setDialogVisible(false, dialog);
                return false;
            }
        });

        // Takes the same steps as close, then starts buying chipProduct; the dialog is already
        // dismissed when the billing flow opens.
        new ClickHelper(purchaseBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (listenerHolder != null && listenerHolder.listener != null) {
                    listenerHolder.listener.onAction();
                }
                if (countdownTimer != null) {
                    countdownTimer.stop();
                }
                new DialogVisibilityHelper().setDialogVisible(false, dialog);
                launchPurchase(context, chipProduct);
                return false;
            }
        });
    }

    /**
     * Casts the context to FragmentActivity for the billing flow and does nothing for a null
     * product. The purchase listener is registered after purchase() is called; on a successful
     * purchase it posts a CourseEvent and an ActionEvent on the default EventBus.
     */
    public final void launchPurchase(Context context, BillingProduct billingProduct) {
        BillingManager billingManager = BillingManager.getInstance(context);
        if (billingProduct != null) {
            billingManager.purchase((androidx.fragment.app.FragmentActivity) context, billingProduct.getDetails());

            billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                @Override
                public void onPurchased(Purchase purchase) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(1));
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                }

                @Override
                public void onError(com.android.billingclient.api.BillingResult paymentResponse) {
                }
            });
        }
    }

    // true - show with the open/close animation | false - plain show
    public void showOffer(boolean reset) {
        // requestWindowFeature must come before setContentView, so this method can run only once
        // per Dialog; the retry listener creates a new Dialog before calling it again.
        if (!((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_hot_offer_layout);

            // Outside touches do not close the offer, but back still cancels it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            LinearLayout description = dialog.findViewById(R.id.descriptionContainer);

            AppUtils.updateStoreLabels(context, description, false, false, 0, false, false);

            RelativeLayout switcherContainer = dialog.findViewById(R.id.switcherContainer);

            if (switcherContainer != null) {
                switcherContainer.setVisibility(View.GONE);
            }

            // Logs the promotion view only when the host is a BaseSignInActivity.
            if (context instanceof BaseSignInActivity) {
                ((BaseSignInActivity) context).logViewPromotion("Premium Hot Offer");
            }

            BillingManager billingManager = BillingManager.getInstance(context);

            // The listener is set before the query so the load callback is in place. The dialog is
            // shown only from this callback, after loading, and only when exactly two items
            // arrive; any other count or an error shows nothing.
            billingManager.setAvailableListener(new BillingManager.AvailableListener() {
                @Override
                public void onItemsLoaded(ArrayList<BillingProduct> items) {

                    // The Activity may have finished while the query was pending.
                    if (!((Activity) context).isFinishing() && items != null) {
                        if (items.size() == 2) {

                            if (reset) {
                                new DialogVisibilityHelper().setDialogVisible(true, dialog);
                            } else {
                                dialog.show();
                            }

                            // Index 1 becomes profitableProduct, the monthly price base, and index
                            // 0 becomes chipProduct, the product offered and purchased.
                            populatePrices(items.get(1), items.get(0)); //0 -> es una subscripcion 30reduccion, 1 -> es una subscripcion 1 month
                        }
                    }
                }

                @Override
                public void onError(String error) {
                }
            });

            // The load callback reads the results by index, relying on them arriving in this
            // order: the discounted 12-month subscription first, the monthly one second.
            List<String> products = new ArrayList<>();
            products.add("com.fel.all.subscription.12month.30off");
            products.add("com.fel.all.subscription.1month");

            billingManager.querySubscriptions(products);
        }
    }

    /**
     * Creates the holder on first use; a later call replaces the listener.
     */
    public void setListener(HotOfferListener listener) {
        getOrCreateListenerHolder().listener = listener;
    }

    /**
     * Closes a showing offer, stopping its timer, then, if the Activity is alive, rebuilds the
     * offer on a new Dialog and shows it without the animation.
     */
    public DismissListener createRetryListener() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dismissDialog();
                }
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context);
                    showOffer(false);
                }
            }
        };
    }
}
