/*
 * Shows a discounted product next to its struck-through regular price and the discount percentage,
 * and lets the user buy the discounted SKU or close the screen. Both SkuDetails are set before the
 * view is created. onViewCreated builds the views only when both are present, and setupOfferViews
 * records the shown SKU and percentage in preferences. A close, back press or successful purchase
 * all end in closeOffer, which posts an ActionEvent and removes the fragment after one second.
 * When the view is destroyed, a rate notification is scheduled if the screen came from main
 * without a purchase, and a MainActivity host shows its bottom navigation again.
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.text.NumberFormat;

import app.dialog.InfoDialog;
import app.events.ActionEvent;
import app.notifications.NotificationScheduler;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ClickHelper;
import org.greenrobot.eventbus.EventBus;

public class DiscountOfferFragment extends Fragment {

    /**
     * originalSku supplies the struck-through regular price, and discountSku supplies the price
     * shown and the product that is bought. setupOfferViews reads both without null checks, which
     * is why onViewCreated requires both to be set.
     */
    public SkuDetails originalSku, discountSku;

    /**
     * purchased is set by the purchase callback, and fromMain is set through setFromMain.
     * onDestroyView reads them together.
     */
    public boolean purchased = false, fromMain = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_deep_link_handler_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (originalSku != null && discountSku != null) {
            setupOfferViews(view);
        }
    }

    public final void dismiss() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the removal go through even when the one-second delay
            // ends after the activity has saved its state.
            getActivity().getSupportFragmentManager().beginTransaction().remove(DiscountOfferFragment.this).commitAllowingStateLoss();
        }
    }

    public void setOriginalSku(SkuDetails originalSku) {
        this.originalSku = originalSku;
    }

    public void setDiscountSku(SkuDetails discountSku) {
        this.discountSku = discountSku;
    }

    public void setFromMain(boolean fromMain) {
        this.fromMain = fromMain;
    }

    /**
     * Same exit path as the deep-link offer: the event goes out first and the removal comes one
     * second later. Nothing happens when the fragment is detached.
     */
    public final void closeOffer() {
        if (getActivity() != null) {
            EventBus.getDefault().post(new ActionEvent(9));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 1000);
        }
    }

    public final void setupOfferViews(View view) {
        if (getActivity() == null) {
            return;
        }
        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inf == null) {
            return;
        }
        RelativeLayout one_time_offer_price_container = view.findViewById(R.id.one_time_offer_price_container);
        // Clears earlier children so repeated setup shows one price layout. This screen uses the
        // type 3 price layout, where the deep-link offer uses type 2.
        one_time_offer_price_container.removeAllViewsInLayout();
        View priceContent = inf.inflate(R.layout.onboarding_deep_link_offer_type_3, null, false);
        one_time_offer_price_container.addView(priceContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View one_time_offer_cross_element = view.findViewById(R.id.closeBtn);

        new ClickHelper(one_time_offer_cross_element, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View clicked) {
                closeOffer();
                return false;
            }
        });

        //word count
        TextView words_text = view.findViewById(R.id.wordsTxt);
        // Same locale-formatted fixed word total as the deep-link offer.
        String wordstxt = getString(R.string.one_time_offer_text_5, NumberFormat.getInstance().format((long) 6000));

        words_text.setText(wordstxt);

        //prices
        TextView discount_price = view.findViewById(R.id.one_time_offer_price_text_top_2);
        // getDimensionPixelSize returns pixels, which pxToDp converts. The one-argument
        // setTextSize treats the resulting number as sp.
        discount_price.setTextSize(AppUtils.pxToDp(getResources().getDimensionPixelSize(R.dimen.medium_text_size)));
        discount_price.setText(discountSku.getPrice());
        TextView original_price = view.findViewById(R.id.one_time_offer_price_text_top_4);
        SpannableString spanString = new SpannableString(originalSku.getPrice());
        // The strikethrough spans the whole original price, from index 0 to the string's length,
        // and is exclusive at both ends.
        spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        original_price.setText(spanString);
        //percentage
        TextView discount_percent = view.findViewById(R.id.one_time_offer_price_text_percent);
        // A result of 0 leaves the percent label as the layout defines it. Any other value is
        // shown with a minus and a percent sign, e.g. 40 becomes -40%.
        int difference = AppUtils.getDiscountPercent(originalSku, discountSku);
        if (difference != 0) {
            discount_percent.setText("-" + difference + "%");
        }
        // Unlike the deep-link offer, the stored record holds the discounted SKU and the computed
        // percentage, even when that percentage is 0.
        AppPreferences.setDeepLinkOffer(getContext(), AppUtils.getNetworkTime(), discountSku.getSku(), difference);

        // Shared by the OK button and the price container. Each tap launches the discounted SKU
        // and then replaces the shared BillingManager's purchase listener.
        ClickHelper.ClickListener purchaseNow = new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View clicked) {
                BillingManager billingManager = BillingManager.getInstance(getContext());
                billingManager.launchPurchase(getActivity(), discountSku);
                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchased(Purchase purchase) {
                        // Set before closeOffer, so onDestroyView, which runs after the delayed
                        // removal, skips the rate notification.
                        purchased = true;
                        closeOffer();
                    }

                    @Override
                    public void onError(BillingResult e) {
                        // A user cancellation is silent. Other errors show a dialog with the
                        // billing debug message while a context exists.
                        if (getContext() != null && e.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                            InfoDialog dialog = new InfoDialog();
                            dialog.showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title), getResources().getString(R.string.dialog_wrong_message, e.getDebugMessage()));
                        }
                    }
                });
                return false;
            }
        };
        new ClickHelper(view.findViewById(R.id.one_time_offer_button_ok), true).setClickListener(purchaseNow);
        new ClickHelper(view.findViewById(R.id.one_time_offer_price_container), true).setClickListener(purchaseNow);


    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {

            // Focus is needed for the key listener to receive the back key. Its release closes the
            // offer and is consumed.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeOffer();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getActivity is still set in onDestroyView, because only the view is being torn down at
        // this point.
        if (fromMain && !purchased) {
            NotificationScheduler scheduler = new NotificationScheduler();
            scheduler.scheduleRateNotification(getActivity());
        }
        // The bottom navigation comes back for any MainActivity host, whether or not a purchase
        // happened.
        if(getContext() != null && getContext() instanceof MainActivity){
            ((MainActivity)getContext()).showBottomNavigation();
        }
    }
}
