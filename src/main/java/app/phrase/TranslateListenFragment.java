/*
 * Runs a listening quiz in which the learner matches the shown image to one of three spoken
 * options, each with a normal-speed and a slow play button. On first creation the options come
 * from TranslateChoices; after recreation they and the auto-play flag are restored from the saved
 * bundle, so the shuffled order survives rotation. onResume starts auto-play, which chains through
 * PlayNextCallback and PlayNextRunnable one option at a time and ends by highlighting the correct
 * variant. Every user action calls stopPlayback first, which cancels the pending chain step
 * through delayedHandler and delayedRunnable. The optionStates list (0 untouched, 1 correct, 2
 * wrong or revealed) drives the borders, the end-of-game check and the reported result.
 */
package app.phrase;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.game.quiz.WordListFragment;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.SoundPlayer;
import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import com.google.firebase.perf.FirebasePerformance;

public class TranslateListenFragment extends WordListFragment
{
    /**
     * Alpha for a play button whose clip is sounding; fullAlpha restores it.
     */
    public final float dimAlpha = 0.6f;
    public final float fullAlpha = 1f;
    /**
     * Bundle keys for the option ids, their states and the auto-play flag, read back in
     * onViewCreated.
     */
    public final String keyOptionIds = "TranslateListenArgument_1";
    public final String keyOptionStates = "TranslateListenArgument_2";
    public final String keyAutoPlay = "TranslateListenArgument_3";

    public TextViewCustom titleView;

    public TranslateChoices choices;
    public ArrayList<ImageView> variantViews;
    public ArrayList<Integer> optionIds;
    public ArrayList<Integer> optionStates;
    public ArrayList<View> normalPlayButtons, slowPlayButtons;

    /**
     * Starts true so the first onResume plays the sequence; it is cleared when the sequence ends
     * or when stopPlayback runs, and the saved value keeps a recreated screen from replaying.
     */
    public Boolean autoPlaying = true;

    /**
     * Shared with PlayNextCallback, which creates the handler lazily and stores each pending step
     * here so stopPlayback can remove it.
     */
    public Handler delayedHandler;
    public Runnable delayedRunnable;

