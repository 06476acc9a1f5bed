/*
 * Runs a listen-and-choose quiz round: the learner hears the current word and taps one of four
 * picture options. On a fresh start onViewCreated builds the options from the current word plus up
 * to three distractors and shuffles them; after a restore it reads them back from the saved state.
 * setupOptions then binds each option to views found by the names "text_i" and "image_i". It also
 * cycles the option animations through playSequence. A tap goes to applyItemState, which on a
 * correct pick reports the result through updateProgress. answerState holds the outcome (1 clean,
 * 0 after a wrong pick, 2 after a hint) and is saved across recreation together with the option
 * lists.
 */
package app.calvotix;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.data.HiddenIndexBuilder;
import app.game.quiz.WordListFragment;
import app.words.WrongWord;
import app.words.WrongWordList;
import app.model6.RecordList;
import app.model6.WordRecord;
import com.google.firebase.perf.FirebasePerformance;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.PlacementTest;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class ListenAndChooseFragment extends WordListFragment {
    public ArrayList<WrongWord> wrongWords;
    /**
     * Starts at 1 and is lowered to 0 by any wrong pick or to 2 by using the hint, so the value
     * reported when the round ends reflects the worst thing that happened.
     */
    public int answerState = 1;
    /**
     * Set in onCreateView and onDestroyView so that pending playSequence callbacks stop once the
     * view is gone.
     */
    public boolean destroyed;
    public ArrayList<WordRecord> options;
    /**
     * Counts consecutive options that had no animation; playSequence stops once it reaches 4, so a
     * round whose four images are all static does not recurse forever.
     */
    public int playCount = 0;

    /**
     * Finds the slot holding the current word and treats it as if the learner had tapped it, which
     * reveals and scores it through applyItemState; used when the hint button gives the answer
     * away.
     */
    public final void refreshCorrectItem(View view) {
        if (getContext() == null || view == null) return;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getKey() == currentItem.getWordId()) {
                // Views are looked up by resource name, so the layout must define text_0..text_3
                // and image_0..image_3 matching the option positions.
                TextViewCustom txtV = view.findViewById(getResources().getIdentifier("text_" + i, "id", getContext().getPackageName()));
                applyItemState(view.findViewById(getResources().getIdentifier("image_" + i, "id", getContext().getPackageName())), i, txtV);
                return;
            }
        }
    }

    /**
     * Highlights the picture of the current word's slot. showType is passed through to
     * showHint.
     */
    public final void showCorrectHint(View view, boolean showType) {
        if (getContext() == null) return;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getKey() == currentItem.getWordId()) {
                showHint(view.findViewById(getResources().getIdentifier("image_" + i, "id", getContext().getPackageName())), currentItem.getWordId(), showType);
                return;
            }
        }
    }

    public final void setupOptions(View view) {
        // Works only with exactly four options, the number of slots in the layout; a restore or
        // build that produced fewer leaves the views unbound.
        if (getContext() == null || options == null || options.size() != 4) return;
        for (int i = 0; i < options.size(); i++) {
            final TextViewCustom txtV = view.findViewById(getResources().getIdentifier("text_" + i, "id", packageName));
            ImageViewer img = view.findViewById(getResources().getIdentifier("image_" + i, "id", packageName));

            if (img != null && txtV != null) {
                // Options start with learned set to true, so the else branch is the normal case;
                // the first branch runs for options already revealed by a wrong tap before a
                // restore.
                if (!options.get(i).isLearned()) {
                    txtV.setText(options.get(i).getTranslation());
                    img.displayImage(appId, gameId, options.get(i).getScore());
                    img.applyImageWithDuration(gameId, 4, options.get(i).getScore(), 0);
                } else {
                    // A learned option shows its word, or nothing when
                    // AppUtils.areLanguagesSimilar reports the two languages as similar.
                    txtV.setText(AppUtils.areLanguagesSimilar(getContext())?"":options.get(i).getWord());
                    img.displayImage(appId, gameId, options.get(i).getScore());
                }

                // Tags the image of the correct option so it can be told apart from the
                // distractors.
                if (options.get(i).getKey() == currentItem.getWordId())
                    img.setTag("test_correct_choose");

                final int position = i;
                final ImageViewer image = img;

                new ClickHelper(img, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        // Taps are ignored once a correct answer or the hint has set answerEnabled
                        // to false.
                        if (answerEnabled)
                            applyItemState(image, position, txtV);
                        return false;
                    }
                });
            }
        }

        // Placement rounds (gameType 11) skip the highlight so the correct slot is not shown in
        // advance.
        if (gameType != 11)
            showCorrectHint(view, shouldShowHints);
        playSequence(view, 0);
    }

    /**
     * Plays the image animation of each option in turn, starting again from the first one after the last.
     */
    public final void playSequence(final View v, final int show) {
        // Four slots are visited in order 0,1,2,3,0,… Each animated image runs three loops and
        // then resets playCount. A static image just counts up. With all four static, the calls
        // stop after four steps; with any animated image, the cycle continues until destroyed.
        if (!destroyed && options != null && options.size() == 4 && playCount < 4) {
            final ImageViewer imageView = v.findViewById(getResources().getIdentifier("image_" + show, "id", packageName));
            if (imageView != null) {
                int imageAnimationDuration = 0;
                // Example: a drawable whose loop lasts 400 ms gives a 1200 ms wait before the next
                // slot starts.
                if (imageView.getAnimationDrawable() != null)
                    imageAnimationDuration = 3 * imageView.getAnimationDrawable().getLoopDuration();
                final int duration = imageAnimationDuration;
                if (duration > 0) {
                    imageView.getAnimationDrawable().start();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the still image after the animation so only one option
                            // animates at a time.
                            imageView.displayImage(appId, gameId, options.get(show).getScore());
                            playCount = 0;
                            if (show + 1 >= options.size()) {
                                playSequence(v, 0);
                            } else {
                                playSequence(v, show + 1);
                            }
                        }
                    }, duration);
                } else {
                    playCount++;
                    int i = show + 1;
                    if (i >= options.size()) {
                        playSequence(v, 0);
                    } else {
                        playSequence(v, i);
                    }
                }
            }
        }
    }


    public final void applyItemState(ImageViewer img, int pos, TextViewCustom txtV) {
        if (getContext() == null || img == null || txtV == null) return;
        // Pins the current text height before replacing the text, so a longer or shorter label
        // does not shift the layout.
        int h = txtV.getHeight();
        if (h > 0) {
            txtV.setHeight(h);
        }
        // isTranslationMatch compares by translation rather than id, so a distractor that shares
        // the current word's translation also counts as correct.
        if (isTranslationMatch(getContext(), currentItem.getWordId(), options.get(pos).getKey())) {
            // When jumpStep is 1 and a pronunciation exists, the label shows the pronunciation;
            // for appId 2 the translation follows it in grey, built as HTML and converted by
            // AppUtils.toSpanned.
            if (progressStore.getJumpStep() == 1 && options.get(pos).getPronunciation() != null)
                txtV.setText(AppUtils.toSpanned(options.get(pos).getPronunciation() + (appId == 2 ? "<font color=#D0D0D0>   (" + options.get(pos).getTranslation() + ") </font>" : "")));
            else
                txtV.setText(options.get(pos).getTranslation());
            img.applyImageAnimated(gameId, 3, options.get(pos).getScore(), false);

            // Locks further taps; the round ends through updateProgress, so a second correct tap
            // cannot report twice.
            answerEnabled = false;
            // The state passed to setState is 1 when answerState is 0, while updateProgress still
            // reports answerState itself, 0 in that case.
            setState(answerState == 0 ? 1 : answerState);
            activityRef.get().stopHintAnimation(1);
            updateProgress();
        } else {
            if (progressStore.getJumpStep() == 1 && options.get(pos).getPronunciation() != null)
                txtV.setText(AppUtils.toSpanned(options.get(pos).getPronunciation() + (appId == 2 ? "<font color=#D0D0D0>   (" + options.get(pos).getTranslation() + ") </font>" : "")));
            else {
                txtV.setText(options.get(pos).getTranslation());
            }
            // A wrong pick marks the whole round as failed; it is not reset by a later correct
            // pick.
            answerState = 0;
            activityRef.get().stopHintAnimation(0);

            // Reveals a wrong option once. Clearing learned keeps later taps on the same slot from
            // replaying the reveal animation.
            if (options.get(pos).isLearned()) {
                img.applyImageAnimated(gameId, 4, options.get(pos).getScore(), false);
                options.get(pos).setLearned(false);
            }
        }
    }

    /**
     * Reports the word's outcome first and then ends the game after a pause that
     * AppUtils.computePauseDuration derives from the word and the outcome.
     */
    public final void updateProgress() {
        reportAnswer(circleGameId, gameId, currentItem.getWordId(), answerState);
        endGame(AppUtils.computePauseDuration(getContext(), 0, currentItem.getWord(), answerState));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listen_and_choose, container, false);
        destroyed = false;
        // Mirrors the option grid when the current language index is a right-to-left language.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Focus must be requested on the root view, or it would not receive the back-key events.
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of Back is consumed; the key-down passes through, and the
                    // game state is updated instead of the default back handling.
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
        // Saves the distractors, options and answer state under the keys that onViewCreated reads
        // back on recreation.
        outState.putSerializable("listWrongWords", new WrongWordList(wrongWords));
        outState.putSerializable("listGameData", new RecordList(options));
        outState.putInt("AnswerGame", answerState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The performance trace is stopped on both exits so it does not stay open when the context
        // is already gone.
        Trace addQuestionsTrace = FirebasePerformance.startTrace("ListenAndChooseFragment");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) {
            addQuestionsTrace.stop();
            return;
        }

        ImageView soundBtn = view.findViewById(R.id.normal_sound_btn);
        soundBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_normal_game));

        ImageView slowSoundBtn = view.findViewById(R.id.slow_sound_btn);
        slowSoundBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_slow_game));

        ImageView hintBtn = view.findViewById(R.id.hint_btn);
        hintBtn.setBackground(ContextCompat.getDrawable(getContext(), getBackgroundResId(1)));

        new ClickHelper(soundBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                ((wpActivity) activityRef.get()).playHintAnimationById(appId, currentItem.getAnimationId(), false, 0);
                return false;
            }
        });
        new ClickHelper(slowSoundBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                ((wpActivity) activityRef.get()).playHintAnimationById(appId, currentItem.getAnimationId(), true, 0);
                return false;
            }
        });
        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (answerEnabled) {
                    // In a placement round the hint gives the answer away at no cost but fails the
                    // round (state 0); in other modes it runs only when tryUnlockLeft(214)
                    // succeeds.
                    if (gameType == 11) {
                        answerEnabled = false;
                        answerState = 0;
                        refreshCorrectItem(view);
                    } else if (tryUnlockLeft(214)) {
                        answerEnabled = false;
                        // Using the hint turns a clean round into state 2, but never upgrades a
                        // round already failed by a wrong pick.
                        answerState = answerState != 0 ? 2 : answerState;
                        refreshCorrectItem(view);
                    }
                }
                return false;
            }
        });

        if (savedInstanceState != null) {
            WrongWordList wrongWordList = (WrongWordList) savedInstanceState.getSerializable("listWrongWords");
            if (wrongWordList != null) {
                wrongWords = wrongWordList.getWords();
            }
            RecordList recordList = (RecordList) savedInstanceState.getSerializable("listGameData");
            if (recordList != null) {
                this.options = recordList.getRecords();
            }
            // answerEnabled is read from "isClickable", a key that this class does not write in
            // onSaveInstanceState.
            answerEnabled = savedInstanceState.getBoolean("isClickable");
            answerState = savedInstanceState.getInt("AnswerGame");
        } else {
            // Placement rounds take 10 random ids from PlacementTest; other modes ask
            // HiddenIndexBuilder for 10 distractors related to the current word's topic and
            // subtopic.
            if (gameType == 11) {
                HiddenIndexBuilder idx = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId);
                PlacementTest pt = PlacementTest.getInstance(getContext());
                ArrayList<Integer> words = pt.pickIdsAny(appId, 10);
                this.wrongWords = idx.buildForPlacement(words);
            } else {
                HiddenIndexBuilder idx = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId);
                this.wrongWords = idx.build(gameId, topicId, subtopicId, gameType, flagSet, currentItem.getWordId(), currentItem.getTopicIndex(), currentItem.getSubtopicIndex(), 10);
            }

            // Drops distractors whose text equals the current word, ignoring case, so no option
            // duplicates the right answer.
            ArrayList<WrongWord> tmp = new ArrayList<>();
            for (WrongWord wrongWord : wrongWords) {
                if (!currentItem.getWord().equalsIgnoreCase(wrongWord.getWord())) {
                    tmp.add(wrongWord);
                }
            }

            // Keeps the first three remaining distractors, which with the current word gives the
            // four options setupOptions needs.
            if (tmp.size() > 2) {
                this.wrongWords = new ArrayList<>(tmp.subList(0, 3));
            }

            this.options = new ArrayList<>();
            // The current word is always option zero before the shuffle; every option is created
            // with learned set to true.
            options.add(new WordRecord(currentItem.getWordId(), AppUtils.buildTranslationText(currentItem), AppUtils.formatFullName(currentItem), currentItem.getPronunciation(), currentItem.getScore(), true));
            for (int i = 0; i < 3; i++) {
                if (wrongWords.size() > i) {
                    int id = wrongWords.get(i).getId();
                    String translation = AppUtils.getTranslation(getContext(), appId, id);
                    String playWord = AppUtils.getFullName(getContext(), appId, id);
                    options.add(new WordRecord(id, translation, playWord, wrongWords.get(i).getPronunciation(), wrongWords.get(i).getScore(), true));
                }
            }
            Collections.shuffle(options);
            // Plays the current word's audio after a 1000 ms delay, once, on a fresh round only; a
            // restored round does not replay it.
            activityRef.get().playHintAnimationById(appId, currentItem.getAnimationId(), false, 1000);
        }
        setupOptions(view);
        addQuestionsTrace.stop();
    }
}
