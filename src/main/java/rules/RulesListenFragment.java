/*
 * Runs the listen-and-pick rules game: onViewCreated builds or restores the choices, setupViews
 * binds them to a horizontal list with the sound, slow-sound and hint buttons, and choose judges a
 * pick. A choice is right only when its id equals wordId. A right pick records the answer and
 * opens the next game after the record animation; a wrong one marks the chip and plays the word
 * again. The choices list is shared by the adapter, the hint and choose, and is saved with the
 * instance state so a recreated page shows the same order.
 */
package rules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Collections;

import app.adapters.WordAdapter;
import app.model.AnswerOption;
import app.model.WordListHolder;
import app.obteno.MediaQueries;
import app.rules.BaseRulesFragment;
import app.util.ClickHelper;

/**
 * Listen (108): the word is said, and the learner picks it from two written words, the word and
 * a word spelled alike but said differently. The sound can be replayed, normal or slow; the hint
 * picks the word.
 */
public class RulesListenFragment extends BaseRulesFragment {
    /**
     * Kept from onViewCreated so setupViews can look up its views.
     */
    public View rootView;
    /**
     * Read by the hint to find the laid-out chip of the right word.
     */
    public RecyclerView gridList;
    /**
     * Held by the adapter; choose and the hint index it by adapter position, so its order must
     * match what the list shows.
     */
    public ArrayList<AnswerOption> choices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_rules_listen_find, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace is stopped on both the early return and the normal end, so none is left
        // running.
        Trace trace = FirebasePerformance.startTrace("RulesListen");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Without an activity or rulesActivity the page stays empty: no choices, no sound and no
        // listeners.
        if (getActivity() == null || rulesActivity == null) {
            trace.stop();
            return;
        }
        // A saved list means the page is being recreated: the shuffled order is kept and the word
        // is not played again.
        WordListHolder saved = savedInstanceState != null ? (WordListHolder) savedInstanceState.getSerializable("listenChoices") : null;
        if (saved != null) {
            choices = saved.getList();
        } else {
            choices = new ArrayList<>();
            choices.add(new AnswerOption(wordId, wordText, true));
            // other holds an id as text at index 0 and the written word at index 1; the id must
            // parse as an int.
            String[] other = new MediaQueries().findSoundPronunciation(getActivity(), subtopicId, wordText, parentWordId, mediaInfo != null ? mediaInfo : "", pronunciation != null ? pronunciation : "");
            // A null result, or one whose word equals wordText ignoring case (e.g. "Lit" and
            // "lit"), adds nothing, leaving a single choice.
            if (other != null && !other[1].equalsIgnoreCase(wordText)) {
                choices.add(new AnswerOption(Integer.parseInt(other[0]), other[1], true));
            }
            // Shuffled so the right word is not always first.
            Collections.shuffle(choices);
            // Plays the word once on first show; the normal-sound button makes the same call with
            // 0 instead of 500.
            showAnswerResult(wordId, false, 500);
        }
        setupViews();
        trace.stop();
    }

    public void setupViews() {
        TextViewCustom indexText = rootView.findViewById(R.id.index_l);
        ImageView soundBtn = rootView.findViewById(R.id.sound_btn);
        ImageView slowSoundBtn = rootView.findViewById(R.id.sound_slow_btn);
        ImageView hintBtn = rootView.findViewById(R.id.easy_hint_btn);
        indexText.setText(String.valueOf(indexSize));
        gridList = rootView.findViewById(R.id.grid_list);
        // Horizontal, so the words sit side by side.
        gridList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        WordAdapter adapter = new WordAdapter(getActivity(), choices);
        gridList.setAdapter(adapter);
        adapter.setClickListener(new WordAdapter.WordClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // While clickEnabled is false, taps on the words do nothing; 1 is passed to choose
                // as the tap's answer kind.
                if (clickEnabled) {
                    choose((LinearLayout) view, position, 1);
                }
            }
        });
        new ClickHelper(soundBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                updateNoSoundVisibility();
                showAnswerResult(wordId, false, 0);
                return false;
            }
        });
        new ClickHelper(slowSoundBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                updateNoSoundVisibility();
                showAnswerResult(wordId, true, 0);
                return false;
            }
        });
        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // consumeLeftHint is asked only when clicks are enabled, so no hint is spent while
                // the page is locked.
                if (clickEnabled && consumeLeftHint()) {
                    for (int i = 0; i < choices.size(); i++) {
                        // A holder is null for a position not laid out, and such a chip is
                        // skipped; the hint answers as kind 2.
                        RecyclerView.ViewHolder holder = gridList.findViewHolderForAdapterPosition(i);
                        if (choices.get(i).getId() == wordId && holder != null) {
                            choose((LinearLayout) holder.itemView, i, 2);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * The word heard ends the game; another word counts as wrong and plays the word again.
     */
    public final void choose(LinearLayout chip, int position, int answer) {
        // Ids are compared, not texts, so the judgement goes by the chosen option's id.
        if (choices.get(position).getId() == wordId) {
            showFeedback(chip, null, 1);
            onCorrectAnswer(wordId, answer);
            // Game 108's successor opens once the record animation started here has run its
            // duration.
            openNextGame(108, rulesActivity.playRecordAnimation(wordId, false, 500).getDuration());
        } else {
            // The wrong chip's background changes to the wrong drawable, then the word is played
            // again after 500 so the learner can retry.
            transitionBackground(chip, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);
            onWrongAnswer(wordId);
            showAnswerResult(wordId, false, 500);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored under the same key in onViewCreated.
        outState.putSerializable("listenChoices", new WordListHolder(choices));
    }
}
