/*
 * Shows the results screen after a game: it reads the game's results, answer lists and reward
 * counts from the fragment arguments, fills the star progress, counters and reward buttons, and
 * starts the host activity's end-game animation. There are two modes. In answer mode the correct
 * and wrong lists arrive ready-made. In word mode the lists are rebuilt from a word list by its
 * hidden flag, and tapping a word moves it to the other list. The two answer buttons share
 * selectedButton and selectedState, which decide which list is open and which slide step runs.
 * selectedButton and flowers survive recreation through onSaveInstanceState. Replay, continue and
 * back all lead away through the host activity.
 */
package app.calvotix;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.animations.EndGameCircleStar;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.progress.BeeEarnings;
import app.progress.ProgressTask;
import app.dashboard3.BaseSignInActivity;
import app.endgame.EndGameWordsAdapter;
import app.game.quiz.WordListFragment;
import util.AppUtils;
import app.util.ClickHelper;
import app.util.AppPreferences;
import app.util.ScreenTracker;

import model.AnswerItem;
import events.GameEvent;
import model.GameItem;
import model.GameResultSessionList;
import model.WordInfo;
import model.WordItem;
import model.WordListHolder;
import model.WordListParcel;

import app.animation.ButtonSlideAnimation;
import app.animation.FadeAnimator;
import app.animation.ItemAnimator;

import java.util.ArrayList;

public class EndGameFragment extends WordListFragment
{
    /**
     * Per-question results used by computeCorrectRatio; stays null when the arguments carry no
     * result list, and the ratio is then 0.
     */
    public ArrayList<GameItem> gameResults;
    /**
     * Set only in word mode; loadAnswerLists and the word-mode click handler walk it, so it must
     * be filled before either runs.
     */
    public ArrayList<WordItem> wordList;
    /**
     * Both lists start empty, so answer mode with a missing holder still shows empty lists instead
     * of failing. showAnswersList copies them rather than handing them to the adapter.
     */
    public ArrayList<AnswerItem> correctAnswers = new ArrayList<>(), wrongAnswers = new ArrayList<>();
    /**
     * containerSize, flowerMargin and secondaryMargin are filled only by the global layout
     * listener in setupAnswerPanels. Until the first layout pass they are 0, and a click before
     * then uses those zeros.
     */
    public int correctCount = 0, wrongCount = 0, containerSize, flowerMargin, secondaryMargin;
    /**
     * selectedButton is 0, 1 or 2 and selectedState is 0 to 3, as driven by the two button click
     * handlers; flowers and bees are the reward counts shown on the buttons.
     */
    public int answerType, selectedButton = 0, selectedState = 0, flowers = 0, bees = 0;
    /**
     * Subtopic progress as it was before this game; openNextScreen compares it with freshly
     * computed stats.
     */
    public float subtopicProgress;
    public View rootView;
    public EndGameCircleStar circleStar;
    public ScreenTracker progressTracker;


