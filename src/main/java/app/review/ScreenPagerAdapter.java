/*
 * Supplies the fragments for a three-page pager: a ProgressFragment at position 0 and a
 * ReviewFragment at position 1, both given the action value as an argument, and a
 * FavoriteTabFragment at position 2. Each fragment is built on first request and cached in a
 * field, so later getItem calls return the same instance. clearFragments removes the cached
 * fragments through the stored FragmentManager and then drops it.
 */
package app.review;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.favorites.FavoriteTabFragment;
import app.progress2.ProgressFragment;
import review.ReviewFragment;

import java.util.ArrayList;

/**
 * Pager adapter that creates and caches the three screen fragments.
 */
public class ScreenPagerAdapter extends FragmentStatePagerAdapter
{
    public final ArrayList<Integer> itemIds;
    public ReviewFragment secondFragment;
    public ProgressFragment introFragment;
    public FavoriteTabFragment thirdFragment;
    public final int action;
    public FragmentManager fragmentManager;

    public ScreenPagerAdapter(ArrayList<Integer> itemIds, int action, FragmentManager fm)
    {
        // Behavior value 1 is FragmentStatePagerAdapter's resume-only-current-fragment mode: only
        // the shown page reaches RESUMED, and the others stop at STARTED.
        super(fm, 1);

        this.itemIds = itemIds;
        this.action = action;
        this.fragmentManager = fm;
    }

    @Override
    public int getCount()
    {
        return itemIds.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position) {

            case 0:
                if (introFragment == null) {
                    introFragment = new ProgressFragment();
                    Bundle introBundle = new Bundle();
                    // Arguments are set only on first creation, before the fragment is handed to
                    // the pager.
                    introBundle.putInt("action", action);
                    introFragment.setArguments(introBundle);
                }
                return introFragment;

            case 1:
                if (secondFragment == null) {
                    secondFragment = new ReviewFragment();
                    Bundle subBundle = new Bundle();
                    subBundle.putInt("action", action);
                    secondFragment.setArguments(subBundle);
                }
                return secondFragment;

            case 2:
                if (thirdFragment == null) {
                    thirdFragment = FavoriteTabFragment.newInstance();
                }
                return thirdFragment;
        }
        return null;
    }

    /**
     * Removes all cached fragments and drops the fragment manager reference.
     */
    public void clearFragments()
    {
        // Each removal runs while fragmentManager is still set. Clearing it first would make
        // removeFragment return early and leave the fragments attached.
        removeFragment(introFragment);
        introFragment = null;

        removeFragment(secondFragment);
        secondFragment = null;

        removeFragment(thirdFragment);
        thirdFragment = null;

        fragmentManager = null;
    }

    /**
     * Removes the fragment through a transaction of the fragment manager.
     */
    public final void removeFragment(Fragment fragment)
    {
        if (fragment == null || fragmentManager == null)
            return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        // commitAllowingStateLoss lets the removal go through even after the host has saved its
        // state, where commit would throw IllegalStateException; the removal can then be lost when
        // state is restored.
        transaction.commitAllowingStateLoss();
    }
}
