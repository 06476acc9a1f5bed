/*
 * Supplies the host's four survey pages by position. Pages 0 to 2 are built once, kept in fields
 * and handed back on later calls, while page 3 is built new on every call. Positions 0 to 3 match
 * the page numbers NpsHostFragment switches on.
 */
package nps.screens;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvotix.fragments.nps.NpsSecondFragment;

public class NpsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Each field holds one page so that getItem reuses it: mainFragment serves page 0,
     * thanksFragment page 2 and suggestionFragment page 1.
     */
    public NpsMainFragment mainFragment;
    public NpsSecondFragment thanksFragment;

    public NpsAfterSecondFragment suggestionFragment;

    public NpsPagerAdapter(@NonNull FragmentManager fm) {
        super(fm, 1);
    }

    @Override
    public int getCount() {
        // Fixed at four pages, matching the host's positions 0 to 3.
        return 4;
    }

    // Removes the fragment from its manager before the pager releases the page
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f;

        // Exceptions from the cast or the transaction are swallowed, so the superclass call below
        // always runs.
        try {
            f = (Fragment) object;

            FragmentManager manager = f.getFragmentManager();
            if (manager != null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.remove(f);
                ft.commit();
            }
        } catch (Exception e) {

        }

        super.destroyItem(container, position, object);
    }

    @Nullable
    @Override
    public Fragment getItem(int i) {

        switch (i) {

            case 0: {

                if (mainFragment == null) {
                    mainFragment  = new NpsMainFragment();
                }

                return mainFragment;
            }
            case 1: {

                if (suggestionFragment == null) {
                    suggestionFragment = new NpsAfterSecondFragment();
                }

                return suggestionFragment;
            }
            case 2: {
                if (thanksFragment == null) {
                    thanksFragment = new NpsSecondFragment();
                }

                return thanksFragment;
            }
            case 3: {
                // A new instance on each call, unlike pages 0 to 2.
                return new NpsThirdFragment();
            }
        }

        // Reached only for positions outside 0 to 3, which getCount never allows.
        return null;
    }

}
