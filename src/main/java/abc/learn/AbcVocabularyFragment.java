/*
 * Shows one or two learn pages for the lesson's letter in a ViewPager2 and keeps the previous and
 * next buttons in step with the current page. onViewCreated builds the page list from the
 * inherited gameData and passes each page to a LearnWriteLetterFragment through its arguments. The
 * selected page is stored in the inherited index field, and updateButtons reads index and pages.
 * Because of this, the button views and the page list must be set before updateButtons runs.
 */
package abc.learn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.norvotix.french6000.R;

import java.util.ArrayList;

import abcdata.AbcGamesData;
import alphabet.exercise.AbcGameFragment;
import alphabet.exercise.LearnWriteLetterFragment;
import util.AppUtils;

/**
 * Letter card (110): the lesson's letter as a pager of learn pages, the capital and, when the
 * letter has one, the small form. Each page shows the finished letter, plays its sound when it
 * comes into view and offers to continue; the previous and next buttons turn the pages.
 */
public class AbcVocabularyFragment extends AbcGameFragment {
    /**
     * These views are looked up before the early return in onViewCreated, so they are set even
     * when no pages are built.
     */
    public ViewPager2 pager;
    public View previousButton;
    public View nextButton;
    /**
     * Holds one entry for the capital page and a second entry when the letter has a sound
     * character. If onViewCreated returns early, the list stays empty.
     */
    public ArrayList<AbcGamesData> pages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_vocabulary_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace is stopped on both exits. A new return path needs its own trace.stop().
        Trace trace = FirebasePerformance.startTrace("AbcVocabulary");
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.pager_learn);
        previousButton = view.findViewById(R.id.previous_container);
        nextButton = view.findViewById(R.id.next_container);
        // Without a context or a letter nothing is built: the pager gets no adapter and the
        // buttons get no listeners.
        if (getContext() == null || gameData == null || gameData.getLetter() == null) {
            trace.stop();
            return;
        }
        abcActivity.updateToolbar(1, 110, AppUtils.getTranslatedTitle(getContext(), 1, 110), true);
        // The list is rebuilt on each view creation, so a recreated view does not add its pages
        // twice.
        pages = new ArrayList<>();
        // typeId is fixed at 2 and gameType takes the inherited gameMode. Mode "c" makes this the
        // capital page.
        pages.add(new AbcGamesData(sectionId, subsectionId, 2, gameMode, "c", gameData.getLetter()));
        // A space as the sound character means there is no small-letter page, so the pager then
        // has a single page.
        if (gameData.getLetter().getSoundChar() != ' ') {
            pages.add(new AbcGamesData(sectionId, subsectionId, 2, gameMode, "s", gameData.getLetter()));
        }
        // Pages are created lazily by position, and each one reads its data from pages at that
        // moment.
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                Bundle args = new Bundle();
                // Each page receives its data serialized into its arguments under the key
                // "AbcGamesData".
                args.putSerializable("AbcGamesData", pages.get(position));
                args.putBoolean("isVocabularyLearn", true);
                Fragment page = new LearnWriteLetterFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getItemCount() {
                return pages.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and button taps both land here, so index always names the page on screen.
                index = position;
                updateButtons();
            }
        });
        // index is used only when restoring, and only if it still fits the rebuilt page count.
        // false jumps without the scroll animation. On first creation the pager stays at page 0.
        if (savedInstanceState != null && index < pages.size()) {
            pager.setCurrentItem(index, false);
        }
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on the first page.
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the last page, so with a single page this button does nothing.
                if (pager.getCurrentItem() < pages.size() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });
        // Called directly so the buttons match the starting page without waiting for a page change
        // to be reported.
        updateButtons();
        trace.stop();
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift. With one
     * page both buttons hide. With two, only the button pointing to the other page shows. The
     * button fields must already be set.
     */
    public final void updateButtons() {
        previousButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(index < pages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
