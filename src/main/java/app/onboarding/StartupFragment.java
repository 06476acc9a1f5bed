/*
 * Runs the first-start intro: a ViewPager with three intro pages plus a final page at index 3, a
 * ViewSwitcher that changes the controls once the final page is reached, and buttons that lead to
 * sign-in or to settings. Pages advance through the Next button, swiping, a drag on the last intro
 * page, or a 10-second timer that runs until the user interacts; each of these ends in
 * showFinalPage, which blocks further swiping. In RTL locales the page order is reversed, so the
 * intro starts at index 2 and moves toward 0. With skipIntro set before the view is created, the
 * pager opens directly on the final page.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.dashboard3.BaseSignInActivity;
import app.ui.adapter.TabPagerAdapter;
import app.util.AppUtils;
import app.util.ClickHelper;

public class StartupFragment extends Fragment
{
    public ViewSwitcher viewSwitcher;
    public ViewPager pager;
    /**
     * userInteracted stops auto-advance once Skip, Next or a swipe sets it; skipIntro must be set
     * through setSkipIntro before onViewCreated runs.
     */
    public boolean rtl, userInteracted = false, skipIntro = false;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        new EffectAnimator.Builder(view)
                .addEffect(new SlideEffect().setDuration(500).setDirection(Direction.IN))
                .build()
                .start();

        if (getActivity() == null) return;

        rtl = AppUtils.isRtlLocale();

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), skipIntro);
        pager = view.findViewById(R.id.startup_viewpager);

        if (!skipIntro)
        {
            pager.setOnTouchListener(new PagerTouchListener());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int position)
                {
                    // The argument is the scroll state despite its name; 1 equals
                    // ViewPager.SCROLL_STATE_DRAGGING, so a user swipe counts as interaction and
                    // stops auto-advance.
                    if (position == 1) userInteracted = true;
                }

                @Override
                public void onPageSelected(int state) {}
            });
        }
        else pager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch means the pager cannot be swiped when the intro is
                // skipped.
                return true;
            }
        });

        viewSwitcher = view.findViewById(R.id.start_up_view_switcher);

        TextView skipAction = view.findViewById(R.id.onboarding_main_skip);
        ImageView nextAction = view.findViewById(R.id.onboarding_main_next);

        new ClickHelper(skipAction, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                userInteracted = true;
                showFinalPage();
                return false;
            }
        });

        new ClickHelper(nextAction, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                userInteracted = true;
                // In LTR Next moves forward from 0 to 2 and in RTL backward from 2 to 0; a tap on
                // the last intro page (2 in LTR, 0 in RTL) shows the final page instead.
                int currentItem = pager.getCurrentItem();

                if (rtl)
                {
                    if (currentItem > 0) pager.setCurrentItem(currentItem - 1, true);
                    else showFinalPage();
                }
                else
                {
                    if (currentItem < 2) pager.setCurrentItem(currentItem + 1, true);
                    else showFinalPage();
                }

                return false;
            }
        });

        pager.setAdapter(adapter);

        // Jumps to index 3 without animation and flips the ViewSwitcher, the same visible changes
        // showFinalPage makes at the end of the intro.
        if (skipIntro)
        {
            pager.setCurrentItem(3, false);
            viewSwitcher.showNext();
        }

        // RTL starts at index 2, which StartupItemFragment fills with the first intro layout, so
        // the first page shown matches LTR.
        if (rtl && !skipIntro) pager.setCurrentItem(2);

        LinearLayout getStart = view.findViewById(R.id.startup_main_button);
        TextView signIn = view.findViewById(R.id.onboarding_sing_in_text);

        AppUtils.expandTouchArea(getActivity(), signIn, 2);

        new ClickHelper(signIn, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // Both entry buttons cast the host to SplashActivity to navigate, and log only
                // when it is also a BaseSignInActivity: sign-in logs tutorial completion, Get
                // Started logs its beginning.
                if (getActivity() != null)
                {
                    ((SplashActivity) getActivity()).showLoginFragment(null);
                    if (getActivity() instanceof BaseSignInActivity) ((BaseSignInActivity) getActivity()).logTutorialComplete();
                }

                return false;
            }
        });

        new ClickHelper(getStart, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                if (getActivity() != null)
                {
                    ((SplashActivity) getActivity()).showSettingsFragment();
                    if (getActivity() instanceof BaseSignInActivity) ((BaseSignInActivity) getActivity()).logTutorialBegin();
                }

                return false;
            }
        });

        scheduleAutoAdvance();
    }

    // Moves to the next intro page every 10 seconds until the user interacts with the pager
    public final void scheduleAutoAdvance()
    {
        if (skipIntro) return;

        Handler handler = new Handler();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Each run re-posts only after turning a page, so the chain stops at the last
                // intro page, on interaction, or when the activity is gone or finishing. From LTR
                // page 0, page 1 comes at 10 s, page 2 at 20 s and showFinalPage at 30 s.
                if (getActivity() == null || getActivity().isFinishing()) return;

                if (!userInteracted && pager != null)
                {
                    if (rtl)
                    {
                        if (pager.getCurrentItem() > 0)
                        {
                            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                            scheduleAutoAdvance();
                        }
                        else showFinalPage();
                    }
                    else
                    {
                        if (pager.getCurrentItem() < 2)
                        {
                            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                            scheduleAutoAdvance();
                        }
                        else showFinalPage();
                    }
                }
            }
        }, 10000);
    }

    public final void showFinalPage()
    {
        viewSwitcher.showNext();
        TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();

        if (adapter != null)
        {
            adapter.expand();
            pager.setCurrentItem(3);
        }

        // Replacing the listener drops PagerTouchListener and consumes every touch, so the final
        // page cannot be swiped away.
        pager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.first_startup_fragment_layout, container, false);
    }

    // On the last intro page, follows drags toward the end (leftward, or rightward in RTL) and finishes the intro when released without dragging back
    public class PagerTouchListener implements View.OnTouchListener
    {
        /**
         * touchOffset is the gap between the view's x and the finger's raw x at ACTION_DOWN, so
         * rawX plus touchOffset is where the view would sit if it followed the finger; originX is
         * the pager's screen x, cached on the first touch; downX is the furthest x reached toward
         * the end.
         */
        public float touchOffset = 0F, originX = 0F, downX = 0F;
        /**
         * Cleared only by a move toward the end, not by ACTION_DOWN, so after a release that
         * followed a move back, a plain tap no longer finishes the intro.
         */
        public boolean dragged = false;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            int eventAction = motionEvent.getAction();

            if (originX == 0F)
            {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                originX = location[0];
            }

            // Only the last intro page reacts (index 0 in RTL, else 2); on other pages the pager handles the touch itself.
            if (pager.getCurrentItem() != (rtl ? 0 : 2)) return false;

            // Example: view at x 0 and finger down at raw x 300 give touchOffset -300; moving the
            // finger to 250 gives currentX -50, left of downX 0, so in LTR the pager follows to
            // -50.
            float currentX = motionEvent.getRawX() + touchOffset;

            if (eventAction == MotionEvent.ACTION_DOWN)
            {
                downX = view.getX();
                touchOffset = view.getX() - motionEvent.getRawX();
            }
            else if (eventAction == MotionEvent.ACTION_MOVE)
            {
                // Only moves past the furthest point so far toward the end (left, or right in RTL)
                // drag the pager. Any move back sets dragged, which cancels finishing on release.
                if (rtl ? currentX > downX : currentX < downX)
                {
                    downX = currentX;
                    dragged = false;
                    pager.animate().x(currentX).setDuration(0).start();
                }
                else dragged = true;
            }

            // A release with no move back finishes the intro and consumes the event.
            if (eventAction == MotionEvent.ACTION_UP && !dragged)
            {
                showFinalPage();
                return true;
            }

            // Any event other than a move, including ACTION_DOWN and a release after a move back,
            // snaps the pager to originX at once; returning false leaves the event to the pager.
            if (eventAction != MotionEvent.ACTION_MOVE) pager.animate().x(originX).setDuration(0).start();
            return false;
        }
    }

    public void setSkipIntro(boolean skip)
    {
        this.skipIntro = skip;
    }
}
