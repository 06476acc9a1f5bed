/*
 * Letter-writing screen: a CustomSvgView animates the letter's strokes, and the player can repeat
 * the animation, skip, play the sound or continue. onViewCreated restores or picks the state,
 * builds the views, and one second later either starts the stroke animation for game 2 or plays
 * the letter sound and flashes the background letter for other games. Game 3 also runs the
 * animation with a hint on its first idle-tutorial viewing. Outside game 2 the buttons start
 * dimmed and are updated through PaintListener, FadeInRunnable and ReadyRunnable as painting
 * starts and finishes. In vocabulary mode the delayed start is skipped, and setMenuVisibility
 * drives playback as the page is shown or hidden.
 */
package alphabet.exercise;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.svg.CustomSvgView;
import com.google.firebase.perf.metrics.Trace;

import app.obteno.MediaQueries;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import app.util.ClickHelper;
import app.util.VolumeEvent;
import org.greenrobot.eventbus.EventBus;
import com.google.firebase.perf.FirebasePerformance;

public class LearnWriteLetterFragment extends AbcGameFragment {
    /**
     * State 1 means the repeat button still shows its first label. ReadyRunnable moves state to 2
     * after a paint finishes, and the repeat button moves it back to 1 outside game 2.
     */
    public final int stateOne = 1;
    public final int stateTwo = 2;
    public int state = stateOne;
    public boolean vocabularyLearn;
    public boolean wordPronounced = false;
    public CustomSvgView svgView;

    /**
     * Set by PaintListener on the first paint start and cleared by the repeat button.
     * PaintListener reads it to decide whether to stop the hint animation.
     */
    public boolean paintInProgress = false;

    public View rootView;

