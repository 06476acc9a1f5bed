/*
 * Feeds a two-page fragment pager: position 1 gets a hints fragment and every other position gets
 * a courses fragment. Each fragment is created once, cached in a field and given the openFrom
 * value as an argument. The caller can push purchased hints into the cached hints page. It can
 * also remove both fragments through the same fragment manager so the next lookup builds new ones.
 */
package app.store;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.store2.StoreCoursesFragment;
import app.store2.StoreHintsFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    public StoreCoursesFragment firstFragment;
    public StoreHintsFragment secondFragment;
    public FragmentManager fragmentManager;
    public int openFrom;

    public MainPagerAdapter(FragmentManager fm, int openFrom) {
        super(fm);
        this.fragmentManager = fm;
        this.openFrom = openFrom;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        Bundle b = new Bundle();
        b.putInt("openFrom", openFrom);
        switch (position) {
            case 1: {
                if (secondFragment == null) {
                    secondFragment = new StoreHintsFragment();
                    secondFragment.setArguments(b);
                }
                f = secondFragment;
                break;
            }
            default: {
                if (firstFragment == null) {
                    firstFragment = new StoreCoursesFragment();
                    firstFragment.setArguments(b);
                }
                f = firstFragment;
                break;
            }
        }
        return f;
    }

    public void refreshSecondFragment() {
        if (secondFragment != null) {
            secondFragment.grantPurchasedHints();
        }
    }

    public void clearFragments() {
        removeFragment(firstFragment);
        // Nulling the fields makes the next getItem call create fresh fragments.
        firstFragment = null;

        removeFragment(secondFragment);
        secondFragment = null;
    }

    /**
     * Commits while allowing state loss, so the removal still goes through after the host has
     * saved its state; a null fragment is ignored.
     */
    public final void removeFragment(Fragment f) {
        if (f != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(f);
            transaction.commitAllowingStateLoss();
        }
    }
}
