/*
 * Runs a listen-and-choose exercise in which the learner hears three candidate letters and must
 * tap the answer button for the letter being taught, while a stroke animation of that letter
 * plays. onViewCreated builds or restores the candidate list, then setupViews wires the sound,
 * answer and hint buttons and starts an automatic sequence that plays each candidate's sound in
 * turn. The auto sequence is driven by SoundPlayer callbacks that advance autoPlayIndex. Any tap
 * calls resetViews, which ends the sequence and releases the player. The shared clickEnabled flag
 * is cleared once the letter is answered or revealed, which blocks later answers.
 */
package alphabet.exercise;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvotix.french6000.R;
import com.norvotix.widgets.svg.CustomSvgView;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import app.util.AppUtils;
import app.model.LetterList;
import app.model.MediaItem;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.obteno.MediaQueries;
import app.util.ClickHelper;
import androidx.core.content.ContextCompat;
import app.util.SoundPlayer;

public class AbcListenChooseFragment extends AbcGameFragment {

    public View rootView;
    public CustomSvgView svgView;

    /**
     * Candidate letters in shuffled order; position 0, 1 and 2 feed the first, second and third
     * sound and answer buttons, so the list must hold at least three items.
     */
    public ArrayList<MediaItem> letters;
    /**
     * Position in letters of the sound the auto sequence is on; any value at or above
     * letters.size() means the sequence is over or was stopped.
     */
    public int autoPlayIndex = 0;
    public SoundPlayer audioPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_game_listen_choose_layout, container, false);
    }

    public void setupViews(final View rootView) {
        // Without a context neither the stroke paths nor the drawables can be loaded, so nothing
        // is wired.
        if (getContext() == null) {
            return;
        }

        MediaQueries mediaQueries = new MediaQueries();

        svgView = rootView.findViewById(R.id.svgView);

        final View hintBtn = rootView.findViewById(R.id.hint_btn);
        final View soundOneBtn = rootView.findViewById(R.id.soundOneBtn);
        final View soundTwoBtn = rootView.findViewById(R.id.soundTwoBtn);
        final View soundThreeBtn = rootView.findViewById(R.id.soundThreeBtn);
        final View answerOneBtn = rootView.findViewById(R.id.answerOneBtn);
        final View answerTwoBtn = rootView.findViewById(R.id.answerTwoBtn);
        final View answerThreeBtn = rootView.findViewById(R.id.answerThreeBtn);


        // Each stroke step of the current letter's drawing lasts 1.5 s; two path sets are loaded
        // for it, under the keys "c" and "s".
        svgView.setStepDuration(1500L);
        svgView.setPaths(mediaQueries.loadStrokePaths(getContext(), gameData.getCurrentLetter().getId(), "c"),
                mediaQueries.loadStrokePaths(getContext(), gameData.getCurrentLetter().getId(), "s"));
        svgView.startAnimation();

        // Each sound button replays its own candidate, whether or not that candidate is the
        // answer.
        setupSoundButton(soundOneBtn, letters.get(0).getId());
        setupSoundButton(soundTwoBtn, letters.get(1).getId());
        setupSoundButton(soundThreeBtn, letters.get(2).getId());

        // The current letter's id is compared with each button's candidate id, so only the button
        // holding the current letter counts as correct.
        setupAnswerButton(answerOneBtn, gameData.getCurrentLetter().getId(), letters.get(0).getId());
        setupAnswerButton(answerTwoBtn, gameData.getCurrentLetter().getId(), letters.get(1).getId());
        setupAnswerButton(answerThreeBtn, gameData.getCurrentLetter().getId(), letters.get(2).getId());

        // Starts at autoPlayIndex rather than 0, so a restored index resumes the sequence at the
        // letter it had reached.
        startAutoPlay(rootView);

        if(gameData.getCurrentLetter().getId() == letters.get(0).getId()){
            answerOneBtn.setTag("alphabet_correct_btn");
        }

        if(gameData.getCurrentLetter().getId() == letters.get(1).getId()){
            answerTwoBtn.setTag("alphabet_correct_btn");
        }

        if(gameData.getCurrentLetter().getId() == letters.get(2).getId()){
            answerThreeBtn.setTag("alphabet_correct_btn");
        }

        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if ((clickEnabled) && getActivity() != null) {
                    if (ensureSpeechData()) {
                        // Finds where the current letter landed after shuffling, e.g. letters [C,
                        // A, B] with current letter A gives i = 1, so answerTwoBtn turns green.
                        for (int i = 0; i < letters.size(); i++) {
                            if (letters.get(i).getId() == gameData.getCurrentLetter().getId()) {
                                if (i == 0) {
                                    answerOneBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_true));
                                } else if (i == 1) {
                                    answerTwoBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_true));
                                } else if (i == 2) {
                                    answerThreeBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_true));
                                }
                                break;
                            }
                        }

                        // A hint still records the letter as correct, but with 2 instead of the 1
                        // passed for an unaided answer.
                        markCorrectLetter(gameData.getCurrentLetter().getId(), 2);
                        finishGame(127);
                        clickEnabled = false;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Registers the button as the correct one up front when its letter matches, then on tap stops
     * the audio, scores the answer and colours the button green or red.
     */
    public final void setupAnswerButton(final View buttonView, final int letterId, final int targetId) {
        if (letterId == targetId) {
            registerCorrectAnswer(buttonView, true);
        }

        new ClickHelper(buttonView, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if ((clickEnabled) && getContext() != null) {

                    // Stops the auto sequence before scoring so no further sounds play over the
                    // result.
                    resetViews();

                    if (letterId == targetId) {
                        markCorrectLetter(letterId, 1);
                        finishGame(127);
                        clickEnabled = false;
                    } else {
                        // A wrong tap records the letter being taught, not the one tapped, and
                        // leaves clicks enabled so the learner can try again.
                        markWrongLetter(gameData.getCurrentLetter().getId());
                    }

                    buttonView.setBackground(ContextCompat.getDrawable(getContext(), letterId == targetId ? R.drawable.rectangle_background_true : R.drawable.rectangle_background_wrong));
                }
                return false;
            }
        });
    }

    public final void setupSoundButton(final View soundButton, final int letterId) {
        new ClickHelper(soundButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Runs before the clickEnabled check, so any tap on a sound button halts the auto
                // sequence even after the exercise has ended.
                resetViews();
                if (clickEnabled) {
                    abcActivity.playLetterAnimation(letterId, 0L);
                }

                return false;
            }
        });
    }

    // --------------------------------------------- IMPLEMENTATION ------------------------------------------------- //

    // Plays the letter sounds one after another, dimming each sound button while it plays
    public final void startAutoPlay(final View rootView) {

        // Nothing is left to play, e.g. when resetViews already ran or a restored index is past
        // the end.
        if (autoPlayIndex >= letters.size()) {
            return;
        }

        // A new player is created for each sequence; resetViews releases it.
        audioPlayer = new SoundPlayer(getContext());

        audioPlayer.setListeners(new SoundPlayer.Callback() {
            @Override
            public boolean onCompletion2(int player) {

                FirebaseCrashlytics.getInstance().setCustomKey("ljnvjreklvnerv", "onEnd " + autoPlayIndex);

                // Maps the index to its button: 0 to the first, 1 to the second, and any other
                // value to the third.
                View soundButton = rootView.findViewById(autoPlayIndex == 0 ? R.id.soundOneBtn : (autoPlayIndex == 1 ? R.id.soundTwoBtn : R.id.soundThreeBtn));

                if (soundButton != null) {
                    soundButton.animate().alpha(1.0f).setDuration(250).start();
                }

                // Advances to the next candidate and plays it, so the chain continues through the
                // completion callbacks until every letter has played once.
                autoPlayIndex++;

                if (autoPlayIndex < letters.size()) {
                    audioPlayer.playSound(AppUtils.getLanguageId2(getContext()), 1, "l_", letters.get(autoPlayIndex).getId(), 1.0f, 1000);
                }

                return false;
            }

            @Override
            public boolean onPrepared2(int player) {
                View soundButton = rootView.findViewById(autoPlayIndex == 0 ? R.id.soundOneBtn : (autoPlayIndex == 1 ? R.id.soundTwoBtn : R.id.soundThreeBtn));

                if (soundButton != null) {
                    // Dims the button whose letter is playing; the completion callback or
                    // resetViews restores full opacity.
                    soundButton.animate().alpha(0.7f).setDuration(150).start();
                }

                FirebaseCrashlytics.getInstance().setCustomKey("ljnvjreklvnerv", "onStart " + autoPlayIndex);

                return false;
            }

            @Override
            public boolean onError(int player) {
                FirebaseCrashlytics.getInstance().setCustomKey("ljnvjreklvnerv", "onError " + index);
                return false;
            }
        });

        audioPlayer.playSound(AppUtils.getLanguageId2(getContext()), 1, "l_", letters.get(autoPlayIndex).getId(), 1.0f, 1000);
    }

    public final void resetViews() {
        if (rootView != null) {
            View soundOneView = rootView.findViewById(R.id.soundOneBtn);
            if (soundOneView != null) {
                soundOneView.setAlpha(1f);
            }

            View soundTwoView = rootView.findViewById(R.id.soundTwoBtn);
            if (soundTwoView != null) {
                soundTwoView.setAlpha(1f);
            }

            View soundThreeView = rootView.findViewById(R.id.soundThreeBtn);
            if (soundThreeView != null) {
                soundThreeView.setAlpha(1f);
            }
        }

        if (letters != null) {
            // Pushing the index to the list size makes startAutoPlay return early and stops the
            // completion callback from queueing another sound.
            autoPlayIndex = letters.size();
        }

        if (audioPlayer != null) {
            audioPlayer.releasePlayers();
        }
    }

    // --------------------------------------------- LIFE CYCLE ----------------------------------------------------- //

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the sounds and frees the player before the stroke animation is released.
        resetViews();
        if (svgView != null) {
            svgView.release();
        }
        setResultCode(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shuffled order so that after recreation each button still maps to the same
        // letter.
        outState.putSerializable("listLetters", new LetterList(letters));
        // The saved index lets a recreated view resume auto-play where it stopped, or skip it if
        // resetViews had already pushed the index to the end.
        outState.putInt("autoPlayIndex", autoPlayIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("AbcListenChoose");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (getContext() != null && getArguments() != null) {
            if (savedInstanceState == null) {
                // Two other letters plus the current one make the three candidates; the shuffle
                // puts the correct answer at a random position.
                letters = sessionStats.getWrongLetters(getContext(), gameData.getCurrentLetter(), 2);
                letters.add(gameData.getCurrentLetter());
                Collections.shuffle(letters);
            } else {
                LetterList list = (LetterList) savedInstanceState.getSerializable("listLetters");
                if (list != null) {
                    letters = list.getLetters();
                }
                autoPlayIndex = savedInstanceState.getInt("autoPlayIndex", 0);
            }

            setupViews(rootView);

            sessionStats.bindPhonemeView(getContext(), view, gameData.getCurrentLetter());
        }

        trace.stop();
    }
}
