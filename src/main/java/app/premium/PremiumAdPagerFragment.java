package app.premium;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

import app.model.Checkpoint;
import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

/**
 * Hosts the five premium pages. The first auto-advance comes after 5 s and later ones every 3 s. A
 * user drag skips one advance. Close, skip and BACK share one exit path, and get-premium has the
 * other.
 */
public class PremiumAdPagerFragment extends Fragment {

    /**
     * Main ViewPager displaying premium feature pages.
     */
    public ViewPager viewPager;

    /**
     * Runnable handling automatic page scrolling.
     */
    public Runnable autoScrollRunnable;

    /**
     * Listener used to detect manual user swipe of the ViewPager.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Handler used to schedule auto-scroll execution.
     */
    public Handler handler;

    /**
     * Source of premium ad flow.
     */
    public int openFromAd = 2;

    /**
     * Close action button.
     */
    public LinearLayout closeButton;

    /**
     * Skip premium action button.
     */
    public LinearLayout skipButton;

    /**
     * Get premium action button.
     */
    public LinearLayout premiumButton;

    /**
     * Index of currently visible page in ViewPager.
     * Used for restoring state after configuration change.
     */
    public int currentIndex = 0;

    /**
     * Indicates whether the user is currently manually manipulating the ViewPager.
     * Prevents competition between auto-scroll and user interaction.
     */
    public boolean userDragging = false;

    /**
     * Inflates fragment layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_item_premium_ad_layout, container, false);
    }

    /**
     * Called when fragment view is destroyed.
     * Releases all handlers, listeners and view references.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseResources();
    }

    /**
     * Called when fragment is paused.
     * Removes key listener.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (getView() != null)
            getView().setOnKeyListener(null);
    }

    /**
     * Called when fragment becomes visible.
     * <p>
     * Sets focus to the fragment's view and intercepts hardware BACK button
     * to simulate close action (same behavior as clicking close button).
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {

            // The key listener below only receives events while the view holds focus. So focus is
            // taken on every resume, and the listener is cleared again in onPause.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key release is handled. Returning true consumes it, so the
                    // activity's own back handling does not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeAndExit(getActivity());
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Saves current ViewPager index so it can be restored
     * after configuration change (e.g., rotation).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("currentIndex", currentIndex);
    }

    /**
     * Initializes ViewPager, restores state, sets listeners,
     * and prepares auto-scroll behavior.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Without an activity nothing is set up: no adapter, no listeners and no auto-scroll. With
        // no arguments openFromAd keeps its default 2, while arguments lacking the key give 1.
        if (getActivity() == null)
            return;

        // Restore last visible page, if available after rotation
        if (savedInstanceState != null)
            currentIndex = savedInstanceState.getInt("currentIndex");

        // Retrieve source screen flag from arguments
        if (getArguments() != null)
            openFromAd = getArguments().getInt("openFromAd", 1);

        new StringBuilder().append(openFromAd).append(" ");

        // Create adapter and attach to ViewPager
        PremiumAdPagerAdapter adapter =
                new PremiumAdPagerAdapter(getChildFragmentManager(), openFromAd);
        viewPager = view.findViewById(R.id.premiumViewpager);
        // The adapter is built on this fragment's child manager, so the page fragments are its
        // children.
        viewPager.setAdapter(adapter);

        // Restore previous position if exists
        if (currentIndex > 0)
            viewPager.setCurrentItem(currentIndex);

        // Detect user manual interaction (to pause auto scroll)
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the start of a drag sets the flag. The next auto-scroll tick skips its
                // advance and clears it again.
                if (state == ViewPager.SCROLL_STATE_DRAGGING)
                    userDragging = true;
            }
        };

        viewPager.addOnPageChangeListener(pageChangeListener);

        closeButton = view.findViewById(R.id.closeBtn);
        skipButton = view.findViewById(R.id.skipBtn);
        premiumButton = view.findViewById(R.id.getPremiumBtn);
        if (closeButton != null && skipButton != null && premiumButton != null) {

            ImageView closeIcon = view.findViewById(R.id.closeImage);
            AppUtils.tintDrawable(closeIcon.getDrawable(), getResources().getColor(R.color.text_type_3_color));

            ClickHelper closeClick = new ClickHelper(closeButton, true);
            closeClick.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    closeAndExit(getActivity());
                    return false;
                }
            });

            ClickHelper skipClick = new ClickHelper(skipButton, true);
            skipClick.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    closeAndExit(getActivity());
                    return false;
                }
            });

            ClickHelper premiumClick = new ClickHelper(premiumButton, true);
            premiumClick.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    skipToPremium(getActivity());
                    return false;
                }
            });
        }

        // Start auto scrolling after 5 seconds
        scheduleAutoScroll(5000);
    }

    /**
     * Handles the close action.
     *
     * @param activity Current running activity instance.
     *                 Non-null verification performed.
     */
    public final void closeAndExit(Activity activity) {

        // This runs first, so with openFromAd 2 the counter is incremented and the activity
        // finished before the reset below. The reset then overrides that increment.
        releaseResources();

        if (openFromAd == 1) {
            EventBus.getDefault().post(new NavigationEvent(7));
            EventBus.getDefault().post(new Checkpoint(0, -1));
        } else {
            if (activity != null) {

                AppPreferences.resetShowAdCount(activity);

                AppUtils.showFragmentWithAnimation(((FragmentActivity) activity), this);
            }
        }
    }

