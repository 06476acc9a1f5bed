/*
 * Drives a progress screen that shows reward and hint counters, a list of performance rows, and a
 * sign-in area. When the user is signed in, that area holds a profile child fragment; otherwise it
 * holds a register/sign-in header. onViewCreated stores the activity in a weak reference and the
 * views in fields, runs showShareAd, setupSignSection, updateCounters and rebuildItems, then posts
 * setupRecyclerView 500 ms later so the adapter is built over the freshly filled items list. Later
 * changes arrive as sticky ActionEvent messages on the main thread between onStart and
 * onDestroyView, and each action code reruns some of the same steps in a fixed order. Register,
 * sign-in, password and change-email screens go into the activity's fragment manager under fixed
 * tags, so later events can find, update or remove them; onDestroyView nulls the view fields and
 * drops the activity reference.
 */
package app.progress2;

import app.profile.ChangeEmailFragment;
import app.profile.PasswordResetFragment;
import app.profile.ProfileFragment;
import app.profile.RegisterFragment;
import app.profile.SignInFragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.dashboard3.BaseSignInActivity;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import app.util.ZendeskHelper;
import app.model4.NavigationEvent;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.circleProgress.CircleProgressView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.events.ActionEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import performance.PerformanceAdapter;
import app.performance.PerformanceRow;
import stats.ProgressCounts;
import app.performance.ProgressData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class ProgressFragment extends Fragment {
    /**
     * Set in onViewCreated and cleared then nulled by releaseFragments during onDestroyView.
     * Several methods cast its referent to BaseSignInActivity and others to MainActivity, so the
     * host activity must be both.
     */
    public WeakReference<FragmentActivity> activityRef;
    public View rootView;
    public NestedScrollView scrollView;
    public RecyclerView recyclerView;
    public LinearLayout mainContainer;
    public RelativeLayout lockedContainer;
    public PerformanceAdapter adapter;
    /**
     * Rows behind the adapter. rebuildItems clears and refills this same list in place, and
     * setupRecyclerView hands the list to each new adapter. onDestroyView sets it to null, and
     * rebuildItems recreates it in that case.
     */
    public ArrayList<PerformanceRow> items = new ArrayList<>();
    public LayoutInflater layoutInflater;

    /**
     * Read once from the "action" argument and then removed from the bundle, so a later read finds
     * the key missing and getInt yields 0. The value 4 makes setupRecyclerView scroll once layout
     * is done.
     */
    public int action;
    /**
     * Starts from AppUtils.isSubscribed and is later set by events 2 and 4. It only decides
     * whether the locked overlay is shown; rebuildItems and setupSignSection ask the activity's
     * isUserSignedIn instead.
     */
    public boolean signedIn;
    /**
     * Keeps showProfileFragment from adding a second ProfileFragment. Every path that shows the
     * register header, plus configuration changes, resets it so the profile can be added again.
     */
    public boolean profileShown = false;
    /**
     * When true, showRegisterHeader smooth-scrolls to the sign container after 1 ms instead of
     * jumping to the top after 101 ms, then clears the flag.
     */
    public boolean pendingScroll = false;
    /**
     * Starts at -1, which matches no Configuration orientation value, so the first
     * onConfigurationChanged always reruns the setup steps.
     */
    public int orientation = -1;

    // ---- Stat counts row ----------------------------------------------------

    public final ProgressCounts getStats() {
        // Both helpers read from the live activity. The ProgressCounts constructor receives
        // course[0], course[1], hints[0], hints[1] and hints[2] in that order, so the arrays need
        // at least two and three entries.
        BeeEarnings earnings = new BeeEarnings();
        int[] course = earnings.getCurrentCourseEarnings(activityRef.get());
        int[] hints  = new HintsManager().loadHints(activityRef.get());
        return new ProgressCounts(course[0], course[1], hints[0], hints[1], hints[2]);
    }

    // ---- Circle items row ---------------------------------------------------

    public final ProgressData buildCircleItems() {
        // Builds two to four items that page left and right. An arrow value of -1 means no arrow,
        // so the first item has no previous arrow and the last has no next arrow.
        ArrayList<CircleProgressView.CircleProgressItem> circleItems = new ArrayList<>();

        // Both flags are checked against the same language id taken from the activity.
        boolean isAlphabetAvailable = AppUtils.isLanguageAvailable(activityRef.get(), AppUtils.getLanguageId2(activityRef.get()));
        boolean isSoundsAvailable   = AppUtils.hasMediaForLanguage(activityRef.get(), AppUtils.getLanguageId2(activityRef.get()));

        if (isAlphabetAvailable) {
            circleItems.add(new CircleProgressView.CircleProgressItem(
                    activityRef.get().getResources().getColor(R.color.progress_words_sel),
                    activityRef.get().getResources().getColor(R.color.progress_words_uns),
                    0.0F, 0, 0,
                    activityRef.get().getResources().getString(R.string.stats_type_performance_letters),
                    -1, R.drawable.ic_progress_arrow_next));
        }

        // Gets a previous arrow only when the item from the first flag sits before it. For
        // example, with only isSoundsAvailable true, this item comes first and its previous value
        // is -1.
        if (isSoundsAvailable) {
            circleItems.add(new CircleProgressView.CircleProgressItem(
                    activityRef.get().getResources().getColor(R.color.progress_words_sel),
                    activityRef.get().getResources().getColor(R.color.progress_words_uns),
                    0.0F, 0, 0,
                    activityRef.get().getResources().getString(R.string.stats_type_performance_alphabet),
                    !isAlphabetAvailable ? -1 : R.drawable.ic_progress_arrow_previous,
                    R.drawable.ic_progress_arrow_next));
        }

        // Always present. Its previous arrow is dropped only when it is the first item. With both
        // flags false, the list is just this item and the phrases item.
        circleItems.add(new CircleProgressView.CircleProgressItem(
                activityRef.get().getResources().getColor(R.color.progress_words_sel),
                activityRef.get().getResources().getColor(R.color.progress_words_uns),
                0.0F, 0, 0,
                activityRef.get().getResources().getString(R.string.stats_type_performance_words),
                !isAlphabetAvailable && !isSoundsAvailable ? -1 : R.drawable.ic_progress_arrow_previous,
                R.drawable.ic_progress_arrow_next));

        // Always last, so it always has a previous arrow and its next value is -1.
        circleItems.add(new CircleProgressView.CircleProgressItem(
                activityRef.get().getResources().getColor(R.color.progress_words_sel),
                activityRef.get().getResources().getColor(R.color.progress_words_uns),
                0.0F, 0, 0,
                activityRef.get().getResources().getString(R.string.stats_type_performance_phrases),
                R.drawable.ic_progress_arrow_previous, -1));

        return new ProgressData(circleItems);
    }

    // ---- RecyclerView setup -------------------------------------------------

    public final void setupRecyclerView(View view) {
        // Also reached from the 500 ms delayed post, configuration changes and events. After
        // onDestroyView, recyclerView is null and this returns.
        if (view == null || recyclerView == null) return;

        // When signed in, the overlay is hidden only if currently visible. When signed out, the
        // locked layout is re-inflated on each call; clearing first stops copies from stacking.
        // Visibility is left unchanged here, so it stays GONE until the scroll listener shows it.
        if (signedIn && lockedContainer.getVisibility() == View.VISIBLE) {
            lockedContainer.setVisibility(View.GONE);
        } else if (!signedIn) {
            lockedContainer.removeAllViewsInLayout();
            lockedContainer.addView(layoutInflater.inflate(R.layout.stats_locked_layout, null));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(activityRef.get()));
        // Layout requests and scroll calls of the list itself are suppressed. Scrolling comes from
        // the enclosing NestedScrollView, whose listener below positions the overlay.
        recyclerView.suppressLayout(true);

        // A new adapter is built on every call over the shared items list, so it shows whatever
        // rebuildItems last put there.
        adapter = new PerformanceAdapter(activityRef.get(), getChildFragmentManager(), items);
        recyclerView.setAdapter(adapter);

        // Captured by the listener below to find the counter row. When signed out with the
        // alphabet, rows are [4,1,2,3,5], so index 2 is row 2. Without the alphabet, rows are
        // [1,2,3,5], so index 1 is row 2.
        final boolean hasAlphabet = AppUtils.hasChallengeAlphabet(activityRef.get());

        ((NestedScrollView) view.findViewById(R.id.performance_scroll)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (recyclerView == null || lockedContainer == null) return;
                // The index read below is 1 or 2, so at least two laid-out children are needed.
                if (recyclerView.getChildCount() <= 1) return;

                int itemPosition = hasAlphabet ? 2 : 1;
                View counterView = recyclerView.getChildAt(itemPosition);
                // Uses the vertical coordinate of the adjusted location. The value is 0 when that
                // child view is not laid out, and a 0 skips the move below.
                int topLocation = counterView != null
                        ? AppUtils.getAdjustedLocation((Activity) activityRef.get(), counterView)[1]
                        : 0;

                // The overlay is shown only once scrolling starts, and only for signed-out users.
                // Signed-in users keep the GONE set in setupRecyclerView.
                if (!signedIn && lockedContainer.getVisibility() != View.VISIBLE) {
                    lockedContainer.setVisibility(View.VISIBLE);
                }

                if (!signedIn && topLocation > 0) {
                    // A zero-length animation moves the overlay straight to the counter row's top,
                    // so it follows every scroll step.
                    lockedContainer.animate().y(topLocation).setDuration(0).start();
                }
            }
        });

        // Posted so it runs after the scroll view has laid out. Signed-in users jump to the
        // bottom; others go to the top of the list. Nothing happens if the context is not a
        // BaseSignInActivity.
        if (action == 4) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() instanceof BaseSignInActivity) {
                        if (((BaseSignInActivity) getContext()).isUserSignedIn()) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        } else {
                            scrollView.scrollTo(0, recyclerView.getTop());
                        }
                    }
                }
            });
        }
    }

    // ---- Counter row --------------------------------------------------------

    public final void updateCounters(View view) {
        // The five text views are cast to TextViewCustom and used without null checks, so the
        // layout must contain them. The flowers, bees and hints containers are optional, but the
        // store button is not. Each call attaches new click listeners.
        if (view == null) return;

        TextView flowersCount = (TextViewCustom) view.findViewById(R.id.flowersCount_txt);
        TextView beesCount    = (TextViewCustom) view.findViewById(R.id.beesCount_txt);
        TextView hintsEasy    = (TextViewCustom) view.findViewById(R.id.easyHint_txt);
        TextView hintsSmart   = (TextViewCustom) view.findViewById(R.id.smartHint_txt);
        TextView expTxt       = (TextViewCustom) view.findViewById(R.id.experience_txt);

        LinearLayout containerHints   = view.findViewById(R.id.hintsContainer);
        LinearLayout containerStore   = view.findViewById(R.id.goToStoreBtn);
        LinearLayout containerFlowers = view.findViewById(R.id.flowersContainer);
        LinearLayout containerBees    = view.findViewById(R.id.beesContainer);

        // All four counters come from one getStats call, which reloads earnings and hints from the
        // activity each time.
        ProgressCounts counts = getStats();
        flowersCount.setText(String.valueOf(counts.getFlowers()));
        beesCount.setText(String.valueOf(counts.getBees()));
        hintsEasy.setText(String.valueOf(counts.getEasyHints()));
        hintsSmart.setText(String.valueOf(counts.getSmartHints()));
        // The experience text is formatted with the localized name for the current language id.
        expTxt.setText(getResources().getString(R.string.stats_experience_text,
                AppUtils.getLocalizedString(activityRef.get(), AppUtils.getLanguageId2(activityRef.get()))));

        final ZendeskHelper zendeskHelper = new ZendeskHelper(activityRef.get());

        if (containerFlowers != null) {
            new ClickHelper(containerFlowers, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Opens a fixed help article for flowers. The bees and hints handlers below do
                    // the same with their own article ids.
                    zendeskHelper.openArticle((Context) activityRef.get(), 360023898913L);
                    return false;
                }
            });
        }

        if (containerBees != null) {
            new ClickHelper(containerBees, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    zendeskHelper.openArticle((Context) activityRef.get(), 360023721514L);
                    return false;
                }
            });
        }

        if (containerHints != null) {
            new ClickHelper(containerHints, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    zendeskHelper.openArticle((Context) activityRef.get(), 360023721474L);
                    return false;
                }
            });
        }

        new ClickHelper(containerStore, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Navigation is handled outside this class by whatever subscribes to
                // NavigationEvent on the default bus.
                EventBus.getDefault().post(new NavigationEvent(3, 1));
                return false;
            }
        });
    }

    // ---- Data rebuild -------------------------------------------------------

    public final void rebuildItems() {
        // Requires a live activity, because it casts the activity to BaseSignInActivity. For
        // example, with the alphabet and signed out the rows are [4,1,2,3,5]; with the alphabet
        // and signed in they are [1,2,3,4,5]. Row 5 is always last.
        if (items == null) items = new ArrayList<>();

        boolean hasAlphabet   = AppUtils.hasChallengeAlphabet(activityRef.get());
        boolean iIsSignedIn   = ((BaseSignInActivity) activityRef.get()).isUserSignedIn();

        // Cleared in place rather than replaced, because the current adapter holds this same list.
        items.clear();

        if (hasAlphabet && !iIsSignedIn) {
            items.add(new PerformanceRow(4));
        }

        items.add(new PerformanceRow(1, buildCircleItems()));
        items.add(new PerformanceRow(2));
        items.add(new PerformanceRow(3));

        if (hasAlphabet && iIsSignedIn) {
            items.add(new PerformanceRow(4));
        }

        items.add(new PerformanceRow(5));
    }

    // ---- Sign-in / register section -----------------------------------------

    public final void setupSignSection(View view) {
        // Signed-in users get the bottom navigation back. The sign screens are removed before the
        // profile is added, so only one sign-in area stays on screen.
        if (activityRef.get() == null) return;
        boolean isUserSignedIn = ((BaseSignInActivity) activityRef.get()).isUserSignedIn();
        if (isUserSignedIn) {
            ((MainActivity) activityRef.get()).showBottomNavigation();
            removeSignFragments();
            showProfileFragment(view);
        } else {
            showRegisterHeader(view);
        }
    }

    /**
     * The frame's existing views, such as the register header, are removed before the profile goes
     * in. The frame is given wrap-content height and a weight from an integer resource.
     */
    public final void showProfileFragment(View view) {
        if (activityRef.get() == null || view == null) return;
        FrameLayout frameLayout = view.findViewById(R.id.performance_sign_main_container);
        if (frameLayout == null) return;
        frameLayout.removeAllViews();

        LinearLayout.LayoutParams tParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        tParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        tParams.weight = getResources().getInteger(R.integer.layout_width_percentage);
        frameLayout.setLayoutParams(tParams);

        LinearLayout.LayoutParams rParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();

        recyclerView.setLayoutParams(rParams);

        // The flag is set before the commit, so if the transaction throws, nothing retries until
        // the flag is reset. commitAllowingStateLoss lets the add go through even after state has
        // been saved.
        if (!profileShown) {
            profileShown = true;
            try {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.performance_sign_main_container, new ProfileFragment(), "performance_profile_fragment_tag")
                        .commitAllowingStateLoss();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Does nothing unless the main container holds the ad view. The reward text fills both
     * placeholders of the share message.
     */
    public final void showShareAd() {
        if (mainContainer == null || activityRef.get() == null) return;
        View shareContainer = mainContainer.findViewById(R.id.premiumAdView);
        if (shareContainer != null) {
            String text = new ConfigFactory().getRewardText(activityRef.get());

            TextView ad_txt = shareContainer.findViewById(R.id.stats_promo_text);
            ad_txt.setText(getResources().getString(R.string.dialog_share_earn_message, text, text));
            LinearLayout button = shareContainer.findViewById(R.id.shareAdBtn);
            new ClickHelper(button, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Posts navigation code 19; the share flow itself is handled elsewhere.
                    EventBus.getDefault().post(new NavigationEvent(19));
                    return false;
                }
            });
        }
    }

    public final void showRegisterHeader(View view) {
        // Reset before the null check, so even a call with no view lets the next setupSignSection
        // add the profile again.
        profileShown = false;
        if (view == null) return;
        final FrameLayout frameLayout = view.findViewById(R.id.performance_sign_main_container);
        if (frameLayout == null) return;
        frameLayout.removeAllViews();

        // Inflated without a parent, so explicit match-parent width and wrap-content height are
        // set before it is added to the frame.
        View header = layoutInflater.inflate(R.layout.performance_sign_register_header, null);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView registerBtn = header.findViewById(R.id.register_button);
        new ClickHelper(registerBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (activityRef.get() != null) {
                    // RegisterFragment goes into the activity's content container, not into this
                    // fragment, so it covers the whole screen.
                    FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
                    // With isNativeLanguageRtl the scroll view is laid out right-to-left (see
                    // onViewCreated), so the slide directions are mirrored.
                    ft.setCustomAnimations(
                            AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right,
                            AppUtils.isNativeLanguageRtl(getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
                    ft.add(R.id.CoursesContentContainer, new RegisterFragment(), "performance_register_fragment_tag").commit();
                    // The bottom navigation is hidden 200 ms after the commit. The activity is
                    // checked again because it can be gone by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityRef != null && activityRef.get() != null) {
                                ((MainActivity) activityRef.get()).hideBottomNavigation();
                            }
                        }
                    }, 200L);
                }
                return false;
            }
        });

        TextView haveAccount = header.findViewById(R.id.register_have_account_button);
        new ClickHelper(haveAccount, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (activityRef.get() != null) {
                    FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
                    // This uses the same slide pair as the other sign screens, with no mirroring
                    // for right-to-left languages.
                    ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                    ft.add(R.id.CoursesContentContainer,
                            SignInFragment.newInstance(null), "performance_sign_in_fragment_tag").commit();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityRef != null && activityRef.get() != null) {
                                ((MainActivity) activityRef.get()).hideBottomNavigation();
                            }
                        }
                    }, 200L);
                }
                return false;
            }
        });

        frameLayout.addView(header);

        // Runs after the header has been added, so frameLayout.getTop reflects the new layout when
        // pendingScroll is true.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null) {
                    if (pendingScroll) {
                        scrollView.smoothScrollTo(0, frameLayout.getTop());
                    } else {
                        scrollView.fullScroll(View.FOCUS_UP);
                    }
                    pendingScroll = false;
                }
            }
        }, pendingScroll ? 1 : 101);
    }

    // ---- Fragment helpers ---------------------------------------------------

    public final void refreshProfile() {
        if (activityRef.get() == null) return;
        // The profile is a child fragment, so it is looked up in the child fragment manager under
        // the tag used when it was added.
        Fragment f = getChildFragmentManager().findFragmentByTag("performance_profile_fragment_tag");
        if (f != null) ((ProfileFragment) f).refreshViews();
    }

    /**
     * Called from onDestroyView. The activity reference is dropped only after the tagged fragments
     * are removed, since removal still needs the activity. Afterwards, removeFragment and the
     * delayed runnables see a null activityRef and return.
     */
    public final void releaseFragments() {
        if (activityRef.get() != null) {
              removeFragment("performance_password_forgot_fragment_tag");
              removeFragment("performance_register_fragment_tag");
              removeFragment("performance_sign_in_fragment_tag");
              removeFragment("performance_profile_fragment_tag");
              activityRef.clear();
              activityRef = null;
        }
    }

    /**
     * Uses a plain commit with default animations, unlike removeFragment.
     */
    public final void popPasswordForgot() {
        if (activityRef.get() == null) return;
        Fragment fragment = activityRef.get().getSupportFragmentManager().findFragmentByTag("performance_password_forgot_fragment_tag");
        if (fragment != null) {
            activityRef.get().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Removal uses no animation, and commitAllowingStateLoss, so it still works when it is called
     * late in the lifecycle.
     */
    public final void removeFragment(String tag) {
        if (activityRef == null || activityRef.get() == null) return;
        Fragment fragment = activityRef.get().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
             activityRef.get().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(0, 0)
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Clears every sign-in screen but leaves the profile child fragment in place.
     */
    public final void removeSignFragments() {
        removeFragment("performance_change_email_fragment_tag");
        removeFragment("performance_password_forgot_fragment_tag");
        removeFragment("performance_register_fragment_tag");
        removeFragment("performance_sign_in_fragment_tag");
    }

    /**
     * Checks the fields again inside the runnable, because the view can be destroyed while the
     * delay runs. Event 66 calls this with 1000 ms.
     */
    public final void scrollToSignSection(int delayMs) {
        if (scrollView == null) return;
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollView == null || rootView == null) return;
                FrameLayout signContainer = rootView.findViewById(R.id.performance_sign_main_container);
                if (signContainer != null) {
                    scrollView.smoothScrollTo(0, signContainer.getTop());
                }
            }
        }, delayMs);
    }

    // ---- Public helpers -----------------------------------------------------

    public void showSignIn(String email, boolean wrongPassword) {
        // Subscribed users never get this screen. If a sign-in fragment already exists, it always
        // shows the wrong-password error, whatever wrongPassword is.
        if (activityRef.get() == null || AppUtils.isSubscribed(activityRef.get())) return;
        SignInFragment signInFragment = (SignInFragment) activityRef.get()
                .getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag");
        if (signInFragment == null) {
            FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            ft.add(R.id.CoursesContentContainer,
                    SignInFragment.newInstanceWithWrongPassword(email, wrongPassword),
                    "performance_sign_in_fragment_tag").commit();
        } else {
            signInFragment.showWrongPasswordError();
        }
    }

    /**
     * Adds a new reset fragment on every call without looking for one already present, then hides
     * the bottom navigation 200 ms later.
     */
    public void showPasswordForgot(String email) {
        if (activityRef.get() == null) return;
        FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        PasswordResetFragment passwordResetFragment = new PasswordResetFragment();
        passwordResetFragment.setEmail(email);
        ft.add(R.id.CoursesContentContainer, passwordResetFragment,
                "performance_password_forgot_fragment_tag").commitAllowingStateLoss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityRef != null && activityRef.get() != null) {
                    ((MainActivity) activityRef.get()).hideBottomNavigation();
                }
            }
        }, 200L);
    }

    /**
     * Event 3 calls this right after popPasswordForgot, so the existing sign-in screen gets the
     * email and shows its error.
     */
    public final void updateSignInFragment(String email) {
        if (activityRef.get() == null) return;
        if (!AppUtils.isSubscribed(activityRef.get())) {
            SignInFragment signInFragment = (SignInFragment) activityRef.get()
                    .getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag");
            if (signInFragment != null) {
                signInFragment.setEmail(email);
                signInFragment.showWrongPasswordError();
            }
        }
    }

    /**
     * Each of the two screens is updated only if it is currently added under its tag.
     */
    public final void updateRegisterFragments(String email) {
        if (activityRef.get() == null) return;
        RegisterFragment registerFragment = (RegisterFragment) activityRef.get()
                .getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag");
        if (registerFragment != null) registerFragment.setEmail(email);
        ChangeEmailFragment changeEmailFragment = (ChangeEmailFragment) activityRef.get()
                .getSupportFragmentManager().findFragmentByTag("performance_change_email_fragment_tag");
        if (changeEmailFragment != null) changeEmailFragment.setEmail(email);
    }

    public final void showChangeEmail() {
        if (activityRef.get() == null) return;
        FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        ft.add(R.id.CoursesContentContainer, new ChangeEmailFragment(), "performance_change_email_fragment_tag").commit();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityRef != null && activityRef.get() != null) {
                    ((MainActivity) activityRef.get()).hideBottomNavigation();
                }
            }
        }, 200L);
    }

    // ---- Fragment overrides -------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only an orientation change reruns setup, and the items are not rebuilt here.
        // profileShown is cleared first so setupSignSection adds the profile again. The new
        // orientation is recorded last.
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            profileShown = false;
            showShareAd();
            setupSignSection(rootView);
            updateCounters(rootView);
            setupRecyclerView(rootView);
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters first so no event arrives during teardown. releaseFragments runs last
        // because it still needs the activity reference.
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        if (adapter != null) adapter.release();
        adapter = null;

        rootView        = null;
        scrollView      = null;
        recyclerView    = null;
        lockedContainer = null;
        items           = null;
        layoutInflater  = null;

        releaseFragments();
    }

    /**
     * As a sticky subscriber, this receives the last posted ActionEvent again each time onStart
     * registers the fragment.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent actionEvent) {
        if (actionEvent == null) return;
        new StringBuilder().append("onMessageEvent: ").append(actionEvent.getAction());

        switch (actionEvent.getAction()) {
            case 6:
                updateCounters(rootView);
                break;

            case 14:
                showPasswordForgot(actionEvent.getEmail());
                break;

            case 15:
                updateRegisterFragments(actionEvent.getEmail());
                break;

            case 3:
                popPasswordForgot();
                updateSignInFragment(actionEvent.getEmail());
                break;

            // Refreshes counters and rebuilds rows, then replaces the adapter so the list shows
            // the new rows.
            case 16:
                updateCounters(rootView);
                rebuildItems();
                setupRecyclerView(rootView);
                break;

            // Signed-out path: clears the profile flag and sign screens, then shows the register
            // header again.
            case 8:
                profileShown = false;
                removeSignFragments();
                showRegisterHeader(rootView);
                break;

            case 104:
                refreshProfile();
                break;

            case 12:
                showChangeEmail();
                break;

            // Events 7 and 5 differ only in the wrongPassword flag. The register screen is removed
            // 500 ms later, after the sign-in screen has been added.
            case 7:
                removeRegisterDelayed();
                showSignIn(actionEvent.getEmail(), false);
                break;

            case 5:
                removeRegisterDelayed();
                showSignIn(actionEvent.getEmail(), true);
                break;

            // signedIn is set before setupRecyclerView so the locked overlay is hidden. The
            // change-email screen is removed last.
            case 2:
                profileShown = false;
                signedIn     = true;
                setupSignSection(rootView);
                updateCounters(rootView);
                rebuildItems();
                setupRecyclerView(rootView);
                removeFragment("performance_change_email_fragment_tag");
                break;

            // setupSignSection reads sign-in state from the activity, so it runs before the local
            // flag changes. setupRecyclerView then re-inflates the locked overlay.
            case 4:
                setupSignSection(rootView);
                updateCounters(rootView);
                signedIn = false;
                rebuildItems();
                setupRecyclerView(rootView);

                break;

            case 66:
                scrollToSignSection(1000);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber registers twice, so repeated onStart calls check
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The performance trace is stopped on both the early-return path and the normal path.
        Trace t = FirebasePerformance.startTrace("ProgressFragment");
        super.onViewCreated(view, savedInstanceState);
        // Flips only the scroll view to right-to-left; the slide directions in showRegisterHeader
        // are mirrored to match.
        if (AppUtils.isNativeLanguageRtl(getContext())) {
            view.findViewById(R.id.performance_scroll).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        if (getActivity() == null) {
            t.stop();
            return;
        }
        if (getArguments() != null) {
            action = getArguments().getInt("action");
            getArguments().remove("action");
        }

        new EffectAnimator.Builder(view)
                .addEffect(new SlideEffect().setDuration(500).setDirection(Direction.IN))
                .build().start();

        activityRef    = new WeakReference<>(getActivity());
        rootView       = view;
        // The inflater taken from the activity is reused for the locked overlay and the register
        // header.
        layoutInflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        signedIn       = AppUtils.isSubscribed(activityRef.get());

        lockedContainer = view.findViewById(R.id.lockedContainer);
        // Hidden until a signed-out user scrolls; see the listener in setupRecyclerView.
        lockedContainer.setVisibility(View.GONE);

        scrollView    = view.findViewById(R.id.performance_scroll);
        mainContainer = view.findViewById(R.id.performanceMainContainer);

        // Requires the scroll view's parent to be a CoordinatorLayout. The negative bottom margin
        // is the action bar dash size plus one pixel.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0,
                -(getResources().getDimensionPixelOffset(R.dimen.action_bar_dash_size) + 1));
        scrollView.setLayoutParams(layoutParams);

        recyclerView = view.findViewById(R.id.performance_recycle_view);

        // Rows are rebuilt before the delayed adapter setup, so the first adapter already has
        // content.
        showShareAd();
        setupSignSection(view);
        updateCounters(view);
        rebuildItems();

        // If the view is destroyed within these 500 ms, recyclerView is null and setupRecyclerView
        // returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupRecyclerView(view);
            }
        }, 500L);

        new StringBuilder().append("1. ProgressFragment: ").append(savedInstanceState != null);
        // Records whether the view was created with saved state, as a Crashlytics custom key.
        FirebaseCrashlytics.getInstance().setCustomKey("mvoreovrre", "1. ProgressFragment: " + (savedInstanceState != null));

        t.stop();
    }

    /**
     * Removes the register screen half a second after the call; removeFragment does nothing if it
     * is already gone or the activity is gone.
     */
    public final void removeRegisterDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeFragment("performance_register_fragment_tag");
            }
        }, 500L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the view to the
        // container itself.
        return inflater.inflate(R.layout.performance_principal_layout, container, false);
    }
}
