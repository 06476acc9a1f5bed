/*
 * Hosts a two-tab store pager, with course and hint tabs, under the more-menu toolbar.
 * onViewCreated keeps the root view and pager, resets the SCENE_POINT hint state, and picks the
 * starting page from the fragment arguments. It then sizes the pager and builds its adapter, in
 * that order. A page-change listener keeps position current, and getPosition exposes it.
 * onDestroyView drops the view references and posts FavoriteEvent(1). Each onResume posts
 * NavigationEvent(6) and maps the back key to menu action 1.
 */
package app.menu2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.CustomToolbar;

import app.events.FavoriteEvent;
import app.model4.NavigationEvent;
import app.store.MainPagerAdapter;
import app.tabs.PeriodTabsHelper;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import app.util.ScreenTracker;
import org.greenrobot.eventbus.EventBus;

public class StoreFragment extends MoreMenuFragment4{
    /**
     * Created in setupPager from the child fragment manager. It is also used by
     * onConfigurationChanged and cleared in onDestroyView.
     */
    public MainPagerAdapter adapter;
    public CustomToolbar pager;
    public int orientation;
    /**
     * Starts at page 0. It is overwritten from the arguments in onViewCreated and by
     * onPageSelected afterwards.
     */
    public int position = 0;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local shadows the rootView field. The field itself is set only in onViewCreated.
        View rootView = inflater.inflate(R.layout.more_store_menu_layout, container, false);
        return rootView;
    }

    /**
     * Needs pager and rootView, which onViewCreated assigns before calling it. openFrom comes from
     * the base class and is handed to the adapter.
     */
    public final void setupPager() {
        if (getActivity() == null) {
            return;
        }
        adapter = new MainPagerAdapter(getChildFragmentManager(), openFrom);
        pager.setSizable(false);
        pager.setAdapter(adapter);
        // Only onPageSelected stores its argument; onPageScrollStateChanged and onPageScrolled do
        // nothing. This keeps position in step with the visible page.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                StoreFragment.this.position = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // Receives the current position, so the tab strip opens on the page chosen from the
        // arguments. The third title is empty.
        new PeriodTabsHelper(getContext(), rootView, pager, 1, position, 2, getResources().getString(R.string.more_menu_store_tab_courses), getResources().getString(R.string.more_menu_store_tab_hints), "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation rebuilds only the adapter's second fragment. The pager and its position stay
        // as they are.
        if (adapter != null) {
            adapter.refreshSecondFragment();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        pager = null;
        adapter.clearFragments();
        adapter = null;
        // The event is posted after the references are cleared, on every view teardown.
        EventBus.getDefault().post(new FavoriteEvent(1));
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new android.view.View.OnKeyListener() {
                @Override
                public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                dispatchAction(1);
                                return true;
                        }
                    }
                    return false;
                }
            });
        }

        // Posted on every resume. When openFrom is 2, onViewCreated also posts it, so it fires
        // twice on first display.
        EventBus.getDefault().post(new NavigationEvent(6));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        pager = view.findViewById(R.id.pager);
        orientation = getResources().getConfiguration().orientation;

        setupMoreMenu(1);

        AppPreferences.setHintState(getContext(), SceneHintController.SCENE_POINT, -1);

        if (openFrom == 2) {
            EventBus.getDefault().post(new NavigationEvent(6));
        }

        Bundle args = getArguments();
        if(args != null){
            // A missing "action" reads as -1, which falls through to the "currentPosition" branch.
            int action = args.getInt("action", -1);

            // "action" and "currentPosition" are each read once and then removed. A re-created
            // view keeps the current position. An action of 1 selects page 1, and any other value
            // except -1 selects page 0.
            if(action != -1){
                position = (action == 1) ? 1 : 0;
                getArguments().remove("action");
            } else {
                position = args.getInt("currentPosition", position);
                args.remove("currentPosition");
            }
        }

        // Registers a one-shot layout listener, so the height is applied after setupPager has
        // already attached the adapter.
        adjustToolbarHeight();
        setupPager();

        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.setScreenName(getActivity(), "Store");
    }

    /**
     * Pager height becomes the display height minus the measured toolbar container. For example, a
     * 1920 px display with a 168 px toolbar gives the pager 1752 px.
     */
    public final void adjustToolbarHeight() {
        final LinearLayout toolbarContainer = rootView.findViewById(R.id.more_toolbar_container);

        toolbarContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the resize runs once per view
                        // rather than on every layout pass.
                        toolbarContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        DisplayMetrics metrics = new DisplayMetrics();
                        if(getContext() == null){
                            return;
                        }

                        ((MainActivity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        int screenHeight = metrics.heightPixels;
                        int toolbarHeight = toolbarContainer.getMeasuredHeight();
                        int height = screenHeight - toolbarHeight;

                        ViewGroup.LayoutParams params = pager.getLayoutParams();
                        params.height = height;

                        pager.setLayoutParams(params);
                    }
                });
    }

    /**
     * Returns the page last selected, or the starting page from the arguments if none has been
     * selected yet.
     */
    public int getPosition(){
        return position;
    }
}
