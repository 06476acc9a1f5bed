package performance;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.stats.tabs.GraphStatsTabFragment;

/**
 * The day, week and month graphs of one app (GraphAppsTabFragment): GraphStatsTabFragment pages
 * with the StatsLoadTask kinds 5 (day), 4 (week) and 2 (month).
 */
public class GraphPagerAdapter extends FragmentStatePagerAdapter {

    public static final int[] FIELDS = {5, 4, 2};

    public final int appId;

    public GraphPagerAdapter(FragmentManager manager, int appId) {
        super(manager);
        this.appId = appId;
    }

    @Override
    public Fragment getItem(int position) {
        GraphStatsTabFragment page = new GraphStatsTabFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", appId);
        args.putInt("field", FIELDS[position]);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return FIELDS.length;
    }
}