    /**
     * Kept so that onDestroyView can cancel the one-second delayed start.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_learn_write_layout, container, false);
    }

    public void setupLetterViews(View rootView) {
        if (getContext() == null) {
            return;
        }

        // This is a new local instance, separate from the inherited sessionStats field.
        MediaQueries sessionStats = new MediaQueries();

        svgView = rootView.findViewById(R.id.svgView);
        final LinearLayout repeatBtn = rootView.findViewById(R.id.repeatBtn);
        final LinearLayout continueBtn = rootView.findViewById(R.id.continueBtn);
        final TextView repeatTxt = rootView.findViewById(R.id.repeatTxt);
        LinearLayout skipBtn = rootView.findViewById(R.id.skipBtn);
        ImageView soundBtn = rootView.findViewById(R.id.soundLetterBtn);
        final ImageView backgroundLetter = rootView.findViewById(R.id.backgroundLetter);

        // The background letter starts hidden, and the sound button or the flash fades it in.
        backgroundLetter.setAlpha(0.0f);
        backgroundLetter.setVisibility(View.INVISIBLE);
        // Continue is wired right away, so the player can continue before any painting.
        setupContinueButton(rootView);

        // Outside game 2 both buttons start dimmed to 0.6 and the repeat button shows its first
        // label.
        if (gameData.getGameId() != 2) {
            repeatBtn.setAlpha(0.6f);
            continueBtn.setAlpha(0.6f);
            repeatTxt.setText(getResources().getString(R.string.abc_l_w_cl));
        }
        sessionStats.bindPhonemeView(getContext(), rootView, gameData.getLetter());

        svgView.setStepDuration(1500l);
        // Game 2 loads the paths already completed. Other games load them with the step from
        // getAnimationStep. The fill paths are looked up by the letter name plus "1", and the
        // stroke paths by the plain letter name.
        if (gameData.getGameId() == 2) {
            svgView.loadCompletedPaths(sessionStats.loadFillPaths(getContext(), gameData.getLetter().getId(), gameData.getLetterName() + "1"), sessionStats.loadStrokePaths(getContext(), gameData.getLetter().getId(), String.valueOf(gameData.getLetterName())));
        } else {
            svgView.loadPaths(getAnimationStep(), sessionStats.loadFillPaths(getContext(), gameData.getLetter().getId(), gameData.getLetterName() + "1"), sessionStats.loadStrokePaths(getContext(), gameData.getLetter().getId(), String.valueOf(gameData.getLetterName())));
        }
        svgView.prepare();
        svgView.setPaintListener(new PaintListener(this, repeatBtn, continueBtn, repeatTxt, rootView));

        ClickHelper repeatHelper = new ClickHelper(repeatBtn, true);
        repeatHelper.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Works only while clicks are enabled. It resets the paint flag and restarts the
                // animation, and outside game 2 it also dims the buttons again and returns state
                // to 1.
                if (clickEnabled) {
                    paintInProgress = false;
                    if (svgView != null) {
                        svgView.reset();
                        svgView.startAnimation();
                    }
                    if (gameData.getGameId() != 2) {
                        repeatTxt.setText(getResources().getString(R.string.abc_l_w_cl));
                        repeatBtn.animate().alpha(0.60f).setDuration(200).start();
                        continueBtn.animate().alpha(0.60f).setDuration(200).start();
                        state = stateOne;
                    }
                    setupContinueButton(rootView);
                }
                return false;
            }
        });

        ClickHelper skipBtnHelper = new ClickHelper(skipBtn, true);
        skipBtnHelper.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {
                    // Skipping submits -1 and opens the review game instead of advancing.
                    submitAnswer(-1);
                    abcActivity.openReviewGame();
                }
                return false;
            }
        });

        ClickHelper soundBtnHelper = new ClickHelper(soundBtn, true);
        soundBtnHelper.setListener(new ClickHelper.ClickListener() {
            // Unlike repeat and skip, the sound button does not check clickEnabled.
            @Override
            public boolean onClick(View v) {
                {
                    backgroundLetter.setVisibility(View.VISIBLE);
                    backgroundLetter.animate().setDuration(350).alpha(1.0f).start();

                    EventBus.getDefault().post(new VolumeEvent(1));
                    // The duration returned by the letter playback decides when the background
                    // letter fades out. If the letter has no background image, flashImage does
                    // nothing, so the letter stays fully visible.
                    long soundDuration = abcActivity.playLetterAnimation(gameData.getLetter().getId(), 0L).getDuration();
                    flashImage(backgroundLetter, soundDuration);
                }


                return false;
            }
        });
    }

    /**
     * Resets the continue label and attaches a new click listener. Repeat and ReadyRunnable call
     * it again after every replay or finished paint.
     */
    public final void setupContinueButton(final View rootView) {
        LinearLayout continueBtn = rootView.findViewById(R.id.continueBtn);
        TextView continueTxt = rootView.findViewById(R.id.continueCheckTxt);
        continueTxt.setText(getResources().getString(R.string.abc_l_w_co));

        ClickHelper continueBtnHelper = new ClickHelper(continueBtn, true);
        continueBtnHelper.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                // Runs on every tap. Submitting and advancing happen only once,
                // because clickEnabled is cleared first.
                if (clickEnabled) {
                    submitAnswer(1);
                    clickEnabled = false;
                    // Advances with -1 and no sound delay, not with answerGameEnd.
                    abcActivity.advanceToNextGame(-1, 0L);
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (svgView != null)
            svgView.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only this screen's state is added here; the counters are saved by the base class.
        super.onSaveInstanceState(outState);

        outState.putBoolean("wordPron", wordPronounced);
        outState.putInt("state", state);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Trace t;
        t = FirebasePerformance.startTrace("AbcLearnWriteLetter");

        // The base class must run first, because it sets gameData and abcActivity, which
        // everything below reads.
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (getContext() != null && getArguments() != null) {
            if (savedInstanceState != null) {

                state = savedInstanceState.getInt("state", stateOne);
                wordPronounced = savedInstanceState.getBoolean("wordPron", false);
            } else {
                // A fresh game 2 starts in state 2, and every other game starts in state 1.
                state = gameData.getGameId() == 2 ? stateTwo : stateOne;
            }

            vocabularyLearn = getArguments().getBoolean("isVocabularyLearn", false);

            setupLetterViews(view);

            handler = new Handler();
            // The delayed start runs one second after view creation and is skipped in vocabulary
            // mode.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (svgView != null && !vocabularyLearn) {
                        if (gameData.getGameId() == 2) {
                            wordPronounced = true;
                            svgView.startAnimation();
                        } else {
                            long playDuration = abcActivity.playLetterAnimation(gameData.getLetter().getId(), 0L).getDuration();
                            ImageView backgroundLetter = view.findViewById(R.id.backgroundLetter);
                            flashImage(backgroundLetter, playDuration);

                            // A tutorial count of zero or less means the idle hint has not been
                            // shown yet. Incrementing the count afterwards makes the hint run only
                            // until the count becomes positive.
                            if (gameData.getGameId() == 3 && svgView != null && AppPreferences.getTutorialCount(getContext(), SceneHintController.SCENE_IDLE, gameId) <= 0) {
                                ViewGroup parentView = view.findViewById(R.id.parentView);
                                if (parentView != null) {
                                    svgView.startAnimation();
                                    svgView.showHint();
                                    AppPreferences.incrementTutorialCount(getContext(), SceneHintController.SCENE_IDLE, gameId);
                                }
                            }
                        }
                    }
                }
            }, 1000);
        }

        // The trace is stopped even when the context or argument check fails.
        t.stop();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getActivity() != null && vocabularyLearn) {
            if (menuVisible) {

                if (!wordPronounced) {
                    // Restores the activity reference when the base class has not set it yet.
                    if (abcActivity == null) {
                        abcActivity = (AbcActivity) getActivity();
                    }

                    long playDuration = abcActivity.playLetterAnimation(gameData.getLetter().getId(), 0L).getDuration();
                    ImageView backgroundLetter = rootView.findViewById(R.id.backgroundLetter);
                    flashImage(backgroundLetter, playDuration);

                    if (svgView != null) {
                        svgView.reset();
                        svgView.startAnimation();
                    }

                    if (rootView != null && gameData.getGameId() == 2) {
                        LinearLayout continueBtn = rootView.findViewById(R.id.continueBtn);
                        if (continueBtn != null) {
                            // In game 2 the continue button is activated as soon as the page is
                            // shown.
                            setButtonActive(continueBtn, true);
                        }
                    }

                    wordPronounced = true;
                }

            } else {
                wordPronounced = false;
                submitAnswer(-1);
            }
        }
    }

    /**
     * Game 4 maps to step 4 and game 5 to step 5; every other game, including 2 and 3, maps to
     * step 3.
     */
    public final int getAnimationStep() {
        int extras;
        extras = gameData.getGameId();
        switch (extras) {
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return 3;
        }
    }
}
