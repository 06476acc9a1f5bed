/*
 * Presents a premium subscription screen in one of two layouts chosen by ConfigFactory's screen
 * type, then either starts a purchase or moves on through completeTrial. onCreateView picks the
 * layout and decides whether the user counts as new, meaning fewer than two sessions.
 * onViewCreated fills the chosen layout and wires its buttons. For non-trial plans, it also hides
 * the close and skip buttons for a configured delay, which survives recreation through the saved
 * start time. startPurchase queries one SKU chosen by the new-user flag and the plan period, then
 * launches it. A purchase or a dismissal both end in SplashActivity.openNextScreen after the plan
 * selection is logged.
 */
package app.onboarding;

import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import app.progress.UserSettings;

import java.util.ArrayList;
import java.util.List;

import app.model.BillingProduct;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ClickHelper;
import app.util.ConfigFactory;

public class PremiumTrialFragment extends BaseLoginFragment {

    /**
     * Read for the screen type, plan period, trial flag and close delay. It is created in
     * onCreateView, so it is null until the view is inflated.
     */
    public ConfigFactory planInfo;

    public long trialStartTime;

    /**
     * True when the stored session count is 0 or 1. It hides the unlock-courses row and selects
     * the new-user product ids in startPurchase.
     */
    public boolean isNewUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        planInfo = new ConfigFactory();
        isNewUser = new UserSettings(getActivity()).getSessionCount() < 2;

        // Screen type 1 selects activate_premium_layout and any other value the type 2 layout.
        // onViewCreated branches on the same call, so both must return the same type.
        return inflater.inflate(planInfo.getScreenType(getContext()) == 1 ? R.layout.activate_premium_layout : R.layout.activate_premium_layout_type2, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves when the close delay began, so a recreated fragment hides the buttons only for the
        // time still left.
        outState.putLong("startTime", trialStartTime);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getContext() == null) {
            return;
        }
        RelativeLayout closeBtn;
        LinearLayout skipBtn = null;
        LinearLayout unlockCourses = view.findViewById(R.id.unlockCourses);
        // unlockCourses is used without a null check, so both layouts must contain it.
        if (AppUtils.isSeparateApp(getActivity()) || isNewUser) unlockCourses.setVisibility(View.GONE);

        if (planInfo.getScreenType(getContext()) == 1) {
            TextView countTxt;
            // The course count is filled only when the app is not a separate app. Each count comes
            // from the stored available resources, and each text view is null-checked, so a layout
            // without that view is skipped.
            if (!AppUtils.isSeparateApp(getContext())) {
                countTxt = view.findViewById(R.id.allCoursesTxt);
                if (countTxt != null) {
                    countTxt.setText(getResources().getString(R.string.store_courses_unlock_all,
                            String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"))));
                }
            }

            countTxt = view.findViewById(R.id.allWordsTxt);
            if (countTxt != null) {
                countTxt.setText(getResources().getString(R.string.store_courses_unlock_words_levels,
                        String.valueOf(AppPreferences.getAvailableResource(getContext(), "words"))));
            }

            countTxt = view.findViewById(R.id.allSentencesTxt);
            if (countTxt != null) {
                countTxt.setText(getResources().getString(R.string.store_courses_unlock_phrases_levels,
                        String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases"))));
            }

            closeBtn = view.findViewById(R.id.closeBtn);
            // skipBtn is found only in the type 1 layout and stays null in the other branch; the
            // delay code below checks for that.
            skipBtn = view.findViewById(R.id.skip_btn);
            new ClickHelper(skipBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View clicked) {
                    completeTrial();
                    return false;
                }
            });

            RelativeLayout backButton = view.findViewById(R.id.startupBackButton);
            new ClickHelper(backButton, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View clicked) {
                    AppUtils.showFragmentWithAnimation(getActivity(), PremiumTrialFragment.this);
                    return false;
                }
            });
        } else {
            // The type 2 layout has no skip button. Its four text views are filled with fixed
            // arguments, e.g. 6000 for premium_type2_text_2.
            closeBtn = view.findViewById(R.id.closeBtn);
            ((TextView) view.findViewById(R.id.premium_type2_text)).setText(getResources().getString(R.string.premium_screen_type2_text_2, "\uD83D\uDC51"));
            ((TextView) view.findViewById(R.id.premium_type2_text_1))
                    .setText(getResources().getString(R.string.premium_screen_type2_text_3, "34"));
            ((TextView) view.findViewById(R.id.premium_type2_text_2))
                    .setText(getResources().getString(R.string.premium_screen_type2_text_5, "6000"));
            ((TextView) view.findViewById(R.id.premium_type2_text_3))
                    .setText(getResources().getString(R.string.premium_screen_type2_text_6, "5000"));
            TextView eula = view.findViewById(R.id.eula_button);
            if (eula != null) {
                new ClickHelper(eula, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View clicked) {
                        if (getActivity() != null) {
                            // If no activity handles the view intent, a chooser for the same
                            // intent is started instead. The privacy link below uses the same
                            // fallback.
                            try {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vocabapp.example/terms")));
                            } catch (ActivityNotFoundException exc) {
                                getActivity().startActivity(Intent.createChooser(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vocabapp.example/terms")), null));
                            }
                        }
                        return false;
                    }
                });
            }

            TextView privacy = view.findViewById(R.id.privacy_button);
            if (privacy != null) {
                new ClickHelper(privacy, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View clicked) {
                        if (getActivity() != null) {
                            try {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vocabapp.example/privacy")));
                            } catch (ActivityNotFoundException exc) {
                                getActivity().startActivity(Intent.createChooser(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vocabapp.example/privacy")), null));
                            }
                        }
                        return false;
                    }
                });
            }
        }


