/*
 * Supplies a view pager with one dashboard fragment per entry of an id list. getCount reports the
 * list size, and getItem builds a new DashboardFragment whose arguments carry the id at that
 * position under the key "AppID". destroyItem asks the fragment's own manager to remove it before
 * the base class's teardown runs.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.dashboard2.DashboardFragment;

public class AppFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Stored as passed in, not copied, so getCount and getItem read whatever the list holds at the
     * moment they are called.
     */
    public ArrayList<Integer> appIds;

    public AppFragmentAdapter(FragmentManager fm, ArrayList<Integer> apps) {
        super(fm);

        this.appIds = apps;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Any exception from this step is ignored so that super.destroyItem still runs.
        try {
            Fragment fragment = (Fragment) object;
            FragmentManager manager = fragment.getFragmentManager();
            if (manager != null) {
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commit();
            }
        } catch (Exception ex) {
        }

        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // position must be below appIds.size(), otherwise get throws IndexOutOfBoundsException.
        bundle.putInt("AppID", appIds.get(position));

        Fragment fragment = new DashboardFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return appIds.size();
    }
}
