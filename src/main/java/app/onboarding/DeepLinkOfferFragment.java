/*
 * Shows an offer screen for one product, records when and which product was shown, and lets the
 * user buy it or close it. The BillingProduct is handed in through setOffer before the view is
 * created. onViewCreated builds the views only when an offer is set, and setupOfferViews wires the
 * close button and two purchase targets; onResume adds the back key. Buying goes through the
 * shared BillingManager. A purchase, close or back press all end in completeOffer, which posts an
 * ActionEvent on the default EventBus and removes the fragment one second later.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.norvotix.french6000.R;

import java.text.NumberFormat;

import app.dashboard3.BaseSignInActivity;
import app.dialog.InfoDialog;
import app.events.ActionEvent;
import app.model.BillingProduct;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ClickHelper;
import org.greenrobot.eventbus.EventBus;

public class DeepLinkOfferFragment extends Fragment {

    /**
     * Must be set through setOffer before onViewCreated runs; when it is null, the inflated layout
     * is left unfilled, its buttons are not wired, and nothing is stored in preferences.
     */
    public BillingProduct offer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_deep_link_handler_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (offer != null) {
            setupOfferViews(view);
            // Stores the network time, the offer's SKU and a fixed 0 as the last argument;
            // DiscountOfferFragment makes the same call with its computed discount percentage.
            AppPreferences.setDeepLinkOffer(getContext(), AppUtils.getNetworkTime(), offer.getSku(), 0);
        }
    }

    /**
     * Does nothing once the fragment is detached. This uses plain commit, while
     * DiscountOfferFragment.dismiss uses commitAllowingStateLoss.
     */
    public final void dismiss() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(DeepLinkOfferFragment.this).commit();
        }
    }

    public void setOffer(BillingProduct offer) {
        this.offer = offer;
    }

    /**
     * Shared exit path for close, back and a successful purchase. The event is posted at once, and
     * the removal runs 1000 ms later on a Handler. Nothing happens when the fragment has no
     * activity.
     */
    public final void completeOffer() {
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

    /**
     * Returns early without an activity or an inflater service. Otherwise it reads
     * offer.getDetails() without a null check, so the offer must carry details.
     */
    public final void setupOfferViews(View view) {
        if (getActivity() == null) {
            return;
        }
        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inf == null) {
            return;
        }
        RelativeLayout one_time_offer_price_container = view.findViewById(R.id.one_time_offer_price_container);
        // Clears earlier children first, so a second call leaves one price layout, not two.
        one_time_offer_price_container.removeAllViewsInLayout();
        // The layout is inflated with no parent, so its root layout params are dropped; addView
        // then supplies match-parent width and wrap-content height.
        View priceContent = inf.inflate(R.layout.onboarding_deep_link_offer_type_2, null, false);
        one_time_offer_price_container.addView(priceContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View one_time_offer_cross_element = view.findViewById(R.id.closeBtn);
        new ClickHelper(one_time_offer_cross_element, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View clicked) {
                completeOffer();
                return false;
            }
        });

        //word count
        TextView words_text = view.findViewById(R.id.wordsTxt);
        // The fixed total of 6000 is formatted for the default locale before it goes into the
        // string, e.g. 6,000 under an English locale.
        String wordstxt = getString(R.string.one_time_offer_text_5, NumberFormat.getInstance().format((long) 6000));
        words_text.setText(wordstxt);

        // Fills the bottom text with the localized price string from the product details.
        String only_this_price = getString(R.string.deep_link_trial_offer_text_2, offer.getDetails().getPrice());

        TextView one_time_offer_price_at_bottom = view.findViewById(R.id.one_time_offer_price_at_bottom);
        one_time_offer_price_at_bottom.setText(only_this_price);

        // One listener serves both the OK button and the whole price container. Each tap launches
        // the billing flow for the offer's details and then installs a new purchase listener on
        // the shared manager.
        ClickHelper.ClickListener purchaseNow = new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View clicked) {
                BillingManager billingManager = BillingManager.getInstance(getContext());
                billingManager.launchPurchase(getActivity(), offer.getDetails());
                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchased(Purchase purchase) {
                        // The trial-subscribed log is sent only when the host is a
                        // BaseSignInActivity; the offer is completed either way.
                        if(getContext() != null && getContext() instanceof BaseSignInActivity) {
                            ((BaseSignInActivity) getContext()).logTrialSubscribed();
                        }
                        completeOffer();
                    }

                    @Override
                    public void onError(BillingResult e) {
                        // A user cancellation shows nothing. Any other error shows a dialog with
                        // the billing debug message, but only while the fragment still has a
                        // context.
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

            // The root view must be focusable in touch mode and hold focus, or the key listener
            // gets no events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Matching only ACTION_UP makes one back press trigger once instead of on both
                    // down and up. The event is consumed; other keys pass through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        completeOffer();
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
