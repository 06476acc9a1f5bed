/*
 * Creates one page fragment per LearningItem, choosing the fragment class from the item's type.
 * Each page gets its position and its data through arguments, since FragmentStateAdapter can
 * recreate a page from saved state, and arguments survive that. The count follows the list as it
 * stands when asked.
 */
package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.model.LearningItem;
import app.rules2.RulesExceptionsFragment;
import app.rules2.RulesLearnWordsFragment;
import app.rules2.RulesLetterFragment;

/**
 * The pages of the rules vocabulary game: 119 the letter (RulesLetterFragment), 101 an example word
 * of a rule (RulesLearnWordsFragment), 120 the exceptions and the start of the games
 * (RulesExceptionsFragment). Pages may be added while the pager shows.
 */
public class RulesPagerAdapter extends FragmentStateAdapter {
    public final ArrayList<LearningItem> items;
    public final String pronunciation;

    public RulesPagerAdapter(FragmentActivity activity, ArrayList<LearningItem> items, String pronunciation) {
        super(activity);
        this.items = items;
        this.pronunciation = pronunciation;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        LearningItem item = items.get(position);
        Bundle args = new Bundle();
        args.putInt("Position", position);
        Fragment page;
        // Type 119 gets the letter page and 120 the exceptions page; every other type, 101
        // included, gets the word page.
        if (item.getType() == 119) {
            page = new RulesLetterFragment();
            args.putSerializable("LetterLearnObject", item.getHeader());
        } else if (item.getType() == 120) {
            page = new RulesExceptionsFragment();
            args.putSerializable("ExceptionsLearnObject", item.getExceptions());
            // Only the exceptions page receives the pronunciation string.
            args.putString("pronun", pronunciation);
        } else {
            page = new RulesLearnWordsFragment();
            args.putSerializable("RulesLearnObject", item.getWordDetail());
        }
        page.setArguments(args);
        return page;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero pages instead of throwing.
        return items != null ? items.size() : 0;
    }
}