        // Wired for both layouts. Closing without buying always goes through completeTrial.
        new ClickHelper(closeBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View clicked) {
                completeTrial();
                return false;
            }
        });

        // For trial plans the buttons keep the visibility the layout gives them; only non-trial
        // plans delay them.
        if (!planInfo.isTrial(getContext())) {
            // close buttons stay hidden for the rest of the configured delay, also across recreation
            long delay = planInfo.getCloseDelay(getContext());
            if (savedInstanceState != null) {
                // The configured delay is in seconds, and network times are in milliseconds. On
                // recreation the wait left is delay*1000 minus elapsed, floored at 0. With a 5 s
                // delay and 2000 ms elapsed, 3000 ms remain; after 6000 ms, 0. A missing key falls
                // back to now, so elapsed is 0 and the full delay applies.
                trialStartTime = savedInstanceState.getLong("startTime", AppUtils.getNetworkTime());
                long elapsed = AppUtils.getNetworkTime() - trialStartTime;
                delay = elapsed < delay * 1000 ? delay * 1000 - elapsed : 0;
            } else {
                // On first creation the clock starts now and the whole delay applies.
                trialStartTime = AppUtils.getNetworkTime();
                delay *= 1000;
            }

            // The buttons are hidden now and shown again by a runnable after the remaining delay.
            // The final copies let that runnable capture them. A delay of 0 shows them at once.
            if (delay > 0) {
                closeBtn.setVisibility(View.GONE);
                if (skipBtn != null) {
                    skipBtn.setVisibility(View.GONE);
                }
                final RelativeLayout finalCloseBtn = closeBtn;
                final LinearLayout finalSkipBtn = skipBtn;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalCloseBtn.setVisibility(View.VISIBLE);
                        if (finalSkipBtn != null) {
                            finalSkipBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }, delay);
            } else {
                closeBtn.setVisibility(View.VISIBLE);
                if (skipBtn != null) {
                    skipBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        final LinearLayout startTrial = view.findViewById(R.id.activate_btn);
        new ClickHelper(startTrial, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View clicked) {
                startPurchase();
                return false;
            }
        });

        // The screen is logged only when SplashActivity hosts it.
        if (getContext() instanceof SplashActivity) {
            ((SplashActivity) getContext()).logScreen("Premium Trial");
        }
    }

    /**
     * Shows a progress dialog, registers the available listener and then queries the SKUs. The
     * listener is registered before querySkus is called, so it is in place for the query's result.
     */
    public final void startPurchase() {
        final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        progressDialog.show2(getContext());
        final BillingManager manager = BillingManager.getInstance(getContext());
        manager.setAvailableListener(new BillingManager.AvailableListener() {
            @Override
            public void onError(String code) {
                // On a load error, the dialog is dismissed and the error code is shown, but only
                // while the fragment still has a context.
                if (getContext() != null) {
                    progressDialog.dismiss();
                    InfoDialog dialog = new InfoDialog();
                    dialog.showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title), getResources().getString(R.string.dialog_wrong_message, code));
                }
            }

            @Override
            public void onItemsLoaded(ArrayList<BillingProduct> products) {
                progressDialog.dismiss();
                // Only the first loaded product is bought. A null or empty list just dismisses the
                // progress dialog.
                if (products != null && !products.isEmpty()) {
                    BillingProduct selected = products.get(0);
                    manager.launchPurchase(getActivity(), selected.getDetails());
                    manager.setPurchaseListener(new BillingManager.PurchaseListener() {
                        @Override
                        public void onPurchased(Purchase purchase) {
                            // Any plan period other than monthly, ignoring case, is logged as
                            // yearly. The final argument is true here and false in completeTrial.
                            if (getContext() != null && getContext() instanceof SplashActivity) {
                                ((SplashActivity) getContext()).logPlanSelection(planInfo.getPlanPeriod(getContext()).equalsIgnoreCase("monthly") ? "monthly" : "yearly", planInfo.getScreenType(getActivity()), planInfo.isTrial(getContext()), true);
                            }
                            // Sets the stored hot offer to 0 before moving on.
                            AppPreferences.setHotOffer(getContext(), 0L);
                            if (getActivity() != null) {
                                ((SplashActivity) getActivity()).openNextScreen();
                            }
                        }

                        @Override
                        public void onError(BillingResult e) {

                        }
                    });
                }
            }
        });
        List<String> products = new ArrayList<>();
        // New users get the first pair of product ids and returning users the second. Within each
        // pair, the monthly id is chosen when the plan period equals monthly ignoring case, and
        // the 12-month id otherwise.
        if (isNewUser) {
            products.add(planInfo.getPlanPeriod(getContext()).equalsIgnoreCase("monthly") ? "com.fel.one.subscription.1month" : "com.fel.one.subscription.12month");
        } else {
            products.add(planInfo.getPlanPeriod(getContext()).equalsIgnoreCase("monthly") ? "com.fel.all.subscription.1month.trial" : "com.fel.all.subscription.12month");
        }
        manager.querySkus(products);
    }

    /**
     * Leaves without buying. A null plan period counts as monthly, the choice is logged with false
     * as the final argument, and SplashActivity moves to its next screen. Any other host gets
     * nothing.
     */
    public final void completeTrial() {
        if (getActivity() != null && getActivity() instanceof SplashActivity) {
            String plan = planInfo.getPlanPeriod(getActivity());
            if (plan == null) {
                plan = "monthly";
            }
            boolean trial = planInfo.isTrial(getContext());
            ((SplashActivity) getActivity()).logPlanSelection(plan.equalsIgnoreCase("monthly") ? "monthly" : "yearly", planInfo.getScreenType(getActivity()), trial, false);
            ((SplashActivity) getActivity()).openNextScreen();
        }
    }
}