    /*
    * selectedButton -> button whose answers list is opened
    * selectedButton = 0 -> no list opened
    * selectedButton = 1 -> list of the correct answers button
    * selectedButton = 2 -> list of the wrong answers button
    *
    * selectedState -> step of the buttons slide animation
    * */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout; all view wiring waits for onViewCreated, when the views exist.
        return inflater.inflate(R.layout.fragment_end_game, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Performance trace around the whole setup; it is stopped at the end of the method even
        // when the context check below skips the setup.
        Trace endGame = com.google.firebase.perf.FirebasePerformance.startTrace("EndGameFragment");
        super.onViewCreated(view, savedInstanceState);

        // Kept so showAnswersList and its click handler can find views later; onDestroy clears it,
        // after which showAnswersList does nothing.
        rootView = view;

        // With no context the whole setup is skipped and only the trace is stopped.
        if(getContext() != null)
        {
            RelativeLayout parentContainer = view.findViewById(R.id.parentContainer);
            circleStar = view.findViewById(R.id.circleStar);
            RelativeLayout bottomViews = view.findViewById(R.id.bottomViews);
            LinearLayout resultContainer = view.findViewById(R.id.resultContainer), buttonsContainer = view.findViewById(R.id.buttonsContainer);
            TextView correctTxt = view.findViewById(R.id.correct_count_txt), wrongTxt = view.findViewById(R.id.wrong_count_txt);
            LottieAnimationView beeImage = view.findViewById(R.id.beeEmoImage);
            LinearLayout flowersBtn = view.findViewById(R.id.bee_btn), flowBtn = view.findViewById(R.id.flowers_btn);
            ImageView x2Button = view.findViewById(R.id.x2Button);
            LinearLayout replayBtn = view.findViewById(R.id.replayBtn), continueBtn = view.findViewById(R.id.continueBtn);
            TextView continueBtnTxt = view.findViewById(R.id.nextButtonTxt);

             if(getArguments() != null)
            {
                gameId = getArguments().getInt("CircleGameID");
                // Word mode is chosen only when gameType is 8 and gameId is 201 or 301; every
                // other combination is answer mode. For example, gameType 8 with gameId 201 gives
                // TYPE_WORDS, and gameType 8 with gameId 105 gives TYPE_ANSWERS.
                answerType = (gameType == 8 && (gameId == 201 || gameId == 301) ? AnswerItem.TYPE_WORDS : AnswerItem.TYPE_ANSWERS);
                // Defaults to 0 when the argument is missing, which openNextScreen treats as an
                // unfinished subtopic.
                subtopicProgress = getArguments().getFloat("currentSubtopicProgress", 0);
            }
             progressTracker = new ScreenTracker();


            if(getArguments() != null)
            {
                // The cast yields null when the key is absent, leaving gameResults null and the
                // ratio at 0.
                GameResultSessionList gameList = (GameResultSessionList) getArguments().getSerializable("gameResultSessionList");
                if(gameList != null)
                {
                    gameResults = gameList.getItems();
                }

                // In answer mode the counts are read from their own keys, not from the list sizes,
                // so a missing key gives 0 even when a list has items.
                if(answerType == AnswerItem.TYPE_ANSWERS)
                {
                    WordListHolder correctWordsHolder = (WordListHolder) getArguments().getSerializable("listCorrectWords");
                    if(correctWordsHolder != null)
                    {
                        correctAnswers = correctWordsHolder.getItems();
                    }

                    WordListHolder wrongWordsHolder = (WordListHolder) getArguments().getSerializable("listWrongWords");
                    if(wrongWordsHolder != null)
                    {
                        wrongAnswers = wrongWordsHolder.getItems();
                    }

                    correctCount = getArguments().getInt("correctAnswers");
                    wrongCount = getArguments().getInt("wrongAnswers");
                }
                else
                {
                    // In word mode the counts are the sizes of the rebuilt lists. For example, 10
                    // words with 3 hidden give correctCount 7 and wrongCount 3. If the parcel is
                    // missing, wordList stays null and both counts stay 0.
                    WordListParcel wordListHolder = getArguments().getParcelable("ListWords");
                    if(wordListHolder != null)
                    {
                        wordList = wordListHolder.getItems();
                        loadAnswerLists();
                        correctCount = correctAnswers.size();
                        wrongCount = wrongAnswers.size();
                        new StringBuilder().append(correctCount).append(" ").append(wrongCount).append(" ").append(wordList.size());
                    }
                }

                // On first creation flowers comes from the arguments; after recreation the saved
                // value is used instead. bees is always read from the arguments.
                flowers = (savedInstanceState == null ? getArguments().getInt("localFlowers") : savedInstanceState.getInt("flowers"));
                bees = getArguments().getInt("localBees");
            }

            // Earnings are credited only when there is no saved state, so a recreated fragment,
            // for example after rotation, does not add the same reward again.
            if(savedInstanceState == null)
            {
                if(flowers > 0 || bees > 0)
                {
                    new BeeEarnings().addEarnings(getContext(), appId, flowers, bees);

                    // The host activity also gets the flower count, but only when it is a
                    // BaseSignInActivity.
                    if(getContext() instanceof BaseSignInActivity)
                    {
                        ((BaseSignInActivity)getContext()).addFlowers(flowers);
                    }
                }
            }
            else
            {
                // Restores which list was open. The layout listener in setupAnswerPanels later
                // replays its slide with zero duration and moves selectedState to 1.
                selectedButton = savedInstanceState.getInt("selectedBtn");

                if(selectedButton == 1 || selectedButton == 2)
                {
                    selectedState = 2;
                }
            }

            // Fraction of correct results, from 0 to 1; it drives both the star progress and the
            // end-game animation.
            float result = computeCorrectRatio();

            new StringBuilder().append(topicId).append(" ").append(subtopicId).append(" ").append(gameId).append(" ").append(result).append(" ").append(gameType);

            correctTxt.setText(correctCount + "");
            wrongTxt.setText(wrongCount + "");

            // Despite its name, flowersBtn holds the bee_btn view. The bee counter is shown only
            // when bees is positive and AppUtils.areLanguagesSimilar returns false; otherwise that
            // button is hidden.
            if(bees > 0 && !AppUtils.areLanguagesSimilar(getContext()))
            {
                ((TextViewCustom)view.findViewById(R.id.bees_count_txt)).setText("+" + bees);
            }
            else
            {
                flowersBtn.setVisibility(View.GONE);
            }

            // The flowers button is set up only in answer mode; word mode hides both it and the x2
            // button.
            if(answerType == AnswerItem.TYPE_ANSWERS)
            {
                setupFlowersButton(view);
            }
            else
            {
                flowBtn.setVisibility(View.GONE);
                x2Button.setVisibility(View.GONE);
            }
            continueBtnTxt.setText(getResources().getString(R.string.end_game_continue_btn));
            // Runs after the counts are known, because it dims buttons whose count is zero.
            setupAnswerPanels(view, savedInstanceState);
            circleStar.setProgress(result);

            // On first creation the result views start invisible so showEndGameAnimation can
            // reveal them, and hints follow shouldShowHints. On recreation hints are passed as
            // false and the views are not hidden first.
            if(savedInstanceState == null)
            {
                circleStar.setVisibility(View.INVISIBLE);
                bottomViews.setVisibility(View.INVISIBLE);
                resultContainer.setVisibility(View.INVISIBLE);
                buttonsContainer.setVisibility(View.INVISIBLE);
                ((AbstractActivity)getContext()).showEndGameAnimation(parentContainer, beeImage, result, shouldShowHints, circleStar, bottomViews, resultContainer, buttonsContainer);

                // Without hints, the star progress is shown at once through showProgress(false).
                if(!shouldShowHints)
                {
                    circleStar.showProgress(false);
                }
            }
            else
            {
                ((AbstractActivity)getContext()).showEndGameAnimation(parentContainer, beeImage, result, false, circleStar, bottomViews, resultContainer, buttonsContainer);
                circleStar.showProgress(false);
            }

            // Games of type 9 offer no replay button.
            if(gameType == 9)
            {
                replayBtn.setVisibility(View.GONE);
            }
            else
            {
                // resetLocalCounts runs before openFragment, so the replayed game starts from a
                // prepared state.
                new ClickHelper(replayBtn, true).setListener(clicked -> {

                    ((wpActivity)activityRef.get()).resetLocalCounts();
                    ((wpActivity)activityRef.get()).openFragment(gameId, 1);

                    // The replay is tracked after openFragment has been called for the same
                    // gameId.
                    progressTracker.trackReplay(getActivity(), appId, gameId);

                    if(getContext() instanceof BaseSignInActivity)
                    {
                        // This is utils.AppUtils, a different class from the imported
                        // util.AppUtils and from app.util.AppUtils used later. The header is shown
                        // only when the first returned entry is non-empty, and entry 1 is passed
                        // alongside it.
                        final String[] sortNameAndColors = utils.AppUtils.getBaseTopicTitles(getContext(), appId, topicId, subtopicId);
                        if (sortNameAndColors[0] != null && !sortNameAndColors[0].isEmpty())
                        {
                            ((BaseSignInActivity) getContext()).showTopicHeader(appId, sortNameAndColors[0], sortNameAndColors[1], AppUtils.getNameById(getContext(), appId, gameId));
                        }
                    }

                    return false;
                });
            }

            new ClickHelper(continueBtn, true).setListener(clicked -> {

                // The continue click is recorded before navigation starts.
                AppPreferences.saveContinueClick(getContext());

                // openNextScreen picks the destination first; setState(-1) runs after it.
                openNextScreen();
                setState(-1);

                return false;
            });

            // A tap anywhere on the parent skips the full-screen animation while it is still
            // present. Once it has been removed, findViewById returns null and later taps do
            // nothing.
            parentContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LottieAnimationView fullScreenImg = view.findViewById(R.id.fullScreenAnimationView);
                    if(fullScreenImg != null)
                    {
                        AppPreferences.incrementSkipEndGameAnimation(getContext());

                        beeImage.setVisibility(View.VISIBLE);
                        // The small bee animation resumes from the full-screen animation's
                        // progress, so the motion carries on instead of restarting.
                        beeImage.setProgress(fullScreenImg.getProgress());
                        beeImage.playAnimation();

                        // Removes the full-screen view's parent, its wrapper, rather than only the
                        // animation view.
                        parentContainer.removeView((View) fullScreenImg.getParent());

                        circleStar.showProgress(false);

                        bottomViews.setVisibility(View.VISIBLE);
                        resultContainer.setVisibility(View.VISIBLE);
                        buttonsContainer.setVisibility(View.VISIBLE);
                        // Each container fades in over 350 ms with no start delay.
                        new FadeAnimator().fadeIn(bottomViews, 350L, 0L);
                        new FadeAnimator().fadeIn(resultContainer, 350L, 0L);
                        new FadeAnimator().fadeIn(buttonsContainer, 350L, 0L);

                        // Any full-screen dialog still attached to the parent is removed as well.
                        RelativeLayout fullScreenDialog = parentContainer.findViewById(R.id.fullScreenDialog);
                        if(fullScreenDialog != null)
                        {
                            parentContainer.removeView(fullScreenDialog);
                        }
                    }
                }
            });
        }

        endGame.stop();
    }

    /**
     * Налаштовує кнопки правильних і неправильних відповідей
     * та відкриття списку відповідей
     */
    public final void setupAnswerPanels(View view, Bundle savedInstance)
    {
        ConstraintLayout sizableContainer = view.findViewById(R.id.sizableContainer);
        RelativeLayout trueAnswerBtn = view.findViewById(R.id.trueAnswers), wrongAnswerBtn = view.findViewById(R.id.wrongAnswers), listContainer = view.findViewById(R.id.layoutList);
        ImageView colt = view.findViewById(R.id.colt), leftImage = view.findViewById(R.id.leftImage), rightImage = view.findViewById(R.id.rightImage);

        // Answer mode uses correct and hidden icons; word mode uses wrong and active icons.
        leftImage.setImageResource(answerType == AnswerItem.TYPE_ANSWERS ? R.drawable.ic_end_game_correct_answers : R.drawable.ic_end_game_wrong_answers);
        rightImage.setImageResource(answerType == AnswerItem.TYPE_ANSWERS ? R.drawable.ic_end_game_hidden_items : R.drawable.ic_end_game_active_items);

        // Because of the else-if, the wrong button is dimmed here only when correctCount is
        // positive; when both counts are zero, only the correct button is dimmed.
        if(correctCount <= 0)
        {
            trueAnswerBtn.setAlpha(0.5f);
        }
        else if(wrongCount <= 0)
        {
            wrongAnswerBtn.setAlpha(0.5f);
        }

        // Sizes and margins need measured views, so they are computed on the first layout pass.
        // The listener removes itself only once the fragment is added and has a context; otherwise
        // it stays registered and tries again on the next pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(getContext() != null && isAdded())
                {
                    if(view.getViewTreeObserver() != null)
                    {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so the slide length
                        // is the container's height in portrait and its width otherwise.
                        containerSize = (orientation == 1 ? sizableContainer.getMeasuredHeight() : sizableContainer.getMeasuredWidth());

                        if(orientation == 1)
                        {
                            // Centres colt under the correct button. For example, with a button
                            // 200 px wide and colt 40 px wide, flowerMargin is 100 - 20 = 80.
                            flowerMargin = Math.round(trueAnswerBtn.getMeasuredWidth() / 2f - (colt.getMeasuredWidth() / 2f));
                            // Centres colt under the wrong button, which sits after the correct
                            // button and two padding_find gaps. For example, with buttons 200 px
                            // wide, padding 16 and colt 40, the margin is 200 + 100 + 32 - 20 =
                            // 312.
                            secondaryMargin = trueAnswerBtn.getMeasuredWidth() + Math.round(wrongAnswerBtn.getMeasuredWidth() / 2f) + (getResources().getDimensionPixelSize(R.dimen.padding_find) * 2) - Math.round(colt.getMeasuredWidth() / 2f);
                        }
                        else
                        {
                            // In landscape the two formulas swap. For example, with buttons 120 px
                            // high and colt 40 px, flowerMargin is 120 + 60 - 20 = 160 and
                            // secondaryMargin is 60 - 20 = 40.
                            flowerMargin = trueAnswerBtn.getMeasuredHeight() + Math.round(wrongAnswerBtn.getMeasuredHeight() / 2f) - Math.round(colt.getMeasuredHeight() / 2f);
                            secondaryMargin = Math.round(trueAnswerBtn.getMeasuredHeight() / 2f) - Math.round(colt.getMeasuredHeight() / 2f);
                        }

                        // Only a recreated fragment with an open list replays the slide, and it
                        // uses zero duration so the list appears already open.
                        if(savedInstance != null)
                        {
                            if(selectedButton == 1 || selectedButton == 2)
                            {
                                Animation anim;
                                RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                if(selectedButton == 1)
                                {
                                    // Fills the recycler with the correct list before the button
                                    // slides.
                                    showAnswersList(true);

                                    if(orientation == 1)
                                    {
                                        // In right-to-left layouts the margin goes on the end
                                        // side, so colt stays aligned with the mirrored buttons.
                                        if(AppUtils.isRtl(getContext()))
                                        {
                                            fl.setMargins(0, 0, flowerMargin, 0);
                                        }
                                        else
                                        {
                                            fl.setMargins(flowerMargin, 0, 0, 0);
                                        }
                                    }
                                    else
                                    {
                                        fl.setMargins(0, flowerMargin, 0, 0);

                                        // colt is turned 180 degrees only in right-to-left layouts
                                        // when R.bool.portrait_only is true, and only in this
                                        // non-portrait branch.
                                        if(AppUtils.isRtl(getContext()) && getResources().getBoolean(R.bool.portrait_only))
                                        {
                                            colt.setRotation(180);
                                        }
                                    }

                                    // A restored open list is put in state 1, the same state a
                                    // first click produces.
                                    selectedState = 1;
                                    colt.setLayoutParams(fl);
                                    // The slide animation runs on the selected button and also
                                    // receives the other button, the list container, the measured
                                    // size, the state and the correct count.
                                    anim = new ButtonSlideAnimation(getContext(), view, trueAnswerBtn, wrongAnswerBtn, listContainer, containerSize, selectedState, correctCount);
                                    anim.setDuration(0);

                                    trueAnswerBtn.startAnimation(anim);
                                }
                                else
                                {
                                    showAnswersList(false);

                                    if(orientation == 1)
                                    {
                                        if(AppUtils.isRtl(getContext()))
                                        {
                                            fl.setMargins(0, 0, secondaryMargin, 0);
                                        }
                                        else
                                        {
                                            fl.setMargins(secondaryMargin, 0, 0, 0);
                                        }
                                    }
                                    else
                                    {
                                        fl.setMargins(0, secondaryMargin, 0, 0);

                                        if(AppUtils.isRtl(getContext()) && getResources().getBoolean(R.bool.portrait_only))
                                        {
                                            colt.setRotation(180);
                                        }
                                    }

                                    selectedState = 1;
                                    colt.setLayoutParams(fl);
                                    anim = new ButtonSlideAnimation(getContext(), view, wrongAnswerBtn, trueAnswerBtn, listContainer, containerSize, selectedState, wrongCount);
                                    anim.setDuration(0);

                                    wrongAnswerBtn.startAnimation(anim);
                                }
                            }
                        }
                    }
                }
            }
        });

        trueAnswerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click opens the list only when it has items. An empty list can still be
                // closed, but only while this button's list is open (state 1 or 3).
                if(correctCount > 0 || (selectedButton == 1 && (selectedState == 1 || selectedState == 3)))
                {
                    setState(1);

                    // The list is filled before the slide starts, so it already holds its items as
                    // it comes into view.
                    showAnswersList(true);

                    RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    if(orientation == 1)
                    {
                        if(AppUtils.isRtl(getContext()))
                        {
                            fl.setMargins(0, 0, flowerMargin, 0);
                        }
                        else
                        {
                            fl.setMargins(flowerMargin, 0, 0, 0);
                        }
                    }
                    else
                    {
                        fl.setMargins(0, flowerMargin, 0, 0);
                    }

                    colt.setLayoutParams(fl);

                    new StringBuilder().append(selectedButton).append("");

                    // The state machine runs like this: if the other list is open, the state
                    // becomes 3 (switch); from state 0 or 2 it becomes 1 (open); from state 1 or 3
                    // it becomes 2 with no button (closed). For example, clicking correct, then
                    // wrong, then wrong again gives (1,1), then (3,2), then (2,0).
                    if(selectedButton != 1 && selectedButton != 0)
                    {
                        selectedState = 3;
                        selectedButton = 1;
                    }
                    else if(selectedState == 0)
                    {
                        selectedState = 1;
                        selectedButton = 1;
                    }
                    else if(selectedState == 1)
                    {
                        selectedState = 2;
                        selectedButton = 0;
                    }
                    else if(selectedState == 2)
                    {
                        selectedState = 1;
                        selectedButton = 1;
                    }
                    else if(selectedState == 3)
                    {
                        selectedState = 2;
                        selectedButton = 0;
                    }

                    // The slide is built after the state is updated, so it animates toward the new
                    // state; this handler passes wrongCount as its count argument.
                    Animation anim = new ButtonSlideAnimation(getContext(), view, trueAnswerBtn, wrongAnswerBtn, listContainer, containerSize, selectedState, wrongCount);

                    // The slide lasts 360 ms and eases in and out.
                    anim.setDuration(360);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());

                    v.startAnimation(anim);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // When the slide ends, the button is dimmed again if this list is
                            // empty.
                            if(correctCount == 0)
                            {
                                trueAnswerBtn.setAlpha(0.5f);
                            }
                        }
                    });
                }
            }
        });

        wrongAnswerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(wrongCount > 0 || (selectedButton == 2 && (selectedState == 1 || selectedState == 3)))
                {
                    setState(1);

                    showAnswersList(false);

                    RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The orientation here is read from the resource configuration, whereas the
                    // correct-button handler uses the orientation field.
                    if(getResources().getConfiguration().orientation == 1)
                    {
                        if(AppUtils.isRtl(getContext()))
                        {
                            fl.setMargins(0, 0, secondaryMargin, 0);
                        }
                        else
                        {
                            fl.setMargins(secondaryMargin, 0, 0, 0);
                        }
                    }
                    else
                    {
                        fl.setMargins(0, secondaryMargin, 0, 0);
                    }

                    colt.setLayoutParams(fl);

                    // This is the same four-state machine as for the correct button, with button 2
                    // in place of 1.
                    if(selectedButton != 2 && selectedButton != 0)
                    {
                        selectedState = 3;
                        selectedButton = 2;
                    }
                    else if(selectedState == 0)
                    {
                        selectedState = 1;
                        selectedButton = 2;
                    }
                    else if(selectedState == 1)
                    {
                        selectedState = 2;
                        selectedButton = 0;
                    }
                    else if(selectedState == 2)
                    {
                        selectedState = 1;
                        selectedButton = 2;
                    }
                    else if(selectedState == 3)
                    {
                        selectedState = 2;
                        selectedButton = 0;
                    }

                    // For the wrong button, the slide receives correctCount as its count argument.
                    Animation anim = new ButtonSlideAnimation(getContext(), view, wrongAnswerBtn, trueAnswerBtn, listContainer, containerSize, selectedState, correctCount);

                    anim.setDuration(360);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());

                    v.startAnimation(anim);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // When the slide ends, the wrong button is dimmed again if the wrong
                            // list is empty.
                            if(wrongCount == 0)
                            {
                                wrongAnswerBtn.setAlpha(0.5f);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Частка правильних відповідей
     */
    public final float computeCorrectRatio()
    {
        float res = 0;
        // A null or empty result list gives 0 without a loop; otherwise total equals the list
        // size, so the division never divides by zero.
        if(gameResults != null && !gameResults.isEmpty())
        {
            int correct = 0;
            int total = 0;

            for(GameItem item : gameResults)
            {
                // Result codes 1 and 2 both count as correct. For example, 10 items with six
                // results of 1 or 2 give 6 / 10 = 0.6.
                boolean isCorrect = item.getResult() == 1 || item.getResult() == 2;
                if(isCorrect)
                {
                    correct++;
                }
                total++;
            }

            if(total > 0)
            {
                res = (float) correct / (float) total;
            }
        }
        return res;
    }

    /**
     * Налаштування кнопки квітів. Приховування кнопки подвоєння квітів
     */
    public final void setupFlowersButton(View rootView)
    {
        ImageView x2Button = rootView.findViewById(R.id.x2Button);
        TextViewCustom flowersTitle = rootView.findViewById(R.id.flowers_count_txt);
        LinearLayout flowerBtn = rootView.findViewById(R.id.flowers_btn);

        // With no flowers the button is hidden; otherwise it shows a plus sign before the count.
        if(flowers <= 0)
        {
            flowerBtn.setVisibility(View.GONE);
        }
        else
        {
            flowersTitle.setText("+" + flowers);
        }

        // The x2 button is hidden whenever it exists in the layout.
        if(x2Button != null)
        {
            x2Button.setVisibility(View.GONE);
        }
    }

    /**
     * Ініціалізація списків відповідей
     */
    public final void loadAnswerLists()
    {

        // Without a context the lists keep their previous contents.
        if(getContext() != null)
        {
            // Both lists are cleared first, so repeated calls rebuild them instead of appending to
            // them. wordList must not be null when this runs.
            correctAnswers.clear();
            wrongAnswers.clear();

            // langId2 picks the transliteration and the current index picks the translation
            // language for each entry.
            int langId2 = AppUtils.getLanguageId2(getContext());
            int translationLanguage = AppUtils.getCurrentIndex(getContext());

            for(WordItem cur : wordList)
            {
                WordInfo item = wordSelector.loadPresentation(cur.getTopicId(), cur.getWordId());

                // Words that are not hidden go to the correct list and hidden words go to the
                // wrong list, each carrying its translation and transliteration.
                if(!cur.isHidden())
                {
                    correctAnswers.add(new AnswerItem(item.getId(), item.getName(), AppUtils.getTranslationForLanguage(getContext(), appId, translationLanguage, cur.getWordId()),
                            AppUtils.getTransliteration(getContext(), langId2, appId, item.getId())));
                }
                else
                {
                    wrongAnswers.add(new AnswerItem(item.getId(), item.getName(), AppUtils.getTranslationForLanguage(getContext(), appId, translationLanguage, cur.getWordId()),
                            AppUtils.getTransliteration(getContext(), langId2, appId, item.getId())));
                }
            }
        }
    }

    /**
     * Відкриття списку вибраного списку слів
     */
    public final void showAnswersList(boolean isCorrect)
    {
        // The recycler gets a copy of the answer list, so removals from it do not touch
        // correctAnswers or wrongAnswers.
        ArrayList<AnswerItem> items = new ArrayList<>();
        if(rootView != null)
        {
            TextView answersTitle = rootView.findViewById(R.id.answersTitleTxt);

            if(isCorrect)
            {
                items.addAll(correctAnswers);
                // The title depends on the mode; in word mode appId 2 uses the words titles and
                // any other appId uses the phrases titles.
                answersTitle.setText(getResources().getString(answerType == AnswerItem.TYPE_ANSWERS ?  R.string.end_game_correct_answers_title :
                        (appId == 2 ? R.string.end_game_active_words_title : R.string.end_game_active_phrases_title)));
            }
            else
            {
                items.addAll(wrongAnswers);
                answersTitle.setText(getResources().getString(answerType == AnswerItem.TYPE_ANSWERS ?  R.string.end_game_wrong_answers_title :
                        (appId == 2 ? R.string.end_game_hidden_words_title : R.string.end_game_hidden_phrases_title)));
            }

            RecyclerView answersRecycler = rootView.findViewById(R.id.recycler_answers);

            // An empty list only makes the recycler invisible, and its old adapter is left in
            // place.
            if(items.size() > 0)
            {
                answersRecycler.setVisibility(View.VISIBLE);
                answersRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                // The item animator gets 1 for the correct list and 2 for the wrong list.
                answersRecycler.setItemAnimator(new ItemAnimator(isCorrect ? 1 : 2));

                EndGameWordsAdapter adapter = new EndGameWordsAdapter(getContext(), items, appId, answerType, isCorrect, progressStore.getJumpStep());
                answersRecycler.setAdapter(adapter);
                adapter.setListener(new EndGameWordsAdapter.OnWordClickListener()
                {
                    @Override
                    public void onItemClick(EndGameWordsAdapter.WordViewHolder holder, AnswerItem clickedItem, int pos)
                    {
                        if(getContext() != null)
                        {
                            // In answer mode a tap shrinks the icon to 70 % and fades the text
                            // colour, plays the word's hint animation, then undoes both after that
                            // animation's duration.
                            if(answerType == AnswerItem.TYPE_ANSWERS)
                            {
                                ImageView image = holder.getIconImage();
                                TextViewCustom tvSpelling = holder.getLearnText();

                                int sharedColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_type_1_color);
                                int transparentColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.words_toolbar_background_color);

                                float fromValueImg = 1.0f;
                                float toValueImg = 0.7f;

                                AppUtils.animateScale(image, fromValueImg, toValueImg, false);
                                AppUtils.animateTextColor(tvSpelling, sharedColor, transparentColor);

                                // The hint animation's duration becomes the delay for restoring
                                // the icon and text colour.
                                long delayHint = ((wpActivity)activityRef.get()).playHintAnimationById(appId, items.get(pos).getId(), false, 0L).getDuration();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        AppUtils.animateScale(image, toValueImg, fromValueImg, false);
                                        AppUtils.animateTextColor(tvSpelling, transparentColor, sharedColor);
                                    }
                                }, delayHint);
                            }
                            else
                            {
                                new StringBuilder().append(pos).append(" ").append(items.size());
                                // A position outside the copied list is ignored, which protects
                                // against stale positions.
                                if(pos < 0 || pos >= items.size())
                                {
                                    return;
                                }

                                // The item is removed by equality from the copy, while the adapter
                                // is notified at the clicked position.
                                items.remove(clickedItem);
                                adapter.notifyItemRemoved(pos);

                                // This is app.util.AppUtils; it saves the word's new status using
                                // isCorrect.
                                app.util.AppUtils.saveProgressStatus(getContext(), AppUtils.getLanguageId2(getContext()), appId, clickedItem.getId(), isCorrect);
                                for (int i = 0; i < wordList.size(); i++)
                                {
                                    if (wordList.get(i).getWordId() == clickedItem.getId())
                                    {
                                        // The hidden flag is set to isCorrect, so a word tapped in
                                        // the correct list becomes hidden and moves to the wrong
                                        // list, and a word tapped in the wrong list moves back.
                                        // Only the first matching word id is changed.
                                        wordList.get(i).setHidden(isCorrect);
                                        break;
                                    }
                                }

                                // The lists and counters are rebuilt from the changed word list.
                                // The open recycler keeps its own copy, which changes only by the
                                // removal above.
                                loadAnswerLists();
                                correctCount = correctAnswers.size();
                                wrongCount = wrongAnswers.size();
                                TextView correctTxt = rootView.findViewById(R.id.correct_count_txt), wrongTxt = rootView.findViewById(R.id.wrong_count_txt);
                                correctTxt.setText(correctCount + "");
                                wrongTxt.setText(wrongCount + "");
                            }
                        }
                    }
                });
            }
            else
            {
                answersRecycler.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void openNextScreen()
    {
        if(getContext() != null)
        {
            // Game types 9 and 10 skip the progress check and either open the review screen or
            // close the activity.
            if(gameType != 10 && gameType != 9)
            {
                // Stats are recomputed after this game so they can be compared with the progress
                // recorded before it.
                float currentProgress[] = new ProgressTask(getContext(), AppUtils.getLanguageId2(getContext())).new ProgressUpdater().computeStats(appId, topicId, subtopicId, title);

                new StringBuilder().append(subtopicProgress).append(" ").append(currentProgress[1]).append(" ").append(currentProgress[2]).append(" ").append(currentProgress[1] + currentProgress[2]);

                // With the review module present, the stats are not used and screen 23 always
                // opens.
                if(AppUtils.hasReviewModule())
                {
                    activityRef.get().openFragment(23, 1);
                }
                else
                {
                    // Screen 29 opens when the subtopic was below 1 before the game and entries 1
                    // and 2 of the new stats now add up to at least 1. For example, 0.8 before and
                    // stats of 0.6 and 0.4 give 1.0, so 29 opens.
                    if(subtopicProgress < 1 && currentProgress[1] + currentProgress[2] >= 1)
                    {
                        activityRef.get().openFragment(29, 1);
                    }
                    else if(AppUtils.shouldShowWeeklyReminder(getContext(), flowers, flagSet))
                    {
                        activityRef.get().openFragment(35, 1);
                    }
                    else
                    {
                        activityRef.get().openFragment(23, 1);
                    }
                }
            }
            else
            {
                // For game types 9 and 10 the activity finishes unless the host reports a review
                // game.
                if(activityRef.get().isReviewGame())
                {
                    activityRef.get().openFragment(23, 1);
                }
                else
                {
                    activityRef.get().finish();
                }
            }
        }
    }

    /**
     * При знищенні фрагменту очищення змінних
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Once views and helpers are cleared, the rootView null check in showAnswersList stops any
        // late use.
        rootView = null;
        progressTracker = null;
        circleStar = null;
    }

    /**
     * Установка обробника кнопки Назад
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(getView() != null)
        {
            // The view must be focusable and focused to receive key events, including the back
            // key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the release of the back key is consumed; it posts a GameEvent for this
                    // game through the default EventBus and returns true so the event goes no
                    // further.
                    if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(gameId, 1));
                        return true;
                    }

                    return false;
                }
            });
        }

    }

    /**
     * При сворачуванні збереження стану гри
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // selectedState is not saved; onViewCreated derives it from selectedBtn. flowers is saved
        // so the restored screen shows the same count.
        outState.putInt("selectedBtn", selectedButton);
        outState.putInt("flowers", flowers);
    }
}
