/*
 * Runs a listen-and-find exercise: a word's sound plays and the learner taps the matching word
 * among up to ten chips. onViewCreated builds two lists holding the same word ids, gameWords for
 * the grid and soundIds for the playback order, shuffles each separately and plays the first
 * sound; setupViews then wires the grid and the buttons. The inherited index points at the current
 * entry of soundIds and indexSize counts words still to find. A correct tap or the easy hint
 * disables the matched word, lowers indexSize, advances index and plays the next sound, and the
 * next game opens once index reaches the end of soundIds.
 */
package app.rules;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import app.model.AnswerOption;
import app.model.SoundIdListHolder;
import app.model.SoundWordId;
import app.model.WordListHolder;

import com.google.firebase.perf.FirebasePerformance;

import app.adapters.WordAdapter;
import app.database.AlphabetDatabase;
import app.util.AppUtils;
import app.util.ClickHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ListenFindFragment extends BaseRulesFragment {

    /**
     * Set from the created view in onViewCreated; setupViews looks up every widget through it, so
     * it must be assigned first.
     */
    public View rootView;
    public Context activityContext;

    public RecyclerView gridList;

    public TextViewCustom indexCounter;
    /**
     * Grid items in display order, so an adapter position is an index here; isActive false marks a
     * word already found, and later taps on it are ignored.
     */
    public ArrayList<AnswerOption> gameWords = new ArrayList<>();
    /**
     * Playback order of the same words; the entry at index is the word to find now, and its order
     * differs from gameWords because each list is shuffled on its own.
     */
    public ArrayList<SoundWordId> soundIds = new ArrayList<>();

    public final void checkAnswer(Context context, LinearLayout layout, TextViewCustom item, int position) {
        // A tap counts only when the word is still active, a sound is pending and words remain;
        // otherwise nothing happens.
        if (gameWords.get(position).isActive() && index < soundIds.size() && indexSize > 0) {
            if (gameWords.get(position).getId() == soundIds.get(index).getId()) {
                // On a match, gameWords is searched again for the first entry carrying the current
                // sound id, and that entry is the one disabled and reported.
                for (int j = 0; j < gameWords.size(); j++) {
                    AnswerOption word = gameWords.get(j);
                    if (word.getId() == soundIds.get(index).getId()) {
                        gameWords.get(j).setActive(false);
                        layout.setClickable(false);

                        // indexSize and the on-screen counter drop by one per found word, e.g.
                        // with ten words the counter goes 10, 9 and so on down to 0.
                        indexSize = indexSize - 1;
                        indexCounter.setText(Integer.toString(indexSize));
                        showFeedback(layout, item, 1);
                        onCorrectAnswer(word.getId(), 1);

                        // Pre-incrementing moves index to the next sound; if one remains, its
                        // record animation starts with a 500 argument. When index reaches the end,
                        // openNextGame is called instead, and on that path nextDelay is still 0.
                        long nextDelay = 0;
                        if (++index < soundIds.size()) {
                            nextDelay = rulesActivity.playRecordAnimation(soundIds.get(index).getId(), false, 500).getDuration();
                        }

                        if (index == soundIds.size()) {
                            openNextGame(105, nextDelay);
                        }
                        break;
                    }
                }
            } else {
                // A wrong tap leaves index unchanged, so the same sound stays current, and
                // onWrongAnswer is given the expected id rather than the tapped one.
                AppUtils.styleView(context, layout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, 500);
                onWrongAnswer(soundIds.get(index).getId());
            }
        }
    }

    /**
     * Linear scan of gameWords, used while filling so that a rule word already added from the
     * media query is not added twice; an empty list gives false.
     */
    public boolean containsWordId(int wordId) {
        if (gameWords != null && gameWords.size() > 0) {
            for (AnswerOption word : gameWords) {
                if (word.getId() == wordId) return true;
            }
        }
        return false;
    }

    public final void highlightCorrectWord() {
        // Exits when the grid is not yet set up, e.g. if the delayed call runs before setupViews
        // has assigned gridList.
        if (gridList == null) return;

        for (int i = 0; i < gameWords.size(); i++) {
            // Finds the gameWords position of the current sound id and highlights the grid child
            // at that same child index, taking child i to be item i; nothing happens once all
            // sounds are done or when no child is attached at that position.
            if (index < soundIds.size() && gameWords.get(i).getId() == soundIds.get(index).getId()) {
                if (i < gridList.getChildCount()) {
                    View child = gridList.getChildAt(i);
                    RecyclerView.ViewHolder holder = gridList.getChildViewHolder(child);
                    if (holder != null) {
                        highlightView(holder.itemView, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called once from onViewCreated on both the fresh and the restored path, after rootView,
     * activityContext and both lists are set.
     */
    public void setupViews() {

        ImageView easyHintBtn = rootView.findViewById(R.id.easy_hint_btn);
        ImageView soundBtn = rootView.findViewById(R.id.sound_btn);
        ImageView soundSlowBtn = rootView.findViewById(R.id.sound_slow_btn);

        indexCounter = rootView.findViewById(R.id.index_l);
        indexCounter.setText(Integer.toString(indexSize));

        gridList = rootView.findViewById(R.id.grid_list);

        final WordAdapter mAdapter = new WordAdapter(activityContext, gameWords);
        gridList.setAdapter(mAdapter);

        ChipsLayoutManager cm = ChipsLayoutManager
                .newBuilder(activityContext)
                .setChildGravity(17)
                .setScrollingEnabled(true)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 17;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        gridList.setLayoutManager(cm);

        // Delayed by 100 ms because a RecyclerView has no children before its first layout, and
        // highlightCorrectWord would then find nothing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightCorrectWord();
            }
        }, 100);

        mAdapter.setClickListener(new WordAdapter.WordClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                if (!clickEnabled) return;
                // Each item's root view is cast to LinearLayout, so the item layout must keep that
                // type.
                LinearLayout layout = (LinearLayout) view;
                TextViewCustom wordText = view.findViewById(R.id.word_txt);
                checkAnswer(activityContext, layout, wordText, position);
            }
        });

        // Once a left hint is consumed, answers the current word as a correct tap would, but
        // reports it with 2 instead of 1 and highlights the next word afterwards. If no child is
        // attached at the matching position, the hint is consumed yet nothing is answered.
        new ClickHelper(easyHintBtn, true).setCallback(new ClickHelper.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (clickEnabled) {
                    if (!consumeLeftHint()) return false;

                    if (index < soundIds.size() && indexSize > 0) {
                        for (int i = 0; i < gameWords.size(); i++) {
                            if (gameWords.get(i).getId() == soundIds.get(index).getId()) {
                                if (i < gridList.getChildCount()) {
                                    View child = gridList.getChildAt(i);
                                    RecyclerView.ViewHolder holder = gridList.getChildViewHolder(child);
                                    LinearLayout layout = holder.itemView.findViewById(R.id.word_btn);
                                    TextViewCustom wordText = holder.itemView.findViewById(R.id.word_txt);

                                    gameWords.get(i).setActive(false);
                                    layout.setClickable(false);

                                    indexSize = indexSize - 1;
                                    indexCounter.setText(Integer.toString(indexSize));
                                    showFeedback(layout, wordText, 1);
                                    onCorrectAnswer(soundIds.get(index).getId(), 2);

                                    long nextDelay = 0;
                                    if (++index < soundIds.size()) {
                                        nextDelay = rulesActivity.playRecordAnimation(soundIds.get(index).getId(), false, 500).getDuration();
                                    }

                                    if (index == soundIds.size()) {
                                        openNextGame(105, nextDelay);
                                    }

                                    highlightCorrectWord();

                                    break;
                                }
                            }
                        }
                    }
                }
                // Every path returns false.
                return false;
            }
        });

        new ClickHelper(soundBtn, true).setCallback(new ClickHelper.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                updateNoSoundVisibility();
                // Replays the current word at normal speed; the slow button below passes true
                // instead.
                if (index < soundIds.size()) showAnswerResult(soundIds.get(index).getId(), false, 0);
                return false;
            }
        });

        new ClickHelper(soundSlowBtn, true).setCallback(new ClickHelper.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                updateNoSoundVisibility();
                if (index < soundIds.size()) showAnswerResult(soundIds.get(index).getId(), true, 0);
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Measures view setup from here until setupViews returns.
        Trace trace = FirebasePerformance.startTrace("RulesListenFind");
        super.onViewCreated(view, savedInstanceState);

        activityContext = getActivity();
        rootView = view;

        // On restore the lists come from the saved holders, and a missing holder leaves the empty
        // initial list; no sound is played on this path.
        if (savedInstanceState != null) {
            WordListHolder holder = (WordListHolder) savedInstanceState.getSerializable("ListGameWords");
            if (holder != null) gameWords = holder.getList();

            SoundIdListHolder soundListHolder = (SoundIdListHolder) savedInstanceState.getSerializable("ListSoundWordID");
            if (soundListHolder != null) soundIds = soundListHolder.getList();
        } else {
            index = 0;
            // Caps the round at ten words across both sources.
            int maxItemsOnScreen = 10;
            boolean lang2Exist = mediaList != null && !mediaList.isEmpty();
            // Builds the id list for the IN clause, e.g. ids 3, 8 and 12 become "3, 8, 12".
            String wordsIdList = "";
            if (lang2Exist) {
                // Words from the media list that have a text entry in the current language come first
                for (int i = 0; i < mediaList.size(); i++) {
                    wordsIdList = wordsIdList + mediaList.get(i).getId();
                    if (i < mediaList.size() - 1) wordsIdList = wordsIdList + ", ";
                }
                // Column 0 is the word id and column 1 the displayed text; these words get a sound
                // parent id of 0.
                String query = "Select MediaID, InfoS1 FROM Media WHERE TypeID = 14 AND LanguageID = "
                        + AppUtils.getLanguageId2(activityContext) + " AND  MediaID in("
                        + wordsIdList + ")";

                Cursor c = AlphabetDatabase.getInstance(activityContext).rawQuery(query);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            // Rows past the cap are stepped over without being added.
                            if (maxItemsOnScreen > 0) {
                                gameWords.add(new AnswerOption(c.getInt(0), c.getString(1), true));
                                soundIds.add(new SoundWordId(c.getInt(0), 0));
                                maxItemsOnScreen--;
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
            }

            // Fill the remaining places with the rule's own words
            if (maxItemsOnScreen > 0) {
                // Rule words fill the remaining places in wordList order, skipping ids already
                // present and stopping at the first new word that would exceed the cap.
                for (int i = 0; i < wordList.size(); i++) {
                    if (!containsWordId(wordList.get(i).getId())) {
                        if (maxItemsOnScreen > 0) {
                            maxItemsOnScreen--;
                            gameWords.add(new AnswerOption(wordList.get(i).getId(), wordList.get(i).getWord(), true));
                            soundIds.add(new SoundWordId(wordList.get(i).getId(), wordList.get(i).getParentId()));
                        } else break;
                    }
                }
            }

            Collections.shuffle(soundIds);
            Collections.shuffle(gameWords);

            // The counter starts at the number of words in the round, and the first shuffled sound
            // is played at once.
            indexSize = soundIds.size();
            showAnswerResult(soundIds.get(0).getId(), false, 0);
        }

        setupViews();
        trace.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_rules_listen_find, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are stored under the keys that onViewCreated reads back.
        outState.putSerializable("ListGameWords", new WordListHolder(gameWords));
        outState.putSerializable("ListSoundWordID", new SoundIdListHolder(soundIds));
    }
}
