/*
 * Runs one listening round for currentItem. buildOptions gathers the phrase id and distractor ids
 * (or, in the placement test, ids from PlacementTest), shuffles them and keeps only options with
 * distinct, non-blank text; showOptions draws them and routes taps to onOptionClick. optionIds,
 * optionTexts and optionStates are parallel lists indexed by option position, and together with
 * answerState they are saved and restored, so a recreated screen keeps the same options and marks.
 * markRight is the only path that reports the answer and ends the round, reached from a right tap
 * or the hint.
 */
package phrase;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvotix.french6000.R;

import java.util.ArrayList;
import java.util.Collections;

import app.game.quiz.WordListFragment;
import app.phrase.PhraseGenerator;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.PlacementTest;
import model.WordInfo;

/**
 * Listen to phrases (310): the phrase is played (again with the normal and slow buttons) and the
 * player picks, among it and up to three other phrases of the lesson (PhraseSource's distractors:
 * the same subtopic first, then the topic, then the level), the one heard. A right pick shows the
 * translation under it; a wrong one is marked and counts the phrase as missed (0); the hint (a
 * smart hint) shows the right phrase (2, unless missed before); otherwise it is right at the first
 * try (1).
 */
public class ListenPhrasesFragment extends WordListFragment {

    /**
     * Options shown at most: the phrase itself plus OPTIONS - 1 others.
     */
    public static final int OPTIONS = 4;

    public final String keyIds = "listen_phrases_ids";
    public final String keyTexts = "listen_phrases_texts";
    public final String keyStates = "listen_phrases_states";
    public final String keyAnswerState = "listen_phrases_answer";

    /** The phrase ids of the options, their texts, and their states (0 open, 1 right, 2 wrong). */
    public ArrayList<Integer> optionIds = new ArrayList<>();
    public ArrayList<String> optionTexts = new ArrayList<>();
    public ArrayList<Integer> optionStates = new ArrayList<>();
    public int answerState = 1;
    /**
     * Set only in markRight; afterwards taps and the hint do nothing.
     */
    public boolean completed = false;

