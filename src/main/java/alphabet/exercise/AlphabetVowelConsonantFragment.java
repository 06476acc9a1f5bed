/*
 * Runs one vowel/consonant sorting round and keeps the learner's progress across recreation.
 * onViewCreated either restores the round and both side lists from the Bundle, or draws a fresh
 * shuffled round from the inherited items and reads both button labels from the MediaTranslations
 * table. In both cases setupViews then wires the pager, the side lists and the buttons. Every
 * answer goes through checkAnswer, which uses the inherited index. On a correct answer it appends
 * the letter to the chosen side list, advances index, scrolls the pager and calls finishGame once
 * index reaches the end of the round.
 */
package alphabet.exercise;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.widgets.recyclerviewpager.RecyclerViewPager;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import alphabet.adapter.LetterListAdapter;
import alphabet.adapter.LetterPagerAdapter;
import alphabet.model.AlphabetLetter;
import alphabet.model.AlphabetLetterList;
import app.database.AlphabetDatabase;
import app.util.AppUtils;
import app.util.ClickHelper;
import com.google.firebase.perf.FirebasePerformance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Sorting exercise: each letter in roundLetters is shown in the pager in turn, and the learner files it
 * under the vowel or consonant button. index points at the letter currently being asked.
 */
public class AlphabetVowelConsonantFragment extends AbcGameFragment {
    /**
     * Button labels come from the MediaTranslations rows with MediaID 56 (vowel) and 55
     * (consonant). They are saved in the Bundle so a restore does not query the database again.
     */
    public String vowelButtonName;
    public String consonantButtonName;
    public RecyclerView vowelList, consonantList;
    public LinearLayout vowelButton, consonantButton;
    public RecyclerViewPager viewPager;
    public View rootView;
    public Context context;
    /**
     * Set only on restore and cleared by the first page change, so that change does not replay the
     * letter animation.
     */
    public boolean restored = false;

    /**
     * checkAnswer appends correctly filed letters to vowelLetters or consonantLetters and then
     * notifies the matching side list's adapter, so these two lists grow only as the learner
     * answers.
     */
    public ArrayList<AlphabetLetter> roundLetters = new ArrayList<>();
    public ArrayList<AlphabetLetter> vowelLetters = new ArrayList<>();
    public ArrayList<AlphabetLetter> consonantLetters = new ArrayList<>();

