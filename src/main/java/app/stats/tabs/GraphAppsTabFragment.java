/*
 * Shows a paged set of graphs for one app, built lazily: the pager, its adapter and the day, week
 * and month tabs are created only once the fragment is both laid out and visible. Whichever of
 * onViewCreated and setMenuVisibility comes second does the work, and a null toolbar field marks
 * that it has not been done for the current view. After the first page lays out, the pager is
 * resized to that page's height.
 */
package app.stats.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;
import com.norvotix.widgets.CustomToolbar;
import com.google.firebase.perf.metrics.Trace;

import app.tabs.PeriodTabsHelper;

import com.google.firebase.perf.FirebasePerformance;

import performance.GraphPagerAdapter;

public class GraphAppsTabFragment extends Fragment
{
    public View rootView;
    public Context context;
    public CustomToolbar toolbar;
    public int appId;
    public boolean menuVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        return inflater.inflate(R.layout.graph_apps_tab_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Trace graphAppsTabTrace = FirebasePerformance.startTrace("graphAppsTab");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        this.rootView = view;
        // Cleared because a new view needs its own pager; without this initTabs would skip the
        // fresh view.
        toolbar = null;
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID");
        }

        // Covers visibility arriving before the view existed, when initTabs returned early on a
        // null rootView.
        if (menuVisible) {
            initTabs();
        }
        graphAppsTabTrace.stop();
    }

    public final void initTabs()
    {
        // Runs at most once per view; a second call finds toolbar already set and does nothing.
        if ((context != null) && (rootView != null) && (toolbar == null)) {
            // Initialize ViewPager
            toolbar = rootView.findViewById(R.id.graphViewPager);

            GraphPagerAdapter graphPagerAdapter = new GraphPagerAdapter(getChildFragmentManager(), appId);

            toolbar.setAdapter(graphPagerAdapter);

            new PeriodTabsHelper(context, rootView, toolbar, 2, 0, 3, context.getResources().getString(R.string.stats_tab_day_title), context.getResources().getString(R.string.stats_tab_week_title), context.getResources().getString(R.string.stats_tab_month_title));

            // Once the first page is laid out, size the pager to its measured height
            final View child = toolbar.getChildAt(0);
            // The pager may not have added a page yet, in which case no resizing happens.
            if (child != null) {
                child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = child.getViewTreeObserver();
                        // Removed at once so the height is set only on the first layout pass.
                        obs.removeOnGlobalLayoutListener(this);
                        // The cast requires the pager's layout params to be LinearLayout params.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getToolbar(GraphAppsTabFragment.this).getLayoutParams();
                        params.height = child.getMeasuredHeight();
                        getToolbar(GraphAppsTabFragment.this).setLayoutParams(params);
                    }
                });
            }
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible)
    {
        super.setMenuVisibility(visible);

        new StringBuilder().append(appId).append(" graphAppsTab: ").append(visible);

        // Recorded so onViewCreated can initialize the tabs later if the view is not there yet.
        menuVisible = visible;

        if (visible) {
            initTabs();
        }
    }

    public static CustomToolbar getToolbar(GraphAppsTabFragment graphAppsTabFragment)
    {
        return graphAppsTabFragment.toolbar;
    }
}
