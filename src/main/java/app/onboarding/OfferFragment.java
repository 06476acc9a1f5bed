/*
 * Shows a one-time subscription offer that sets a regular product against a discounted selected
 * product, and starts the purchase through BillingManager. Callers set both products, and
 * optionally trackClose, before the view is created; onViewCreated then fills the offer through
 * populateOffer, and does nothing if either product is missing. Closing by the close button, the
 * back key or a successful purchase posts an ActionEvent and removes the fragment a second later.
 * On view destruction, a rate notification is scheduled if close tracking is on and nothing was
 * bought, and MainActivity's bottom navigation is shown again.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.text.NumberFormat;

import app.dashboard3.BaseSignInActivity;
import app.dialog.InfoDialog;
import app.events.ActionEvent;
import app.model.BillingProduct;
import app.notifications.NotificationScheduler;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ClickHelper;

public class OfferFragment extends Fragment
{
    /**
     * primaryProduct supplies the struck-through regular price; selectedProduct supplies the
     * offered price, the SKU that is bought and the period wording.
     */
    public BillingProduct primaryProduct, selectedProduct;
    /**
     * Set by a successful purchase so that onDestroyView skips the rate notification.
     */
    public boolean purchased = false;
    public boolean trackClose = false;
    /**
     * Months used when formatting the bottom price lines: 6 for the one SKU string checked in
     * setSelectedProduct, 12 for any other.
     */
    public int offerMonths;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (trackClose && !purchased)
        {
            NotificationScheduler scheduler = new NotificationScheduler();
            scheduler.scheduleRateNotification(getActivity());
        }

        if (getContext() != null && getContext() instanceof MainActivity) ((MainActivity) getContext()).showBottomNavigation();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() != null)
        {
            // The root view has to be focusable and focused to get the back key, which goes down
            // the same close path as the close button.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        onCloseClicked();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.onboarding_deep_link_handler_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (primaryProduct == null || selectedProduct == null) return;

        populateOffer(view);
    }

    public final void dismiss()
    {
        // commitAllowingStateLoss lets the removal proceed even when it runs after the activity
        // has saved its state, which the one-second delay in onCloseClicked makes possible.
        if (getActivity() != null) getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public final void onCloseClicked()
    {
        if (getActivity() != null)
        {
            // The event is posted at once on the default EventBus, while removal waits 1000 ms on
            // a Handler bound to the calling thread's Looper; nothing happens when detached.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(9));
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    dismiss();
                }
            }, 1000);
        }
    }

    public final void populateOffer(View rootView)
    {
        if (getActivity() == null) return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) return;

        RelativeLayout offerLayout = rootView.findViewById(R.id.one_time_offer_price_container);

        // Clearing the container first means a repeated call replaces the offer layout instead of
        // stacking a second copy.
        offerLayout.removeAllViewsInLayout();
        offerLayout.addView(inflater.inflate(R.layout.onboarding_deep_link_offer_type_1, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View closeBtn = rootView.findViewById(R.id.closeBtn);

        new ClickHelper(closeBtn, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                onCloseClicked();
                return false;
            }
        });

        TextView wordsCount = rootView.findViewById(R.id.wordsTxt);

        wordsCount.setText(getString(R.string.one_time_offer_text_5, NumberFormat.getInstance().format(6000)));

        TextView discountedPriceTxt = rootView.findViewById(R.id.oldPriceTxt);
        SpannableString spannablePrice = null;

        try
        {
            // The regular price is built from primaryProduct's currency code and micro-unit amount
            // (Play Billing micros, so 9990000 means 9.99) with multiplier 1; any exception leaves
            // the label's layout text without strikethrough.
            spannablePrice = new SpannableString(AppUtils.formatPriceMultiplied(getActivity(), primaryProduct.getDetails().getPriceCurrencyCode(), primaryProduct.getDetails().getPriceAmountMicros(), 1));
            spannablePrice.setSpan(new StrikethroughSpan(), 0, spannablePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        catch (Exception e) {}

        if (spannablePrice != null) discountedPriceTxt.setText(spannablePrice);

        TextView discountedPriceValueTxt = rootView.findViewById(R.id.newPriceTxt);

        discountedPriceValueTxt.setText(AppUtils.getSkuLabel(getContext(), selectedProduct.getDetails()));

        TextView pricePeriod = rootView.findViewById(R.id.periodTxt);

        // The period suffix uses one_time_offer_text_11 for the SKU that gives 6 offer months and
        // one_time_offer_text_10 for every other SKU.
        pricePeriod.setText("/" + getResources().getString(selectedProduct.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off") ?
                R.string.one_time_offer_text_11 : R.string.one_time_offer_text_10));

        TextView percentDesc = rootView.findViewById(R.id.percentOffTxt);
        int discount = AppUtils.getDiscountFromPrices(getContext(), primaryProduct.getDetails(), selectedProduct.getDetails());

        // The percentage is only set when the discount is positive, so a zero or negative result
        // leaves the layout's own text.
        if (discount > 0) percentDesc.setText("-" + discount + "%");

        // Each time the offer is filled, the selected SKU, the discount and the current network
        // time are saved as the deep link offer.
        AppPreferences.setDeepLinkOffer(getContext(), AppUtils.getNetworkTime(), selectedProduct.getSku(), discount);

        TextView bottomPrices = rootView.findViewById(R.id.one_time_offer_price_at_bottom);

        // Both bottom figures format the selected product over offerMonths: first the value from
        // getSkuPriceValue, then the raw micro-unit amount; only the template string differs by
        // SKU.
        bottomPrices.setText(selectedProduct.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off") ?
                getResources().getString(R.string.one_time_offer_6m_bottom_prices,
                    AppUtils.formatDuration(getActivity(), selectedProduct.getDetails().getPriceCurrencyCode(), AppUtils.getSkuPriceValue(getContext(), selectedProduct.getDetails()), offerMonths),
                    AppUtils.formatDuration(getActivity(), selectedProduct.getDetails().getPriceCurrencyCode(), selectedProduct.getDetails().getPriceAmountMicros(), offerMonths)) :
                getResources().getString(R.string.one_time_offer_bottom_prices,
                        AppUtils.formatDuration(getActivity(), selectedProduct.getDetails().getPriceCurrencyCode(), AppUtils.getSkuPriceValue(getContext(), selectedProduct.getDetails()), offerMonths),
                        AppUtils.formatDuration(getActivity(), selectedProduct.getDetails().getPriceCurrencyCode(), selectedProduct.getDetails().getPriceAmountMicros(), offerMonths)));

        // Shared by the OK button and the price container, so tapping either one starts the same
        // purchase.
        ClickHelper.ClickListener buyClick = new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                BillingManager billingManager = BillingManager.getInstance(getContext());

                billingManager.purchase(getActivity(), selectedProduct.getDetails());

                billingManager.setPurchaseListener(new BillingManager.PurchaseListener()
                {
                    @Override
                    public void onPurchased(Purchase purchase)
                    {
                        // Marking the purchase before closing keeps onDestroyView from scheduling
                        // the rate notification.
                        purchased = true;

                        // The trial event is logged only when the context is a BaseSignInActivity.
                        if (getContext() != null && getContext() instanceof BaseSignInActivity) ((BaseSignInActivity) getContext()).logTrialSubscribed();
                        onCloseClicked();
                    }

                    @Override
                    public void onError(BillingResult result)
                    {
                        // Response code 1 is USER_CANCELED in Play Billing, so a cancelled
                        // purchase shows no dialog; other errors show their debug message in an
                        // info dialog.
                        if (getContext() == null || result.getResponseCode() == 1) return;

                        new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title),
                                getResources().getString(R.string.dialog_wrong_message, result.getDebugMessage()));
                    }
                });

                return false;
            }
        };

        View btnOk = rootView.findViewById(R.id.one_time_offer_button_ok);

        new ClickHelper(btnOk, true).setClickListener(buyClick);

        View pricesContainer = rootView.findViewById(R.id.pricesContainer);

        new ClickHelper(pricesContainer, true).setClickListener(buyClick);
    }

    public void setPrimaryProduct(BillingProduct product)
    {
        this.primaryProduct = product;
    }

    public void setSelectedProduct(BillingProduct product)
    {
        this.selectedProduct = product;
        // Requires a non-null product; the SKU comparison ignores case.
        this.offerMonths = product.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off") ? 6 : 12;
    }

    public void setTrackClose(boolean trackClose)
    {
        this.trackClose = trackClose;
    }
}