    public LinearLayout optionsLayout;
    /**
     * Views in option order, rebuilt by showOptions so an index here matches the parallel lists.
     */
    public ArrayList<View> optionViews = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_listen_phrases_game, container, false);
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Focus is needed for the root to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of back is consumed and passed to updateGameState; other
                    // keys fall through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        updateGameState();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the lists keeps the shuffled order and any wrong marks across recreation.
        outState.putIntegerArrayList(keyIds, optionIds);
        outState.putStringArrayList(keyTexts, optionTexts);
        outState.putIntegerArrayList(keyStates, optionStates);
        outState.putInt(keyAnswerState, answerState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null || currentItem == null) {
            return;
        }
        optionsLayout = view.findViewById(R.id.listen_phrases_options);

        ImageView soundBtn = view.findViewById(R.id.normal_sound_btn);
        ImageView slowSoundBtn = view.findViewById(R.id.slow_sound_btn);
        ImageView hintBtn = view.findViewById(R.id.hint_btn);
        new ClickHelper(soundBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Both buttons replay the item's own audio; only the third argument differs, true
                // from the slow button.
                activityRef.get().playHintAnimationById(appId, currentItem.getAnimationId(), false, 0);
                return false;
            }
        });
        new ClickHelper(slowSoundBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                activityRef.get().playHintAnimationById(appId, currentItem.getAnimationId(), true, 0);
                return false;
            }
        });
        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (answerEnabled && !completed) {
                    // The placement test shows the answer and counts the phrase as missed.
                    if (gameType == 11) {
                        answerState = 0;
                        markRight(indexOfCorrect());
                    } else if (tryUnlockRight(gameId)) {
                        // A phrase already missed stays 0, otherwise the hint makes it 2;
                        // tryUnlockRight is reached only while an answer is still possible.
                        answerState = answerState != 0 ? 2 : answerState;
                        setState(2);
                        markRight(indexOfCorrect());
                    }
                }
                return false;
            }
        });

        // A new round is built and played once; a restored one is only redrawn.
        if (savedInstanceState != null && savedInstanceState.containsKey(keyIds)) {
            optionIds = savedInstanceState.getIntegerArrayList(keyIds);
            optionTexts = savedInstanceState.getStringArrayList(keyTexts);
            optionStates = savedInstanceState.getIntegerArrayList(keyStates);
            answerState = savedInstanceState.getInt(keyAnswerState);
        } else {
            buildOptions();
            activityRef.get().playHintAnimationById(appId, currentItem.getAnimationId(), false, 1000);
        }
        showOptions();
        if (shouldShowHints && gameType != 11) {
            int correct = indexOfCorrect();
            // The hint hand goes to the right option, but not in the placement test, and not when
            // that option was dropped (index -1).
            if (correct > -1) showHint(optionViews.get(correct), currentItem.getAnimationId(), true);
        }
    }

    /** The phrase and up to three others, shuffled. */
    public final void buildOptions() {
        optionIds = new ArrayList<>();
        optionTexts = new ArrayList<>();
        optionStates = new ArrayList<>();
        ArrayList<Integer> others;
        if (gameType == 11) {
            // The placement test takes its other ids from PlacementTest rather than from the
            // lesson's phrases.
            others = PlacementTest.getInstance(getContext()).pickIdsAny(3, OPTIONS - 1);
        } else {
            PhraseGenerator source = new PhraseGenerator(getContext());
            source.topicId = topicId;
            source.subtopicId = subtopicId;
            others = source.getDistractorIds(currentItem.getId(), OPTIONS - 1);
            // fewer phrases in the level than options: take what there is
            for (int limit = OPTIONS - 2; (others == null || others.isEmpty()) && limit > 0; limit--) {
                others = source.getDistractorIds(currentItem.getId(), limit);
            }
        }
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(currentItem.getId());
        if (others != null) {
            for (int id : others) {
                // The phrase always comes first, repeated ids are skipped and the list is capped
                // at OPTIONS, so at most four ids are shuffled.
                if (!ids.contains(id) && ids.size() < OPTIONS) ids.add(id);
            }
        }
        Collections.shuffle(ids);
        for (int id : ids) {
            String text = id == currentItem.getId() ? currentItem.getPhrase() : phraseText(id);
            // Options without text are dropped after the shuffle, so fewer than four may show; the
            // phrase's own option can be dropped too, and then indexOfCorrect gives -1.
            if (text == null || text.trim().isEmpty()) continue;
            // two phrases reading the same would both be right
            if (id != currentItem.getId() && text.trim().equalsIgnoreCase(currentItem.getPhrase().trim())) continue;
            optionIds.add(id);
            optionTexts.add(text);
            optionStates.add(0);
        }
    }

    public final String phraseText(int id) {
        // No selector or no stored info gives null, and buildOptions then drops the option.
        if (wordSelector == null) return null;
        WordInfo info = wordSelector.loadPresentation(appId, id);
        return info != null ? info.getPhrase() : null;
    }

    public final int indexOfCorrect() {
        // Gives -1 when the phrase's own id did not survive buildOptions.
        return optionIds.indexOf(currentItem.getId());
    }

    public final void showOptions() {
        optionsLayout.removeAllViews();
        optionViews.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < optionIds.size(); i++) {
            final int index = i;
            View item = inflater.inflate(R.layout.calvotix_slot_item, optionsLayout, false);
            ((TextView) item.findViewById(R.id.drag_item_text)).setText(optionTexts.get(i));
            item.setTag(optionIds.get(i) == currentItem.getId() ? "correct_phrase" : "phrase_" + optionIds.get(i));
            new ClickHelper(item, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    onOptionClick(index);
                    return false;
                }
            });
            optionsLayout.addView(item);
            optionViews.add(item);
            // Applying the saved state on each draw restores right and wrong marks after
            // recreation.
            applyOptionState(i);
        }
    }

    public final void applyOptionState(int index) {
        View item = optionViews.get(index);
        int state = optionStates.get(index);
        int drawable = state == 1 ? R.drawable.rectangle_background_phrases_true
                : state == 2 ? R.drawable.rectangle_background_phrases_wrong
                : R.drawable.rectangle_background_phrases;
        View background = item.findViewById(R.id.drag_item_color_background);
        // State 0 restores the plain background; state 1 also adds the translation on a second
        // line under the phrase text.
        if (getContext() != null) background.setBackground(ContextCompat.getDrawable(getContext(), drawable));
        if (state == 1) {
            ((TextView) item.findViewById(R.id.drag_item_text)).setText(optionTexts.get(index) + "\n" + currentItem.getNativeWord());
        }
    }

    public final void onOptionClick(int index) {
        // Only open options react, so a wrong option counts once and a marked one cannot be tapped
        // again.
        if (!answerEnabled || completed || optionStates.get(index) != 0) {
            return;
        }
        // The Integer from the list is unboxed, so the ids compare by value.
        if (optionIds.get(index) == currentItem.getId()) {
            // A right tap after an earlier miss still shows state 1, while markRight reports
            // answerState 0.
            setState(answerState == 0 ? 1 : answerState);
            activityRef.get().stopHintAnimation(1);
            markRight(index);
        } else {
            // One wrong pick fixes the phrase as missed for the report.
            answerState = 0;
            setState(0);
            activityRef.get().stopHintAnimation(0);
            optionStates.set(index, 2);
            applyOptionState(index);
            // the wrong phrase is played, so the player hears the difference
            activityRef.get().playHintAnimationById(appId, audioOf(optionIds.get(index)), false, 300);
        }
    }

    public final int audioOf(int id) {
        // Returns 0 when the phrase cannot be loaded, and that 0 is still passed to
        // playHintAnimationById.
        if (wordSelector == null) return 0;
        WordInfo info = wordSelector.loadPresentation(appId, id);
        return info != null ? info.getAnimationId() : 0;
    }

    /** Marks the right phrase, records the answer and moves on once the phrase has played. */
    public final void markRight(int index) {
        // Guards against a second report and against the -1 from indexOfCorrect when the phrase's
        // option was dropped.
        if (completed || index < 0) return;
        completed = true;
        answerEnabled = false;
        optionStates.set(index, 1);
        applyOptionState(index);
        reportAnswer(circleGameId, gameId, currentItem.getWordId(), answerState);
        // The pause before the next item comes from the duration of the phrase played here and
        // from answerState.
        long duration = activityRef.get().playHintAnimationById(appId, currentItem.getAnimationId(), false, 300L).getDuration();
        endGame(AppUtils.computePauseDuration(getContext(), duration, null, answerState));
    }
}
