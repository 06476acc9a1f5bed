/*
 * Feeds the premium pager with five pages. Each page is built fresh by
 * PremiumAdPageFragment.newInstance, using its position as the page index and the adapter's
 * openFromAd flag.
 */
package app.premium;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

public class PremiumAdPagerAdapter extends FragmentStatePagerAdapter {
    public int openFromAd;

    public PremiumAdPagerAdapter(FragmentManager fm, int openFromAd) {
        super(fm);
        this.openFromAd = openFromAd;
    }

    @Override
    public Fragment getItem(int position) {
        return PremiumAdPageFragment.newInstance(openFromAd, position);
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
            // Before the base class handles the page, the fragment is also removed through its own
            // manager in a separate commit. Any exception there is ignored so that destruction
            // still goes on.
            try {
                Fragment fragment = ((Fragment)object);
                FragmentManager manager = fragment.getFragmentManager();
                if (manager != null) {
                    FragmentTransaction trans = manager.beginTransaction();
                    trans.remove(((Fragment)object));
                    trans.commit();
                }
            } catch (Exception ignored) {}
        super.destroyItem(container, position, object);
    }
}
