/*
 * Supplies a ViewPager with startup pages, each a StartupItemFragment built for its position. The
 * page count is three, or four when the constructor flag is set or expand() is called. A destroyed
 * page is first removed through its own fragment manager, then handed to the base class.
 */
package app.ui.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.onboarding.StartupItemFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    public int count;

    /**
     * Starts with three pages, or four when an additional item exists; getCount() reports this count.
     */
    public TabPagerAdapter(FragmentManager fm, boolean additionalItemExists) {
        super(fm);
        count = 3;
        if (additionalItemExists) {
            count++;
        }
    }

    @Override
    public Fragment getItem(final int position) {
        return StartupItemFragment.newInstance(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Any failure while removing the fragment is swallowed, so the base cleanup below still
        // runs.
        try {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            if (manager != null) {
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commit();
            }
        } catch (Exception e) {
            // ignored
        }

        // The base destroyItem is skipped when no container is given.
        if (container != null) {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public int getCount() {
        return count;
    }


    public void expand() {
        // Fixes the count at four and tells the pager to refresh; calling it again changes nothing
        // further.
        count = 4;
        notifyDataSetChanged();
    }
}
