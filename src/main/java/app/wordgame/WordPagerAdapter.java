/*
 * Pages through a list of WordItem, building one VocabularyItemFragment per word with that word,
 * its index, the game type and the hands-free flag as arguments. Each word's id serves as the
 * page's stable id, and containsItem scans the same ids, so ViewPager2 can tell which kept
 * fragments still belong to a word. removeItem edits the list in place and notifies the pager.
 */
package app.wordgame;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.calvotix.VocabularyItemFragment;
import model.WordItem;

public class WordPagerAdapter extends FragmentStateAdapter {

    /**
     * The constructor keeps the caller's list itself, so removeItem also changes the list the
     * caller holds.
     */
    public final ArrayList<WordItem> words;
    public final int gameType;
    public final boolean handsFree;


    /**
     * Constructor
     *
     * @param fragmentActivity parent activity
     */
    public WordPagerAdapter(FragmentActivity fragmentActivity, ArrayList<WordItem> data, int gameType, boolean handsFree) {
        super(fragmentActivity);
        this.words = data;
        this.gameType = gameType;
        this.handsFree = handsFree;
    }

    /**
     * This is a linear scan over the ids that getItemId returns. It lets FragmentStateAdapter
     * discard saved fragments whose word is no longer present.
     */
    @Override
    public boolean containsItem(long itemId) {
        boolean contains = false;

        for (WordItem st : words) {
            if (st.getId() == itemId) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * Ids should be unique within the list, because ViewPager2 identifies pages by them.
     */
    @Override
    public long getItemId(int position) {
        return words.get(position).getId();
    }

    /**
     * Method to get the item count
     *
     * @return item count
     */
    @Override
    public int getItemCount() {
        return words.size();
    }

    /**
     * Method to create Item in pager
     *
     * @param position index
     * @return Fragment
     */
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new VocabularyItemFragment();
        Bundle extras = new Bundle();

        WordItem item = words.get(position);
        // The fragment reads the word back through this key. The index is the position at
        // creation, which can go stale after removeItem.
        extras.putParcelable("WPDescription", item);
        extras.putInt("index", position);
        extras.putInt("GameType", gameType);
        extras.putBoolean("HandsFree", handsFree);
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Out-of-range positions give false: for example, -1 or words.size().
     */
    public boolean isItemChecked(int position) {
        boolean isChecked = false;
        if(position>=0 && position<words.size()) {
            isChecked = words.get(position).isChecked();
        }

        return isChecked;
    }

    /**
     * indexOf uses equals, so only the first matching word is removed. notifyItemRemoved then lets
     * the pager shift the later pages down by one.
     */
    public void removeItem(WordItem wordsToRemove) {
        if (words != null && !words.isEmpty()) {
            int index = words.indexOf(wordsToRemove);
            if (index >= 0) {
                words.remove(index);
                notifyItemRemoved(index);
            }
        }
    }

}
