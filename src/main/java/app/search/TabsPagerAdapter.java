/*
 * Supplies the pages of a tabbed search screen from a list of tab types, where type 2 is words and
 * type 3 is phrases. Whether tabs are enabled is fixed at construction from the subscription
 * state, and readOnly bypasses that check. The word and phrase fragments are created lazily,
 * cached, and reused, but each tab can still show a placeholder until its progress gate passes.
 * The other methods reach the cached fragments to show filters, count active filters, push
 * selections, or remove them from the FragmentManager.
 */
package app.search;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.progress.SubscriptionManager;
import util.AppUtils;

import download.PlaceholderFragmentFactory;

import java.util.ArrayList;

import search.NoSubscriptionFragment;
import search.SearchPhraseFragment;
import search.SearchWordFragment;

public class TabsPagerAdapter extends FragmentStatePagerAdapter
{
    public final FragmentManager fragmentManager;
    public final Context context;
    public final ArrayList<Integer> tabTypes;
    public final boolean tabsEnabled;
    public final boolean readOnly;
    public final ArrayList<Integer> wordIds, phraseIds;
    public SearchWordFragment wordFragment;
    public SearchPhraseFragment phraseFragment;
    public NoSubscriptionFragment defaultFragment;

    public TabsPagerAdapter(Context context, FragmentManager fm, ArrayList<Integer> tabTypes, boolean readOnly, ArrayList<Integer> wordIds, ArrayList<Integer> phraseIds) {
        // Behavior 1 is the FragmentStatePagerAdapter mode where only the current page's fragment
        // is resumed.
        super(fm, 1);
        this.context = context;
        this.fragmentManager = fm;
        // Read once here, so a subscription change is not seen until a new adapter is built.
        this.tabsEnabled = SubscriptionManager.getInstance(context).isSubscribedTo(AppUtils.getLanguageId2(context));
        this.tabTypes = tabTypes;
        this.readOnly = readOnly;
        this.wordIds = wordIds;
        this.phraseIds = phraseIds;
    }

    /**
     * Removes the fragment through fragmentManager before calling super.destroyItem. Any exception thrown
     * during that removal is ignored so that super.destroyItem always runs.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        try
        {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }
        catch (Exception e) {}

        super.destroyItem(container, position, object);
    }

    /**
     * Without a subscription, every position returns a new NoSubscriptionFragment whatever its
     * tab type, unless readOnly bypasses the check.
     */
    @Override
    public Fragment getItem(int position) {
        if (!tabsEnabled && !readOnly)
        {
            // Only the most recently created default fragment is kept, so removeAllFragments
            // removes just that one.
            defaultFragment = NoSubscriptionFragment.newInstance();
            return defaultFragment;
        }

        // tab type 2: words, tab type 3: phrases
        switch (tabTypes.get(position))
        {
            case 2:
                // Created only once, so readOnly and the preselected ids are applied only at
                // creation; later calls reuse this instance.
                if(wordFragment == null)
                {
                    wordFragment = new SearchWordFragment();
                    wordFragment.setFilterActive(readOnly);
                    if(wordIds != null)
                    {
                        wordFragment.setSelectedItems(wordIds);
                    }
                }
                // The gate is checked on every call: a placeholder is returned until a level is
                // completed, while the cached word fragment stays built and reachable by the other
                // methods.
                return AppUtils.hasCompletedLevel(context) ? wordFragment : PlaceholderFragmentFactory.create(2);
            case 3:
                if(phraseFragment == null)
                {
                    phraseFragment = new SearchPhraseFragment();
                    phraseFragment.setFilterActive(readOnly);
                    if(phraseIds != null)
                    {
                        phraseFragment.setSelectedItems(phraseIds);
                    }
                }
                // Phrases are gated on onboarding instead; a new placeholder is created at each
                // call until it is complete.
                return AppUtils.isOnboardingComplete(context) ? phraseFragment : PlaceholderFragmentFactory.create(3);
            default:
                // Any tab type other than 2 or 3 yields no fragment.
                return null;
        }
    }

    @Override
    public int getCount()
    {
        // One page per entry in tabTypes, including pages that end up showing a placeholder or
        // default fragment.
        return tabTypes.size();
    }

    /**
     * The cached fields are not cleared afterwards, so a later getItem returns the same removed
     * instances instead of building new ones.
     */
    public void removeAllFragments()
    {
        removeFragment(wordFragment);
        removeFragment(phraseFragment);
        removeFragment(defaultFragment);
    }

    public final void removeFragment(Fragment fragment)
    {
        if (fragment != null)
        {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            // commitAllowingStateLoss avoids the IllegalStateException that commit throws after
            // the host's state has been saved.
            trans.remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Forwards tabType to the cached fragment of that type; it does nothing if that fragment has
     * not been created or the type is neither 2 nor 3.
     */
    public void setPageState(int tabType)
    {
        switch (tabType)
        {
            case 2:
                if (wordFragment != null)
                    wordFragment.showFilterFragment(tabType);
                break;
            case 3:
                if (phraseFragment != null)
                    phraseFragment.showFilterFragment(tabType);
                break;
        }
    }

    /**
     * Gives the active filter count of the matching cached fragment, or 0 when it is not created
     * or the type is unknown.
     */
    public int getPageState(int tabType)
    {
        switch (tabType){
            case 2:
                return (wordFragment != null)
                        ? wordFragment.countActiveFilters(tabType)
                        : 0;
            case 3:
                return (phraseFragment != null) ? phraseFragment.countActiveFilters(tabType) : 0;
        }

        return 0;
    }

    /**
     * Uses the same gate as getItem, so an option is never reported for a tab that is showing a
     * placeholder.
     */
    public boolean hasPageOption(int tabType)
    {
        switch (tabType)
        {
            case 2:
                return (AppUtils.hasCompletedLevel(context)
                        && wordFragment != null
                        && wordFragment.isProgressType(tabType));
            case 3:
                return (AppUtils.isOnboardingComplete(context)
                        && phraseFragment != null
                        && phraseFragment.isProgressType(tabType));
        }

        return false;
    }

    /**
     * Hands the current selections on from each fragment that exists: sendSelectedWords for words
     * and postSelectedPhrases for phrases.
     */
    public void pauseFragments()
    {
        if (wordFragment != null) {
            wordFragment.sendSelectedWords();
        }
        if (phraseFragment != null)
        {
            phraseFragment.postSelectedPhrases();
        }
    }
}