    /**
     * Marks the button that answers the current letter as the hint target; once index has passed
     * the last letter it does nothing.
     */
    public final void showCurrentItem() {
        if (index < roundLetters.size()) {
            String cat = roundLetters.get(index).getType();
            // A "vowelcons" letter counts as a vowel here, so it points at the vowel button, the
            // same choice the hint button makes.
            LinearLayout btn = (cat.equalsIgnoreCase("vowel") || cat.equalsIgnoreCase("vowelcons")) ? vowelButton : consonantButton;
            setHintTarget(btn, roundLetters.get(index).getId(), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_vowel_consonant, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each list is wrapped in AlphabetLetterList so it can be stored as Serializable; every
        // key here must match the key onViewCreated reads back, character for character.
        super.onSaveInstanceState(outState);
        outState.putSerializable("vowelItems", new AlphabetLetterList(roundLetters));
        outState.putSerializable("vowelLettersList", new AlphabetLetterList(vowelLetters));
        outState.putSerializable("consLettersList", new AlphabetLetterList(consonantLetters));
        outState.putString("vowelButtoonName", vowelButtonName);
        outState.putString("consonantButtonName", consonantButtonName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace spans both the restore or build branch and setupViews, and is stopped only at
        // the end.
        Trace trace = FirebasePerformance.startTrace("AbcRevVowelConsonant");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        // If a saved list is missing, the field keeps its initial empty list instead of becoming
        // null.
        if (savedInstanceState != null) {
            restored = true;
            AlphabetLetterList savedRound = (AlphabetLetterList) savedInstanceState.getSerializable("vowelItems");
            if (savedRound != null)
                roundLetters = savedRound.getItems();

            AlphabetLetterList vLetters = (AlphabetLetterList) savedInstanceState.getSerializable("vowelLettersList");
            if (vLetters != null)
                vowelLetters = vLetters.getItems();

            AlphabetLetterList consLetters = (AlphabetLetterList) savedInstanceState.getSerializable("consLettersList");
            if (consLetters != null)
                consonantLetters = consLetters.getItems();

            vowelButtonName = savedInstanceState.getString("vowelButtoonName");
            consonantButtonName = savedInstanceState.getString("consonantButtonName");
        } else {
            // Each item gets one coin flip, rnd 1 or 2: 1 uses the upper-case letter, 2 the
            // lower-case one. Items of type "vowelcons" are skipped entirely, and each
            // AlphabetLetter is created with false as its last argument.
            roundLetters = new ArrayList<>();
            Random r = new Random();

            for (int i = 0; i < items.size(); i++) {
                int rnd = r.nextInt(2) + 1;

                if (!items.get(i).getType().equals("vowelcons")) {

                    // If the upper-case letter is a blank space and the flip is 1, neither branch
                    // runs and the item is left out of this round; with rnd 2 it still enters in
                    // lower case.
                    if (rnd == 1 && items.get(i).getUpperLetter() != ' ') {
                        roundLetters.add(new AlphabetLetter(items.get(i).getId(), items.get(i).getUpperLetter(), items.get(i).getSound(), items.get(i).getType(), false));
                    } else if (rnd == 2) {
                        roundLetters.add(new AlphabetLetter(items.get(i).getId(), items.get(i).getLowerLetter(), items.get(i).getSound(), items.get(i).getType(), false));
                    }
                }
            }

            /* vowel and consonant button names */
            String sql = "Select MediaID, Info from MediaTranslations where LanguageID = " + AppUtils.getCurrentIndex(context) + " and (MediaID = 55 or MediaID = 56)";
            // The SQL embeds the current language index from AppUtils.getCurrentIndex and asks
            // only for the two label rows.
            Cursor buttonNameCursor = AlphabetDatabase.getInstance(context).rawQuery(sql);

            // With a null or empty cursor both labels stay null. If several rows share a MediaID,
            // the last one read wins.
            if (buttonNameCursor != null) {

                if (buttonNameCursor.getCount() > 0) {
                    buttonNameCursor.moveToFirst();

                    while (!buttonNameCursor.isAfterLast()) {

                        if (buttonNameCursor.getInt(0) == 56)
                            vowelButtonName = buttonNameCursor.getString(1);

                        if (buttonNameCursor.getInt(0) == 55)
                            consonantButtonName = buttonNameCursor.getString(1);

                        buttonNameCursor.moveToNext();
                    }
                }

                // The cursor is closed only inside the null check, after all rows are read.
                buttonNameCursor.close();
            }

            // The order is shuffled before the first animation, so the sound played matches the
            // letter at index 0 of the round the pager will show.
            if (roundLetters != null && !roundLetters.isEmpty()) {
                Collections.shuffle(roundLetters);
                abcActivity.playLetterAnimation(roundLetters.get(0).getId(), 0);
            }
        }

        // Runs for both the fresh and the restored paths, so every listener is installed either
        // way.
        setupViews();
        trace.stop();
    }


    /**
     * Looks up all views, attaches the side-list adapters and installs the pager's layout, scroll
     * and page-change listeners and every click handler. At the end it marks the hint target for
     * the current letter.
     */
    public void setupViews() {
        vowelList = rootView.findViewById(R.id.recycler_vowel);
        consonantList = rootView.findViewById(R.id.recycler_consonant);
        vowelButton = rootView.findViewById(R.id.vowel_btn);
        consonantButton = rootView.findViewById(R.id.consonant_btn);
        TextView vowel_txt = (TextViewCustom) rootView.findViewById(R.id.vowel_txt);
        TextView consonant_txt = (TextViewCustom) rootView.findViewById(R.id.consonant_txt);

        ImageView sound = rootView.findViewById(R.id.sound_btn);

        vowel_txt.setText(vowelButtonName);
        consonant_txt.setText(consonantButtonName);

        ImageView hint = rootView.findViewById(R.id.easy_hint_btn);


        // Both side lists scroll vertically and start from the live vowelLetters and
        // consonantLetters lists.
        vowelList.setLayoutManager(new SpeedyLinearLayoutManager(context, SpeedyLinearLayoutManager.VERTICAL, false));
        LetterListAdapter vowelAdapter = new LetterListAdapter(context, vowelLetters);
        vowelList.setAdapter(vowelAdapter);

        consonantList.setLayoutManager(new SpeedyLinearLayoutManager(context, SpeedyLinearLayoutManager.VERTICAL, false));
        LetterListAdapter consAdapter = new LetterListAdapter(context, consonantLetters);
        consonantList.setAdapter(consAdapter);

        viewPager = rootView.findViewById(R.id.viewpager);

        // The pager's width is 0 until its first layout, so padding and the adapter are set here.
        // The listener removes itself at once, so this runs only once. Example: width 1000 gives
        // 280 px of padding on each side, leaving a centred page about 440 px wide.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int affixSize = (int) (viewPager.getWidth() * 0.28f);
                viewPager.setPadding(affixSize, 0, affixSize, 0);

                viewPager.setAdapter(new LetterPagerAdapter(context, roundLetters));

                // Scrolling to index puts a restored round back on the letter being asked rather
                // than on the first one.
                if (viewPager.getAdapter() != null && index < viewPager.getAdapter().getItemCount())
                    viewPager.scrollToPosition(index);

                viewPager.suppressLayout(true);
            }
        });

        viewPager.setSinglePageFling(true);
        viewPager.setLayoutManager(new SpeedyLinearLayoutManager(context, SpeedyLinearLayoutManager.HORIZONTAL, false));
        viewPager.setHasFixedSize(true);
        viewPager.suppressLayout(true);
        viewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // padding is the gap between the pager's edge and a centred child. Children left
                // of centre shrink as they move out, and children right of centre grow as they
                // move in, between scale 0.7 and 1. Example: pager 1000 and child 440 give padding
                // 280. A child at left 280 gets rate 0 and scale 1, a child at left 720 gets rate
                // 0 and scale 0.7, and a child at left -160 gets rate 1 and scale 0.7.
                int childCount = viewPager.getChildCount();
                int width = viewPager.getChildAt(0).getWidth();
                int padding = (viewPager.getWidth() - width) / 2;
                float minScale = 0.3f;

                // pages shrink the further they are from the center
                for (int j = 0; j < childCount; j++) {
                    View v = recyclerView.getChildAt(j);

                    if (v.getLeft() <= padding) {

                        float rate = 1.0f;

                        // A child that has moved a full width past the left padding is clamped to
                        // rate 1, the smallest scale.
                        if (v.getLeft() < (padding - v.getWidth()))
                            rate = 1.0f;
                        else
                            rate = (padding - v.getLeft()) * 1.0f / v.getWidth();

                        v.setScaleY(1 - minScale * rate);
                        v.setScaleX(1 - minScale * rate);

                    } else {

                        float rate = 0.0f;

                        // A child starting beyond the right padding is clamped to rate 0, so it
                        // stays at the resting side scale of 0.7.
                        if (v.getLeft() > (recyclerView.getWidth() - padding))
                            rate = 0.0f;
                        else
                            rate = (recyclerView.getWidth() - padding - v.getLeft()) * 1.0f / v.getWidth();

                        v.setScaleY((1 - minScale) + minScale * rate);
                        v.setScaleX((1 - minScale) + minScale * rate);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });

        // Each page change plays the new letter's animation, except the first change after a
        // restore. The guard is cleared on every change whether or not anything played.
        viewPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPosition, int currentPosition) {

                if (!restored && currentPosition < roundLetters.size())
                    abcActivity.playLetterAnimation(roundLetters.get(currentPosition).getId(), 0);
                restored = false;

            }
        });

        // After each layout, any side pages are set to 0.7, the same resting scale onScrolled
        // gives neighbours. With fewer than three children the neighbour is child 1 on the first
        // page and child 0 otherwise. With three children, children 0 and 2 flank the centre.
        viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (viewPager.getChildCount() < 3) {
                    if (viewPager.getChildAt(1) != null) {
                        if (viewPager.getCurrentPosition() == 0) {
                            View sidePage = viewPager.getChildAt(1);
                            sidePage.setScaleY(0.7f);
                            sidePage.setScaleX(0.7f);
                        } else {
                            View sidePage = viewPager.getChildAt(0);
                            sidePage.setScaleY(0.7f);
                            sidePage.setScaleX(0.7f);
                        }
                    }
                } else {
                    if (viewPager.getChildAt(0) != null) {
                        View sidePage = viewPager.getChildAt(0);
                        sidePage.setScaleY(0.7f);
                        sidePage.setScaleX(0.7f);
                    }

                    if (viewPager.getChildAt(2) != null) {
                        View sidePage = viewPager.getChildAt(2);
                        sidePage.setScaleY(0.7f);
                        sidePage.setScaleX(0.7f);
                    }
                }
            }
        });

        // Replays the current letter's animation, after showNoSoundIfMuted has run. Every click
        // handler here returns false.
        new ClickHelper(sound, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                showNoSoundIfMuted();

                if (index < roundLetters.size())
                    abcActivity.playLetterAnimation(roundLetters.get(index).getId(), 0);

                return false;
            }
        });

        // The vowel button answers "vowel" in mode 1. Both guards keep taps from counting while
        // clicks are disabled or after the round ends.
        new ClickHelper(vowelButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (clickEnabled && index < roundLetters.size())
                    checkAnswer(vowelButton, roundLetters.get(index).getType(), "vowel", 1);

                return false;
            }
        });

        new ClickHelper(consonantButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (clickEnabled && index < roundLetters.size())
                    checkAnswer(consonantButton, roundLetters.get(index).getType(), "cons", 1);

                return false;
            }
        });

        // A tap on a side list counts as a tap on its button, and the button, not the list, shows
        // the true or wrong flash.
        new ClickHelper(vowelList, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (clickEnabled && index < roundLetters.size())
                    checkAnswer(vowelButton, roundLetters.get(index).getType(), "vowel", 1);

                return false;
            }
        });

        new ClickHelper(consonantList, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (clickEnabled && index < roundLetters.size())
                    checkAnswer(consonantButton, roundLetters.get(index).getType(), "cons", 1);

                return false;
            }
        });

        new ClickHelper(hint, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                // The hint works out which button and category the current letter's type maps to
                // and submits that in mode 2, so checkAnswer also records the hint and moves the
                // hint target.
                if (clickEnabled && ensureSpeechData()) {
                    if (index < roundLetters.size()) {
                        String cat = roundLetters.get(index).getType();
                        LinearLayout btn = (cat.equalsIgnoreCase("vowel") || cat.equalsIgnoreCase("vowelcons")) ? vowelButton : consonantButton;
                        String category = (cat.equalsIgnoreCase("vowel") || cat.equalsIgnoreCase("vowelcons")) ? "vowel" : "cons";
                        checkAnswer(btn, roundLetters.get(index).getType(), category, 2);
                    }
                }

                return false;
            }
        });

        // Marks the hint target for the first letter of a new round or for the letter a restored
        // round was on.
        showCurrentItem();
    }

    /**
     * input is the current letter's type and correct is the category of the tapped control. A
     * trimmed exact match, or a "vowelcons" letter on either side, is accepted. The side list that
     * receives the letter follows correct, not the letter's type. A wrong answer only flashes and
     * records the error; index stays put, so the same letter is asked again.
     */
    public final void checkAnswer(View v, String input, String correct, int mode) {

        if (input.trim().equals(correct) || input.trim().equals("vowelcons")) {
            if (correct.equalsIgnoreCase("vowel")) {
                if (vowelList.getAdapter() != null) {
                    // The letter is appended only when that side list already has an adapter, so
                    // the stored list and the one shown never diverge.
                    vowelLetters.add(roundLetters.get(index));
                    vowelList.getAdapter().notifyDataSetChanged();
                }
            } else {
                if (consonantList.getAdapter() != null) {
                    consonantLetters.add(roundLetters.get(index));
                    consonantList.getAdapter().notifyDataSetChanged();
                }
            }

            crossfadeBackground(v, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, true);
            // This must come before index is advanced, because it and the append above both read
            // the letter being answered.
            markCorrectLetter(roundLetters.get(index).getId(), mode);

            index = index + 1;

            // Example: in a three-letter round, answering the third letter moves index from 2 to
            // 3, which equals the size, so finishGame runs. The scroll below is skipped because 3
            // is not less than the item count.
            if (index == roundLetters.size())
                finishGame(gameId);

            if (viewPager.getAdapter() != null && index < viewPager.getAdapter().getItemCount())
                viewPager.smoothScrollToPosition(index);
        } else {
            crossfadeBackground(v, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);
            markWrongLetter(roundLetters.get(index).getId());
        }

        // Only hint answers, mode 2, record hint use and move the hint target to the new current
        // letter.
        if (mode == 2) {
            onHintUsed(mode);
            showCurrentItem();
        }
    }

}