    public TranslateListenFragment()
    {
        optionIds = new ArrayList<>();
        optionStates = new ArrayList<>();

        normalPlayButtons = new ArrayList<>();
        slowPlayButtons = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_translate_listen_phrases_game, container, false);

        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity())))
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Halts any clip and clears the dimmed buttons, because completion callbacks may not
        // arrive to reset them while paused.
        activityRef.get().stopHints();

        resetNormalPlayAlpha();
        resetSlowPlayAlpha();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so a screen left before the sequence finished restarts it from the
        // first option.
        autoPlay();

        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back is consumed on key-up and routed to updateGameState instead of the default back
            // handling.
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            updateGameState();

                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putIntegerArrayList(keyOptionIds, optionIds);
        outState.putIntegerArrayList(keyOptionStates, optionStates);
        // Saves the flag unboxed, so it needs to be non-null here; it is initialised to true and
        // only ever assigned primitive values.
        outState.putBoolean(keyAutoPlay, autoPlaying);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Trace trace = FirebasePerformance.startTrace("TranslateListenGamesFragment");

        super.onViewCreated(view, savedInstanceState);

        // A fresh instance is created even on restore, because checkFinished and the click
        // listeners call its predicates; its own lists stay empty then, and the fragment's
        // restored lists are used instead.
        choices = new TranslateChoices(getActivity());

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(keyOptionIds))
                optionIds = savedInstanceState.getIntegerArrayList(keyOptionIds);

            if (savedInstanceState.containsKey(keyOptionStates))
                optionStates = savedInstanceState.getIntegerArrayList(keyOptionStates);

            if (savedInstanceState.containsKey(keyAutoPlay))
                autoPlaying = savedInstanceState.getBoolean(keyAutoPlay);
        }
        else
        {
            // Only new questions build options; re-running prepareOptions on restore would
            // reshuffle and detach the saved states from their views.
            choices.prepareOptions(currentItem, gameType);

            optionIds = choices.getOptionIds();
            optionStates = choices.getOptionStates();
        }

        setupViews(view);

        // After a restore where the correct option was already chosen, this calls showResult again
        // instead of leaving the question open.
        checkFinished();

        trace.stop();
    }

    public final void checkFinished()
    {
        // Fires only for a state of 1, so a question whose answer was revealed through the
        // placement hint (state 2) does not trigger it.
        if (choices.hasCorrectAnswer(optionStates) == true)
            showResult();
    }

    public final void setupViews(View view)
    {
        variantViews = new ArrayList<>();

        ImageViewer imageView = view.findViewById(R.id.imageView);

        imageView.displayImage(appId, gameId, currentItem.getImageResId());

        titleView = view.findViewById(R.id.title_image);

        titleView.setText(currentItem.getTitle());

        ClickHelper.ClickListener clickListener = new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // Picks are ignored once any option holds state 1; wrong picks leave it open, so
                // the learner can keep choosing.
                if (choices.noCorrectAnswer(optionStates))
                {
                    stopPlayback();

                    // Maps the tapped view to option position 0–2; any unmapped id gives -1 and
                    // the tap does nothing.
                    int index = indexOfViewId(v.getId());

                    if (index > -1)
                    {
                        // For example, states [0, 2, 0] after one wrong pick, then a correct pick
                        // at index 2 gives [0, 2, 1]; showResult then reports 0 because a 2 is
                        // present.
                        if (optionIds.get(index) == currentItem.getId())
                        {
                            optionStates.set(index, 1);

                            v.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_answer_border_correct));

                            setState(1);

                            activityRef.get().stopHintAnimation(1);

                            showResult();
                        }
                        else
                        {
                            optionStates.set(index, 2);

                            v.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_answer_border_wrong));

                            // A wrong pick immediately points out the correct variant;
                            // markCorrectVariant skips this in placement games.
                            markCorrectVariant(true);

                            activityRef.get().stopHintAnimation(0);
                        }
                    }
                }

                return false;
            }
        };

        ImageView imageView1 = view.findViewById(R.id.select_variant_1);
        ImageView imageView2 = view.findViewById(R.id.select_variant_2);
        ImageView imageView3 = view.findViewById(R.id.select_variant_3);

        variantViews.add(imageView1);
        variantViews.add(imageView2);
        variantViews.add(imageView3);

        for (int i = 0; i < variantViews.size(); ++i)
        {
            // The tag marks every view whose option id equals the current item's; in the
            // all-correct fallback all three get it.
            if (optionIds.get(i) == currentItem.getId())
                variantViews.get(i).setTag("correct");
        }

        for (int i = 0; i < variantViews.size(); ++i)
        {
            ImageView iv = variantViews.get(i);

            ClickHelper ch = new ClickHelper(iv, true);
            ch.setClickListener(clickListener);

            // Re-applies saved borders after recreation; the size check tolerates a restored list
            // shorter than the three views.
            if (optionStates != null && optionStates.size() > i)
            {
                int state = optionStates.get(i);

                if (state > 0)
                {
                    // Any positive state other than 1 draws the wrong border.
                    int borderId = (state == 1 ? R.drawable.bg_answer_border_correct : R.drawable.bg_answer_border_wrong);
                    iv.setBackground(ContextCompat.getDrawable(getActivity(), borderId));
                }
            }
        }

        View.OnClickListener slowClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopPlayback();

                int index = indexOfViewId(v.getId());

                if (index > -1)
                {
                    // Dims the tapped slow button; the callback below restores all slow buttons on
                    // completion or error.
                    v.setAlpha(dimAlpha);

                    activityRef.get().playHintAnimationById(appId, optionIds.get(index), true, 0)
                            .setListeners(new SoundPlayer.Callback()
                            {
                                @Override
                                public boolean onPrepared2(int methodId)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onCompletion2(int methodId)
                                {
                                    resetSlowPlayAlpha();
                                    return false;
                                }

                                @Override
                                public boolean onError(int methodId)
                                {
                                    resetSlowPlayAlpha();
                                    return false;
                                }
                            });
                }
            }
        };

        // Cleared before refilling because setupViews can run again on the same fragment instance,
        // and the lists were created in the constructor.
        slowPlayButtons.clear();
        slowPlayButtons.add(view.findViewById(R.id.slow_play_1));
        slowPlayButtons.add(view.findViewById(R.id.slow_play_2));
        slowPlayButtons.add(view.findViewById(R.id.slow_play_3));

        for (View item : slowPlayButtons)
            item.setOnClickListener(slowClick);

        // Mirrors slowClick with normal speed; both call stopPlayback first so a tap cuts off
        // auto-play and any other clip.
        View.OnClickListener normalClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopPlayback();

                int index = indexOfViewId(v.getId());

                if (index > -1)
                {
                    v.setAlpha(dimAlpha);

                    activityRef.get().playHintAnimationById(appId, optionIds.get(index), false, 0)
                            .setListeners(new SoundPlayer.Callback()
                            {
                                @Override
                                public boolean onPrepared2(int methodId)
                                {
                                    return false;
                                }

                                @Override
                                public boolean onCompletion2(int methodId)
                                {
                                    resetNormalPlayAlpha();
                                    return false;
                                }

                                @Override
                                public boolean onError(int methodId)
                                {
                                    resetNormalPlayAlpha();
                                    return false;
                                }
                            });
                }
            }
        };

        normalPlayButtons.clear();
        normalPlayButtons.add(view.findViewById(R.id.normal_play_1));
        normalPlayButtons.add(view.findViewById(R.id.normal_play_2));
        normalPlayButtons.add(view.findViewById(R.id.normal_play_3));

        for (View item : normalPlayButtons)
            item.setOnClickListener(normalClick);

        View hintBtn = view.findViewById(R.id.hint_btn);

        ClickHelper.ClickListener hintClickListener = new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // Hints work only while no correct pick exists and shouldShowHints is set.
                if (shouldShowHints && choices.noCorrectAnswer(optionStates))
                {
                    if (gameType == 11) //placement game
                    {
                        stopPlayback();

                        int index = choices.indexOfId(currentItem, optionIds);

                        if (index > -1)
                        {
                            // The placement path records the revealed answer as state 2 while
                            // still drawing the correct border.
                            optionStates.set(index, 2);

                            activityRef.get().stopHintAnimation(1);

                            variantViews.get(index).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_answer_border_correct));

                            revealCorrectAnswer();
                        }
                    }
                    else //normal games
                    {
                        // Normal games also require tryUnlockRight for the lesson before a hint
                        // is used.
                        if (tryUnlockRight(gameId))
                        {
                            stopPlayback();

                            int index = choices.indexOfId(currentItem, optionIds);

                            if (index > -1)
                            {
                                // In normal games the revealed answer is recorded as state 1
                                // before revealCorrectAnswer reports it with result 2.
                                optionStates.set(index, 1);

                                activityRef.get().stopHintAnimation(1);

                                variantViews.get(index).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_answer_border_correct));

                                revealCorrectAnswer();
                            }
                        }
                    }
                }

                return false;
            }
        };

        ClickHelper ch = new ClickHelper(hintBtn, true);
        ch.setClickListener(hintClickListener);
    }

    public final void resetNormalPlayAlpha()
    {
        // The null and empty checks let it run from onPause or callbacks before setupViews has
        // filled the list.
        if (normalPlayButtons != null && normalPlayButtons.size() > 0)
        {
            for (View item : normalPlayButtons)
                item.setAlpha(fullAlpha);
        }
    }

    public final void resetSlowPlayAlpha()
    {
        if (slowPlayButtons != null && slowPlayButtons.size() > 0)
        {
            for (View item : slowPlayButtons)
                item.setAlpha(fullAlpha);
        }
    }

    /**
     * Placement games return early, so they never get the visual hint; otherwise the correct view,
     * the title and its id go to showHint.
     */
    public final void markCorrectVariant(boolean isPausable)
    {
        boolean isPlacementTest = gameType == 11;

        if (isPlacementTest)
            return;

        int index = choices.indexOfId(currentItem, optionIds);

        // A -1 index passes the size check but fails the next guard, so a missing correct id shows
        // nothing.
        if (variantViews != null && variantViews.isEmpty() == false && index < variantViews.size())
        {
            if (index > -1)
            {
                ImageView correctAnswer = variantViews.get(index);

                if (correctAnswer != null && titleView != null)
                {
                    // Stays -1 if optionIds is shorter than the index, so showHint is never given
                    // an out-of-range lookup.
                    int safeId = -1;

                    if (optionIds != null && optionIds.isEmpty() == false && index < optionIds.size())
                        safeId = optionIds.get(index);

                    showHint(correctAnswer, titleView, safeId, isPausable);
                }
            }
        }
    }

    public final int indexOfViewId(int id)
    {
        int index = -1;

        // Each of the three button groups maps to the same positions 0, 1 and 2, so a single
        // optionIds index serves normal play, slow play and selection.
        switch (id)
        {
            case R.id.slow_play_1:
                index = 0;
                break;
            case R.id.slow_play_2:
                index = 1;
                break;
            case R.id.slow_play_3:
                index = 2;
                break;
            case R.id.normal_play_1:
                index = 0;
                break;
            case R.id.normal_play_2:
                index = 1;
                break;
            case R.id.normal_play_3:
                index = 2;
                break;
            case R.id.select_variant_1:
                index = 0;
                break;
            case R.id.select_variant_2:
                index = 1;
                break;
            case R.id.select_variant_3:
                index = 2;
                break;
        }

        return index;
    }

    public final void autoPlay()
    {
        if (autoPlaying)
            playSequenceFrom(0);
    }

    /**
     * Plays option index and attaches a PlayNextCallback that schedules index + 1; once index
     * reaches the list size (3 with three options), the else branch ends the chain.
     */
    public final void playSequenceFrom(int index)
    {
        if (optionIds != null && optionIds.size() > index)
        {
            activityRef.get().playHintAnimationById(appId, optionIds.get(index), false, 1).setListeners(new PlayNextCallback(this, index));
        }
        else
        {
            resetNormalPlayAlpha();

            // Clearing the flag here keeps a later onResume from replaying a sequence that has
            // already finished.
            autoPlaying = false;
            markCorrectVariant(true);
        }
    }

    public final void stopPlayback()
    {
        // Removes a queued next step so a user action cannot be followed by a late auto-play clip.
        if (delayedHandler != null && delayedRunnable != null)
            delayedHandler.removeCallbacks(delayedRunnable);

        autoPlaying = false;

        activityRef.get().stopHints();

        resetNormalPlayAlpha();
        resetSlowPlayAlpha();
    }

    public final void showResult()
    {
        // The result stays 1 unless some state is 2: [1, 0, 0] gives 1, and [0, 2, 1] gives 0.
        int resultState = 1;

        if (optionStates != null && optionStates.size() > 0)
        {
            for (Integer item : optionStates)
            {
                if (item == 2) //at least one incorect so it's wrong
                {
                    resultState = 0;
                    break;
                }

                resultState = 1;
            }
        }

        // Reported before the clip starts; the pause passed to endGame is computed from the clip's
        // duration and the result.
        reportAnswer(circleGameId, gameId, currentItem.getId(), resultState);

        // The clip length sets the pause before endGame.
        long duration = activityRef.get().playHintAnimationById(3, currentItem.getId(), false, 500).getLastDuration();

        Long savedTime = AppUtils.computePauseDuration(getContext(), duration, null, resultState);

        endGame(savedTime);
    }

    public final void revealCorrectAnswer()
    {
        // Revealed answers are reported with state 2, separate from right (1) and wrong (0).
        setState(2);

        reportAnswer(circleGameId, gameId, currentItem.getId(), 2);

        long duration = activityRef.get().playHintAnimationById(3, currentItem.getId(), false, 1).getLastDuration();

        // Callers only reach this after indexOfId found the correct id, so the index is valid;
        // that button stays dimmed for the clip's length and the delayed runnable restores it.
        normalPlayButtons.get(choices.indexOfId(currentItem, optionIds)).setAlpha(dimAlpha);

        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                normalPlayButtons.get(choices.indexOfId(currentItem, optionIds)).setAlpha(fullAlpha);
            }
        };

        handler.postDelayed(runnable, duration);

        // Result 2 selects the pause used for a revealed answer when endGame is called.
        Long savedTime = AppUtils.computePauseDuration(getContext(), duration, null, 2);

        endGame(savedTime);
    }
}
