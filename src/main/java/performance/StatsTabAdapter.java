package performance;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.stats.tabs.GraphAppsTabFragment;

import java.util.ArrayList;

/**
 * Pages of the Progress tab's statistics, one per app in the tab order (0 letters, 1 alphabet
 * rules, 2 words, 3 phrases): each is a GraphAppsTabFragment with its day / week / month graphs.
 * The page the pager shows gets setMenuVisibility(true), which loads its graphs.
 */
public class StatsTabAdapter extends FragmentStatePagerAdapter {

    public final ArrayList<Integer> apps;

    public StatsTabAdapter(FragmentManager manager, ArrayList<Integer> apps) {
        super(manager);
        this.apps = apps;
    }

    @Override
    public Fragment getItem(int position) {
        GraphAppsTabFragment page = new GraphAppsTabFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", apps.get(position));
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return apps.size();
    }
}