    /**
     * Handles the get-premium action.
     *
     * @param activity current running activity
     */
    public final void skipToPremium(Activity activity) {

        releaseResources();

        if (openFromAd == 1) {
            EventBus.getDefault().post(new Checkpoint(1, 1));
        } else {

            if (activity != null) {

                AppPreferences.resetShowAdCount(activity);
                // Unlike the page fragment, the navigation event is posted at once, before the
                // fragment is shown with animation.
                EventBus.getDefault().post(new NavigationEvent(3));
                AppUtils.showFragmentWithAnimation(((FragmentActivity) activity), this);
            }
        }
    }

    /**
     * Schedules automatic scrolling of ViewPager.
     * Auto-scroll is skipped if user manually drags pages.
     * Recursively reschedules itself after execution.
     *
     * @param delayMillis Delay before executing next scroll action.
     */
    public final void scheduleAutoScroll(long delayMillis) {

        // The handler is recreated after releaseResources has cleared it, so scheduling works
        // again after a release.
        if (handler == null)
            handler = new Handler();

        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {

                // Returning here also ends the cycle, because no further run is scheduled.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                // A drag since the last tick skips this advance. For example, a drag at 4 s makes
                // the 5 s tick skip, and the next advance comes at 8 s.
                if (!userDragging && viewPager != null && viewPager.getAdapter() != null) {

                    int itemCount = viewPager.getAdapter().getCount();
                    int currentPage = viewPager.getCurrentItem();

                    // Wraps from the last page (4) back to 0. Advancing only happens while the
                    // adapter reports exactly five pages.
                    if (itemCount == 5 && currentPage >= 0) {

                        if (currentPage < 4)
                            viewPager.setCurrentItem(currentPage + 1, true);
                        else
                            viewPager.setCurrentItem(0, true);

                    }
                }

                // Reset flag and continue scheduling cycle
                userDragging = false;
                scheduleAutoScroll(3000);
            }
        };

        handler.postDelayed(autoScrollRunnable, delayMillis);
    }

    /**
     * Releases handlers, listeners and view references
     * when fragment's view is destroyed.
     */
    public final void releaseResources() {
        // When openFromAd is 2, increase the showAd counter and finish the hosting activity
        if (openFromAd == 2 && getContext() instanceof AbstractActivity) {
            // This only takes effect when the context is an AbstractActivity. Any other host keeps
            // running and the counter is unchanged.
            AppPreferences.incrementShowAdCount(getContext());
            ((AbstractActivity) getContext()).finish();
        }

        // Set before the callbacks are removed, so a run that is already executing skips its page
        // advance.
        userDragging = true;

        // Cancel auto scrolling
        if (handler != null && autoScrollRunnable != null) {
            // The handler and runnable are cleared together. A later scheduleAutoScroll call
            // creates a fresh handler.
            handler.removeCallbacks(autoScrollRunnable);
            handler = null;
            autoScrollRunnable = null;
        }

        // Remove ViewPager listener to avoid future callbacks
        if (viewPager != null) {
            if (pageChangeListener != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
                pageChangeListener = null;
            }
            viewPager = null;
        }

        // Clear touch listeners from buttons
        if (closeButton != null) {
            closeButton.setOnTouchListener(null);
            closeButton = null;
        }

        if (skipButton != null) {
            skipButton.setOnTouchListener(null);
            skipButton = null;
        }

        if (premiumButton != null) {
            premiumButton.setOnTouchListener(null);
            premiumButton = null;
        }
    }

}
