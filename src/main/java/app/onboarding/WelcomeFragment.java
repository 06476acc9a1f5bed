/*
 * Shows the onboarding paywall: a benefits carousel that keeps scrolling, a list of purchase
 * offers built from store products, and buttons to buy, close, or open the terms and privacy
 * pages. loadOffers turns the configured product ids into OfferItems and may preselect a SKU in
 * selectedSku, and tapping an offer moves the selection and changes the continue label. The
 * continue button starts a purchase through the BillingManager singleton. A completed purchase and
 * the close button both end in proceedWithPlan, which passes the configured plan to the hosting
 * SplashActivity and starts the data download.
 */
package app.onboarding;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.SpeedyHorizontalLinearLayoutManager;

import app.dialog.InfoDialog;
import app.model.BillingProduct;
import app.model4.CatalogNode;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.BillingManager;
import app.util.ClickHelper;
import app.util.ConfigFactory;

import onboarding.OnboardingAnswerAdapter;
import onboarding.OnboardingWelcomeAdapter;

import onboarding.model.BenefitItem;
import onboarding.model.OfferItem;

import java.util.ArrayList;

public class WelcomeFragment extends Fragment {

    /**
     * Offer rows shown in offersRecycler. The click listener changes their selected flags in place
     * and the adapter was given this same list, so it has to stay the list passed to
     * OnboardingAnswerAdapter.
     */
    public ArrayList<OfferItem> offers = new ArrayList<>();
    /**
     * SKU that the continue button purchases. loadOffers sets it for the type 2 offer and each tap
     * on an offer row replaces it; it stays null if neither happens.
     */
    public SkuDetails selectedSku;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_welcome_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything that needs resources or a context sits inside this check; the close button
        // further down is wired even without a context.
        if(getContext() != null) {

            TextView continueTxt = view.findViewById(R.id.continueTxt);
            TextView premiumText = view.findViewById(R.id.offerDescription);

            final String premiumString = getResources().getString(R.string.premium_screen_type2_text_2, "\uD83D\uDC51");// crown emoji
            premiumText.setText(premiumString);

            final ArrayList<BenefitItem> benefits = buildBenefits();

            final RecyclerView benefitsRecycler = view.findViewById(R.id.horizontalRecycler);

            SpeedyHorizontalLinearLayoutManager layoutManager = new SpeedyHorizontalLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            benefitsRecycler.setLayoutManager(layoutManager);

            OnboardingWelcomeAdapter onboardingWelcomeAdapter = new OnboardingWelcomeAdapter(getContext(), benefits);
            benefitsRecycler.setAdapter(onboardingWelcomeAdapter);

            // Starts in the middle of the repeated list, for example position 30000 of 60000
            // items. After 200 ms it smooth-scrolls toward the last item, so the carousel drifts
            // for a long time without reaching an end.
            benefitsRecycler.scrollToPosition(benefits.size() / 2);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    benefitsRecycler.smoothScrollToPosition(benefits.size() - 1);
                }
            }, 200);

            // Each time scrolling stops, including after the user drags the carousel, the scroll
            // toward the last item is restarted so the carousel keeps moving.
            benefitsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    String updateRV = "" + newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        benefitsRecycler.smoothScrollToPosition(benefits.size() - 1);
                    }
                }
            });

            LinearLayout continueBtn = view.findViewById(R.id.continueBtn);
            RecyclerView offersRecycler = view.findViewById(R.id.offersRecycler);
            TextView termsText = view.findViewById(R.id.termsTxt);
            TextView privacyText = view.findViewById(R.id.privacyTxt);

            offersRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            offers = loadOffers();
            OnboardingAnswerAdapter offersAdapter = new OnboardingAnswerAdapter(getContext(), offers);
            offersRecycler.setAdapter(offersAdapter);

            // Nested scrolling is turned off so the offer list moves with the surrounding layout
            // instead of scrolling on its own.
            offersRecycler.setNestedScrollingEnabled(false);

            offersAdapter.setListener(new OnboardingAnswerAdapter.OnAnswerClickListener() {
                @Override
                public void onAnswerClick(View view, int position) {
                    // Exactly one offer ends up selected: the tapped row is marked, every other
                    // row is cleared and the whole list is redrawn. The continue label fades to
                    // the yearly text with that row's price for type 2, or to the plain continue
                    // text otherwise.
                    for (int i = 0; i < offers.size(); i++) {
                        if (i == position) {
                            offers.get(i).setSelected(true);
                            // type 2 is the yearly offer
                            String text = offers.get(i).getType() == 2 ? getResources().getString(R.string.on_of_ye_btn, offers.get(i).getPriceText()) : getResources().getString(R.string.on_btn_co);
                            animateTextChange(continueTxt, text);
                            selectedSku = offers.get(i).getSkuDetails();
                        } else {
                            offers.get(i).setSelected(false);
                        }
                    }
                    offersAdapter.notifyDataSetChanged();
                }
            });

            // The starting label takes the second offer's price with the yearly wording; with
            // fewer than two offers the label from the layout stays.
            if (offers != null && offers.size() >= 2) {
                String text = getResources().getString(R.string.on_of_ye_btn, offers.get(1).getPriceText());
                continueTxt.setText(text);
            }

            new ClickHelper(continueBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // The purchase listener is set right after purchase() is called. Response code
                    // 1 stays silent, any other error shows an InfoDialog with the billing debug
                    // message, and a completed purchase continues with proceedWithPlan(true).
                    BillingManager billingManager = BillingManager.getInstance(getContext());
                    billingManager.purchase(getActivity(), selectedSku);
                    billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                        @Override
                        public void onError(BillingResult result) {
                            if (getContext() != null) {
                                // 1: the user cancelled the purchase
                                if (result.getResponseCode() != 1) {
                                    new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title),
                                            getResources().getString(R.string.dialog_wrong_message, result.getDebugMessage()));
                                }
                            }
                        }

                        @Override
                        public void onPurchased(Purchase purchase) {
                            proceedWithPlan(true);

                        }
                    });
                    return false;
                }
            });


            new ClickHelper(termsText, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // If no activity handles the VIEW intent, a chooser wrapping the same intent
                    // is started instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/terms")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/terms")), null));
                    }
                    return false;
                }
            });

            new ClickHelper(privacyText, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Same chooser fallback as the terms link, here for the privacy page.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/privacy")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/privacy")), null));
                    }
                    return false;
                }
            });
        }

        LinearLayout closeButton = view.findViewById(R.id.closeBtn);

        new ClickHelper(closeButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Closing skips the purchase and takes the same path as a completed purchase, but
                // with checkSub set to false.
                proceedWithPlan(false);
                return false;
            }
        });

    }

    /**
     * Adds at most one OfferItem for each recognised id, in the order of the configured product
     * list. Type 1 comes from the first fetched product, type 2 from the second with a discount
     * percent against the record found for the first product's SKU, and type 3 from the presented
     * lifetime product. If the store returned no products, the list stays empty and the host
     * SplashActivity is asked to start the data download.
     */
    public final ArrayList<OfferItem> loadOffers() {
        ArrayList<OfferItem> collectionData = new ArrayList<>();

        ConfigFactory configFactory = new ConfigFactory();
        ArrayList<String> productList = configFactory.getProductIds(getContext());
        ArrayList<BillingProduct> products = SubscriptionManager.getInstance(getContext()).getProducts(productList);

        // A launch count of 0 or 1 picks the intro lifetime product; later launches use the
        // regular lifetime product.
        boolean isFirst = new UserSettings(getContext()).getLaunchCount() < 2;

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(getContext());
        CatalogNode presentedLifetimeProduct = isFirst ? subscriptionManager.getIntroLifetimeProduct() : subscriptionManager.getLifetimeProduct();

        if(products.isEmpty()) {
            if(getActivity() != null) {
                ((SplashActivity) getActivity()).startDataDownload();
            }
        } else {
            // Looping over productList rather than products keeps the configured row order; an id
            // that matches no case adds no row.
            for(String id : productList) {
                switch (id) {
                    case "com.fel.one.subscription.1month":
                    case "com.fel.all.subscription.1month": {
                        BillingProduct product = products.get(0);
                        String currency = product.getDetails().getPriceCurrencyCode();
                        // The price is read in micros and formatted with the product's own
                        // currency code.
                        long microPrice = AppUtils.getPriceMicros(getContext(), product.getDetails());
                        String amount = AppUtils.formatPrice(getContext(), currency, microPrice);
                        collectionData.add(new OfferItem(1, product.getDetails(), amount, false));

                        break;
                    }
                    case "com.fel.one.subscription.12month":
                    case "com.fel.all.subscription.12month": {
                        // The percent compares the stored record for the first product's SKU with
                        // the second product. selectedSku is set to this offer, so the continue
                        // button buys it until another row is tapped.
                        BillingProduct product = SubscriptionManager.getInstance(getContext()).findRecord(getContext(), products.get(0).getSku());
                        BillingProduct productUpdated = products.get(1);
                        int percent = AppUtils.getDiscountPercent(getContext(), product.getDetails(), productUpdated.getDetails());
                        String currency = productUpdated.getDetails().getPriceCurrencyCode();
                        long microPrice = AppUtils.getPriceMicros(getContext(), productUpdated.getDetails());
                        String amount = AppUtils.formatPrice(getContext(), currency, microPrice);
                        collectionData.add(new OfferItem(2, productUpdated.getDetails(), amount,
                                getResources().getString(R.string.on_of_ye_ol), percent, true));
                        selectedSku = productUpdated.getDetails();
                        break;
                    }
                    case "com.fel.one.premium.lifetime":
                    case "com.fel.premium.lifetime.30off": {
                        if (presentedLifetimeProduct != null) {
                            SkuDetails sku = presentedLifetimeProduct.getDetails();
                            // On a first launch both amounts come from the same SKU. Later, amount
                            // uses the lifetime offer's price and amountPrev the presented
                            // product's price, both formatted in the presented product's currency.
                            SkuDetails skuPrev = isFirst ? sku : presentedLifetimeProduct.getLifetimeOffer().getDetails();
                            if (sku != null && skuPrev != null) {

                                String currency = sku.getPriceCurrencyCode();
                                long microPrice = AppUtils.getPriceMicros(getContext(), skuPrev);
                                String amount = AppUtils.formatPrice(getContext(), currency, microPrice);

                                long microPricePrev = AppUtils.getPriceMicros(getContext(), sku);
                                String amountPrev = AppUtils.formatPrice(getContext(), currency, microPricePrev);

                                collectionData.add(new OfferItem(3, skuPrev, amount, amountPrev, 0,false));
                            }
                        }
                        break;
                    }
                }
            }
        }

        return collectionData;
    }

    /**
     * Six benefit cards, three of them showing item counts from AppPreferences, are repeated 10000
     * times to give 60000 entries, which lets the carousel start in the middle and scroll for a
     * long time.
     */
    public final ArrayList<BenefitItem> buildBenefits(){
        ArrayList<BenefitItem> repeatedList = new ArrayList<>();
        ArrayList<BenefitItem> benefits = new ArrayList<>();
        String noAdsString = getResources().getString(R.string.premium_screen_type2_text_8);
        benefits.add(new BenefitItem(R.drawable.ic_benefit_no_ads, noAdsString));
        String unlimitedAccess = getResources().getString(R.string.premium_screen_type2_text_5, String.valueOf(AppPreferences.getItemCount(getContext(), "words")));
        benefits.add(new BenefitItem(R.drawable.ic_benefit_words, unlimitedAccess));
        String unlimitedPhrases = getResources().getString(R.string.premium_screen_type2_text_6,  String.valueOf(AppPreferences.getItemCount(getContext(), "phrases")));
        benefits.add(new BenefitItem(R.drawable.ic_benefit_phrases, unlimitedPhrases));
        String unlimitedCourses = getResources().getString(R.string.premium_screen_type2_text_3, String.valueOf(AppPreferences.getItemCount(getContext(), "courses")));
        benefits.add(new BenefitItem(R.drawable.ic_benefit_courses, unlimitedCourses));
        String featureText = getResources().getString(R.string.premium_screen_type2_text_4);
        benefits.add(new BenefitItem(R.drawable.ic_benefit_features, featureText));
        String completeAccess = getResources().getString(R.string.premium_screen_type2_text_7);
        benefits.add(new BenefitItem(R.drawable.ic_benefit_complete_access, completeAccess));

        // repeat the items so the carousel appears endless
        for(int i = 0; i < 10000; i++){
            repeatedList.addAll(benefits);
        }

        return repeatedList;
    }

    /**
     * Fades the text out over 150 ms, swaps in the new text at the repeat point while it is
     * invisible, then reverses once to fade back in. Text that is equal ignoring case skips the
     * animation.
     */
    public final void animateTextChange(final TextView textView, final String text) {
        if(!textView.getText().toString().equalsIgnoreCase(text)) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(150);
            anim.setRepeatCount(1);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                    textView.setText(text);
                }

                public void onAnimationEnd(Animation animation) {
                }
            });
            textView.startAnimation(anim);
        }
    }

    /**
     * Acts only when hosted by a SplashActivity. A null period type defaults to monthly, and any
     * other value than monthly, ignoring case, is passed as yearly. completeOnboarding gets the
     * plan before startDataDownload runs, with checkSub true after a completed purchase and false
     * from the close button.
     */
    public final void proceedWithPlan(boolean checkSub) {
        if(getActivity() != null && getActivity() instanceof SplashActivity) {
            ConfigFactory configFactory = new ConfigFactory();
            String periodType = configFactory.getPeriodType(getActivity());
            if (periodType == null) periodType = "monthly";
            boolean buyLifetime = configFactory.shouldBuyLifetime(getContext());

            ((SplashActivity) getActivity()).completeOnboarding(periodType.equalsIgnoreCase("monthly") ? "monthly" : "yearly",
                    configFactory.getOfferVariant(getActivity()), buyLifetime, checkSub);
            ((SplashActivity) getActivity()).startDataDownload();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Shows the bottom navigation again when this fragment was hosted by MainActivity.
        if(getContext() != null && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showBottomNavigation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view takes focus so its key listener sees the back key. On release the key is
        // always consumed, and the fragment is handed to AppUtils.showFragmentWithAnimation when
        // an activity is present, so the default back handling never runs here.
        if (this.getView() != null) {
            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if(getActivity() != null) {
                                AppUtils.showFragmentWithAnimation(getActivity(), WelcomeFragment.this);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
}
