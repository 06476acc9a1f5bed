/*
 * Builds the end-of-game results screen for a rules game: it plays the end animation, shows earned
 * bees and flowers, and lets the user open a list of correct or wrong answer groups. On first
 * creation it sums item progress, records earnings and session duration, and loads answer groups
 * from the local database. When recreated from a Bundle it restores those values instead, so the
 * recording steps run only once per finished game. Sizes measured in a one-shot layout listener
 * feed the margins and slide animations used by the two toggle buttons. selectedButton and
 * animationState together hold which list is open, and onSaveInstanceState writes the same keys
 * that setupEndGame reads back.
 */
package app.rules;

import app.dashboard3.BaseSignInActivity;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.dialog.DelayedProgressDialog;
import app.obteno.LessonRepository;
import app.progress.BeeEarnings;
import app.progress.ProgressWriter;
import app.progress.StreakTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ScreenTracker;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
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

import app.adapter.AnswerAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.animations.EndGameCircleStar;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.game.WordResult;

import app.model.AnswerGroup;
import app.model.AnswerListHolder;
import app.model.RuleTextInfo;
import model.WordItem;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.firebase.perf.FirebasePerformance;

import app.animation.ButtonSlideAnimation;
import app.animation.FadeAnimator;
import app.animation.ItemAnimator;

public class RulesEndGameFragment extends BaseRulesFragment {

    /**
     * Host activity, set in onViewCreated. setupEndGame casts it to AbstractActivity without a
     * check, so the fragment must be attached to an activity of that type.
     */
    public Context activityContext;
    public View rootView;
    /**
     * Round-trips through the saved Bundle under key "pos"; the shown code sets it only from that
     * Bundle.
     */
    public boolean positive;
    /**
     * Starts at 0, so on first creation the loop in setupEndGame yields the plain sum of item
     * progress; for example, items of 0.5, 1.0 and 0.25 give 1.75. After recreation it holds the
     * value saved under "progress".
     */
    public float progress;
    public ArrayList<WordResult> gameItems = new ArrayList<>();
    public ArrayList<AnswerGroup> correctAnswers = new ArrayList<>();
    public ArrayList<AnswerGroup> wrongAnswers = new ArrayList<>();
    /**
     * These count answer groups, not words: each group is one parent or section that had at least
     * one matching word.
     */
    public int correctCount = 0, wrongCount = 0;

    /**
     * mainSize is the sizableContainer height in portrait or its width in landscape. marginStart
     * and marginEnd are the offsets that place the colt view under the correct or wrong button.
     * All three stay 0 until the layout listener in setupButtons has run.
     */
    public int mainSize, marginStart, marginEnd;
    /**
     * selectedButton is 0 when no list is open, 1 for the correct list and 2 for the wrong list.
     * animationState is 0 before any tap, then 1 when a list opens from closed, 2 when it closes,
     * and 3 when the open list switches from one button to the other.
     */
    public int selectedButton = 0, animationState = 0;
    /**
     * Created on first creation and set to null on restore; onSaveInstanceState dismisses it only
     * when it is non-null.
     */
    public DelayedProgressDialog progressDialog;
    /**
     * Stays -1 until onViewCreated reads it. The margin maths and the correct-answers handler use
     * this captured value.
     */
    public int orientation = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.alphabet_rules_end_game, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace times the whole setup, including the database queries in setupEndGame, and is
        // stopped only after that call returns.
        Trace newTrace = FirebasePerformance.startTrace("RulesEndGame");
        super.onViewCreated(view, savedInstanceState);
        activityContext = getActivity();
        rootView = view;
        progressDialog = new DelayedProgressDialog();
        orientation = getResources().getConfiguration().orientation;
        // On restore, progress is read back here before setupEndGame runs, and that method skips
        // the summing loop in this case, so the value is not added twice.
        if (savedInstanceState != null) {
            progressDialog = null;
            progress = savedInstanceState.getFloat("progress");
        }

        setupEndGame(savedInstanceState);
        newTrace.stop();
    }

    /**
     * Fills the results views, then attaches the replay, continue and skip-animation handlers, and
     * finally wires the toggle buttons. Work with side effects (earnings, progress, streak
     * duration, screen tracking) happens only when savedInstanceState is null.
     */
    public void setupEndGame(final Bundle savedInstanceState) {
        final RelativeLayout parentContainer = rootView.findViewById(R.id.parentContainer);
        final EndGameCircleStar circleStar = rootView.findViewById(R.id.circleStar);
        final LottieAnimationView beeEmoImage = rootView.findViewById(R.id.beeEmoImage);
        final LinearLayout bee_btn = rootView.findViewById(R.id.bee_btn);
        final LinearLayout flowers_btn = rootView.findViewById(R.id.flowers_btn);
        final TextView bees_count_txt = rootView.findViewById(R.id.bees_count_txt);
        final TextView flowers_count_txt = rootView.findViewById(R.id.flowers_count_txt);
        final RelativeLayout bottomViews = rootView.findViewById(R.id.bottomViews);
        final View resultContainer = rootView.findViewById(R.id.resultContainer);
        final LinearLayout buttonsContainer = rootView.findViewById(R.id.buttonsContainer);
        final LinearLayout replayButton = rootView.findViewById(R.id.replayBtn);
        final LinearLayout continueButton = rootView.findViewById(R.id.continueBtn);

        // Per-item results from the host activity. They are summed into progress and passed to
        // ProgressWriter.
        gameItems = rulesActivity.getUserData();

        // Level 4 offers no replay, only continue.
        if (levelId == 4) {
            replayButton.setVisibility(View.GONE);
        }

        if (savedInstanceState == null) {
            for (int i = 0; i < gameItems.size(); i++) {
                progress += gameItems.get(i).getProgress();
            }

            // Earnings are recorded only if at least one currency is positive. The
            // virtual-currency log receives the flower count alone, and only when the host is a
            // BaseSignInActivity.
            if (rulesActivity.getFlowers() > 0 || rulesActivity.getBees() > 0) {
                new BeeEarnings().addEarnings(activityContext, 1, rulesActivity.getFlowers(), rulesActivity.getBees());
                if (activityContext instanceof BaseSignInActivity) {
                    ((BaseSignInActivity) activityContext).logEarnVirtualCurrency(rulesActivity.getFlowers());
                }
            }

            // Level 2 groups answers by the sections under topicId, matching on attempts. Every
            // other level groups them by the parent media of each answer's media, matching on
            // isCorrect. Each list needs its own pass over the database.
            correctAnswers = levelId == 2 ? loadSectionAnswers(true) : loadParentAnswers(true);
            wrongAnswers = levelId == 2 ? loadSectionAnswers(false) : loadParentAnswers(false);

            correctCount = correctAnswers.size();
            wrongCount = wrongAnswers.size();

            // Only level 2 writes progress here, and it uses the progress total computed above.
            if(levelId == 2) {
                new ProgressWriter().start(activityContext, gameItems, progress, answerOptions);
            }

            // The session duration is read here, before resetInAppTimer is called on the next line.
            new StreakTask().addDuration(activityContext, AppUtils.getLanguageId2(activityContext), rulesActivity.getInAppDuration());
            // Must come after addDuration, which reads the duration that this call resets.
            rulesActivity.resetInAppTimer();
            new ScreenTracker().setScreenName(getActivity(), "End Game - Alphabet Rules");
        } else {
            // Restores state from the keys written by onSaveInstanceState.
            positive = savedInstanceState.getBoolean("pos");
            AnswerListHolder savedCorrect = (AnswerListHolder) savedInstanceState.getSerializable("listCorrect");
            if (savedCorrect != null) {
                correctAnswers = savedCorrect.getAnswerGroups();
            }
            AnswerListHolder savedWrong = (AnswerListHolder) savedInstanceState.getSerializable("listWrong");
            if (savedWrong != null) {
                wrongAnswers = savedWrong.getAnswerGroups();
            }
            // If a holder is missing, the field keeps its initial empty list. If a holder yields a
            // null list, the count falls back to 0.
            correctCount = correctAnswers != null ? correctAnswers.size() : 0;
            wrongCount = wrongAnswers != null ? wrongAnswers.size() : 0;
            selectedButton = savedInstanceState.getInt("selectedBtn");
            // A list was open when the state was saved. The layout listener in setupButtons
            // reopens it and then sets animationState to 1.
            if (selectedButton == 1 || selectedButton == 2) {
                animationState = 2;
            }
        }

        if (savedInstanceState == null) {
            // Hidden so the end-game animation can reveal them. The same views are made visible
            // again when the user taps to skip the animation.
            circleStar.setVisibility(View.INVISIBLE);
            bottomViews.setVisibility(View.INVISIBLE);
            resultContainer.setVisibility(View.INVISIBLE);
            buttonsContainer.setVisibility(View.INVISIBLE);
            ((AbstractActivity) activityContext).showEndGameAnimation(parentContainer, beeEmoImage, progress, useSmallLayout, circleStar, bottomViews, resultContainer, buttonsContainer);
            if (!useSmallLayout) {
                circleStar.showProgress(false);
            }
        } else {
            ((AbstractActivity) activityContext).showEndGameAnimation(parentContainer, beeEmoImage, progress, false, circleStar, bottomViews, resultContainer, buttonsContainer);
            circleStar.showProgress(false);
        }

        // The bee badge is shown only for a positive count when the languages are not similar;
        // otherwise the whole button is removed from the layout.
        if (rulesActivity.getBees() > 0 && !AppUtils.areLanguagesSimilar(activityContext)) {
            bees_count_txt.setText("+" + rulesActivity.getBees());
        } else {
            bee_btn.setVisibility(View.GONE);
        }

        if (rulesActivity.getFlowers() <= 0) {
            flowers_btn.setVisibility(View.GONE);
        } else {
            flowers_count_txt.setText("+" + rulesActivity.getFlowers());
        }

        new ClickHelper(replayButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // clickEnabled is cleared on the first tap and not set back here. A second quick
                // tap on either button therefore does nothing until something else re-enables it.
                if (clickEnabled) {
                    clickEnabled = false;
                    rulesActivity.resetState();
                }
                return false;
            }
        });

        new ClickHelper(continueButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (clickEnabled) {
                    clickEnabled = false;
                    rulesActivity.advanceToNextGame(-1, 0L);
                }
                return false;
            }
        });

        // handle the click on the full screen animation
        final View resultView = resultContainer;
        // Final aliases of the container views, for use inside the anonymous listener.
        final LinearLayout buttonsView = buttonsContainer;

        // A tap anywhere on the container skips the full-screen animation, but only while that
        // animation's view is still present. Because its parent is removed below, a later tap
        // normally finds no view and does nothing.
        parentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LottieAnimationView animationView = rootView.findViewById(R.id.fullScreenAnimationView);
                if (animationView != null) {
                    // Counts how many times the user has skipped the end animation.
                    AppPreferences.incrementSkipEndGameAnimation(activityContext);

                    beeEmoImage.setVisibility(View.VISIBLE);
                    // Copying the full-screen animation's progress makes the small bee animation
                    // continue from the same frame instead of restarting.
                    beeEmoImage.setProgress(animationView.getProgress());
                    beeEmoImage.playAnimation();
                    // The animation view's parent is removed, not the animation view alone, so any
                    // wrapper around it disappears too.
                    parentContainer.removeView((View) animationView.getParent());
                    circleStar.showProgress(false);

                    // All three views become visible, but only bottomViews and the buttons fade in
                    // over 350 ms; the result container appears at once.
                    bottomViews.setVisibility(View.VISIBLE);
                    resultView.setVisibility(View.VISIBLE);
                    buttonsView.setVisibility(View.VISIBLE);

                    new FadeAnimator().fadeIn(bottomViews, 350L, 0L);
                    new FadeAnimator().fadeIn(buttonsView, 350L, 0L);

                    RelativeLayout fullScreenDialog = parentContainer.findViewById(R.id.fullScreenDialog);
                    if (fullScreenDialog != null) {
                        parentContainer.removeView(fullScreenDialog);
                    }

                }
            }
        });

        // Called last, so that correctCount and wrongCount are already set when the buttons show
        // them.
        setupButtons(rootView, savedInstanceState);
    }

    /**
     * Shows the two counts, measures the layout once to derive margins, restores an open list
     * after recreation, and attaches the toggle handlers that drive the slide animation.
     */
    public final void setupButtons(final View root, final Bundle savedInstanceState) {
        final ConstraintLayout sizableContainer = root.findViewById(R.id.sizableContainer);
        final RelativeLayout trueAnswers = root.findViewById(R.id.trueAnswers);
        final RelativeLayout wrongAnswers = root.findViewById(R.id.wrongAnswers);
        final RelativeLayout layoutList = root.findViewById(R.id.layoutList);
        final ImageView colt = root.findViewById(R.id.colt);
        ImageView leftImage = root.findViewById(R.id.leftImage);
        ImageView rightImage = root.findViewById(R.id.rightImage);
        final TextView correctCountTxt = (TextViewCustom) root.findViewById(R.id.correct_count_txt);
        final TextView wrongCountTxt = (TextViewCustom) root.findViewById(R.id.wrong_count_txt);

        leftImage.setImageResource(R.drawable.ic_end_game_correct_answers);
        rightImage.setImageResource(R.drawable.ic_end_game_hidden_items);

        // Only one button is dimmed. With both counts at 0, the first branch wins and only the
        // correct button is dimmed.
        if (correctCount <= 0) {
            trueAnswers.setAlpha(0.5f);
        } else if (wrongCount <= 0) {
            wrongAnswers.setAlpha(0.5f);
        }

        correctCountTxt.setText(String.valueOf(correctCount));
        wrongCountTxt.setText(String.valueOf(wrongCount));

        // Measured sizes are 0 until layout, so the margins are computed here. The listener
        // removes itself so it runs once. It returns early if the fragment is no longer attached.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (!isAdded()) {
                    return;
                }
                if (root.getViewTreeObserver() == null) {
                    return;
                } else {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                mainSize = orientation == Configuration.ORIENTATION_PORTRAIT ? sizableContainer.getMeasuredHeight() : sizableContainer.getMeasuredWidth();

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The colt view is centred under each button. For example, with a correct
                    // button 200 px wide, a wrong button 200 px wide, a colt 40 px wide and
                    // padding_find of 8 px: marginStart = 100 - 20 = 80 and marginEnd = 200 + 100
                    // + 16 - 20 = 296.
                    marginStart = Math.round(trueAnswers.getMeasuredWidth() / 2.0f - colt.getMeasuredWidth() / 2.0f);
                    marginEnd = trueAnswers.getMeasuredWidth() + Math.round(wrongAnswers.getMeasuredWidth() / 2.0f)
                            + getResources().getDimensionPixelSize(R.dimen.padding_find) * 2 - Math.round(colt.getMeasuredWidth() / 2.0f);
                } else {
                    // Landscape uses heights and adds no padding. For example, with both buttons
                    // 120 px high and a colt 30 px high: marginStart = 60 - 15 = 45 and marginEnd
                    // = 120 + 60 - 15 = 165.
                    marginStart = Math.round(trueAnswers.getMeasuredHeight() / 2.0f) - Math.round(colt.getMeasuredHeight() / 2.0f);
                    marginEnd = trueAnswers.getMeasuredHeight() + Math.round(wrongAnswers.getMeasuredHeight() / 2.0f) - Math.round(colt.getMeasuredHeight() / 2.0f);
                }

                // restore the opened answer list without animating it
                if (savedInstanceState != null) {
                    // A zero duration puts the list straight into its open end state with no
                    // visible motion. The colt view is placed under the button that was selected.
                    if (selectedButton == 1 || selectedButton == 2) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (selectedButton == 1) {
                            updateAnswerList(true);

                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                params.setMargins(marginStart, 0, 0, 0);
                            } else {
                                params.setMargins(0, marginStart, 0, 0);
                            }
                            animationState = 1;
                            colt.setLayoutParams(params);
                            final Animation tmpAnim = new ButtonSlideAnimation(activityContext, root, trueAnswers, wrongAnswers, layoutList, mainSize, animationState, correctCount);
                            tmpAnim.setDuration(0);
                            trueAnswers.startAnimation(tmpAnim);
                        } else if (selectedButton == 2) {
                            updateAnswerList(false);

                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                params.setMargins(marginEnd, 0, 0, 0);
                            } else {
                                params.setMargins(0, marginEnd, 0, 0);
                            }
                            animationState = 1;
                            colt.setLayoutParams(params);
                            final Animation tmpAnim = new ButtonSlideAnimation(activityContext, root, wrongAnswers, trueAnswers, layoutList, mainSize, animationState, wrongCount);
                            tmpAnim.setDuration(0);
                            wrongAnswers.startAnimation(tmpAnim);
                        }
                    }
                }
            }
        });

        // The tap is accepted when there are correct groups, or when the correct list is already
        // open (state 1 or 3) so that it can still be closed.
        trueAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (correctCount > 0 || (selectedButton == 1 && (animationState == 1 || animationState == 3))) {
                    selectButton(1);
                    // The list content is filled before the state change and the animation, so it
                    // is ready when the panel slides.
                    updateAnswerList(true);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        params.setMargins(marginStart, 0, 0, 0);
                    } else {
                        params.setMargins(0, marginStart, 0, 0);
                    }
                    colt.setLayoutParams(params);

                    String string = selectedButton + "";
                    // Transitions when no list is open or this one is: 0 to 1 opens it, 1 to 2
                    // closes it, 2 to 1 reopens it, 3 to 2 closes it after a switch. If the wrong
                    // list is open, the state becomes 3 and this button is selected. For example:
                    // tap correct (0 to 1, selected 1), tap wrong (to 3, selected 2), tap wrong
                    // again (3 to 2, selected 0).
                    if (selectedButton == 1 || selectedButton == 0) {
                        if (animationState == 0) {
                            animationState = 1;
                            selectedButton = 1;
                        } else if (animationState == 1) {
                            animationState = 2;
                            selectedButton = 0;
                        } else if (animationState == 2) {
                            animationState = 1;
                            selectedButton = 1;
                        } else if (animationState == 3) {
                            animationState = 2;
                            selectedButton = 0;
                        }
                    } else {
                        animationState = 3;
                        selectedButton = 1;
                    }

                    // The new animationState is passed in and runs for 360 ms with ease-in and
                    // ease-out, starting on the tapped view.
                    final Animation tmpAnim = new ButtonSlideAnimation(activityContext, root, trueAnswers, wrongAnswers, layoutList, mainSize, animationState, wrongCount);
                    tmpAnim.setDuration(360);
                    tmpAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                    v.startAnimation(tmpAnim);
                    tmpAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Re-applies the half alpha after the animation when there are no
                            // correct groups, keeping an empty button dimmed.
                            if (correctCount == 0) {
                                trueAnswers.setAlpha(0.5f);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                }
            }
        });
        // Mirrors the correct-answers handler with the roles of the two buttons swapped and list 2
        // as the target.
        wrongAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (wrongCount > 0 || (selectedButton == 2 && (animationState == 1 || animationState == 3))) {
                    selectButton(1);
                    updateAnswerList(false);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Unlike the other handler, this reads the current configuration rather than
                    // the orientation field.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        params.setMargins(marginEnd, 0, 0, 0);
                    } else {
                        params.setMargins(0, marginEnd, 0, 0);
                    }
                    colt.setLayoutParams(params);

                    // Same transition table as the correct button, but with 2 as the selected
                    // value. An open correct list moves the state to 3.
                    if (selectedButton == 2 || selectedButton == 0) {
                        if (animationState == 0) {
                            animationState = 1;
                            selectedButton = 2;
                        } else if (animationState == 1) {
                            animationState = 2;
                            selectedButton = 0;
                        } else if (animationState == 2) {
                            animationState = 1;
                            selectedButton = 2;
                        } else if (animationState == 3) {
                            animationState = 2;
                            selectedButton = 0;
                        }
                    } else {
                        animationState = 3;
                        selectedButton = 2;
                    }
                    final Animation tmpAnim = new ButtonSlideAnimation(activityContext, root, wrongAnswers, trueAnswers, layoutList, mainSize, animationState, correctCount);
                    tmpAnim.setDuration(360);
                    tmpAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                    v.startAnimation(tmpAnim);
                    tmpAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Keeps the wrong button at half alpha after its animation when it has
                            // no groups.
                            if (wrongCount == 0) {
                                wrongAnswers.setAlpha(0.5f);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }
        });


    }

    /**
     * Groups answers by their parent media. It finds the parents of all answered media in the
     * current language, then for each parent collects the word IDs of its child media whose answer
     * options match the requested correctness. It loads their text and adds a group with that
     * parent's rule text. Parents with no matching words produce no group.
     */
    public final ArrayList<AnswerGroup> loadParentAnswers(boolean correct) {
        String answerIDs = "";
        // Builds a comma-separated ID list; for example, media IDs 11, 12 and 13 give "11, 12, 13"
        // for the IN clause.
        for (int i = 0; i < answerOptions.size(); i++) {
            answerIDs += answerOptions.get(i).getMediaId();
            if (i < answerOptions.size() - 1) {
                answerIDs += ", ";
            }
        }

        ArrayList<AnswerGroup> answerGroups = new ArrayList<>();
        String query, info = "";
        int WordID = -1;

        ArrayList<String> wordIDs = null;
        ArrayList<WordItem> wordList = new ArrayList<>();

        query = "Select MediaID, InfoS1 from Media where LanguageID = " + AppUtils.getLanguageId2(activityContext) + " and MediaID in (Select ParentMediaID from Media where LanguageID = " + AppUtils.getLanguageId2(activityContext) + " and MediaID in (" + answerIDs + "))";

        BaseDatabase database = AlphabetDatabase.getInstance(activityContext);
        Cursor parentCursor = database.rawQuery(query);

        if (parentCursor != null) {
            if (parentCursor.getCount() > 0) {
                parentCursor.moveToFirst();

                while (!parentCursor.isAfterLast()) {
                    // A fresh ID list for each parent, so that words from different parents are
                    // not mixed.
                    wordIDs = new ArrayList<>();
                    Cursor childCursor = database.rawQuery("Select MediaID from Media where ParentMediaID = " + parentCursor.getInt(0));
                    if (childCursor != null) {
                        if (childCursor.getCount() > 0) {
                            childCursor.moveToFirst();

                            while (!childCursor.isAfterLast()) {
                                // Each child row is compared with every answer option, and an
                                // option is counted only when both its correctness and its media
                                // ID match.
                                for (int i = 0; i < answerOptions.size(); i++) {
                                    if (answerOptions.get(i).isCorrect() == correct) {

                                        if (answerOptions.get(i).getMediaId() == childCursor.getInt(0)) {
                                            wordIDs.add(String.valueOf(answerOptions.get(i).getWordId()));
                                        }
                                    }
                                }
                                childCursor.moveToNext();
                            }
                        }
                        childCursor.close();
                    }

                    if (!wordIDs.isEmpty()) {
                        // Arrays.toString gives "[5, 9]" for IDs 5 and 9, and replacing the
                        // brackets turns it into the SQL list "(5, 9)".
                        query = "SELECT WordID, wordRep FROM WordParameters where WordID in " + Arrays.toString(wordIDs.toArray(new String[wordIDs.size()])).replace("[", "(").replace("]", ")");
                        Cursor wordCursor = database.rawQuery(query);
                        if (wordCursor != null) {
                            if (wordCursor.getCount() > 0) {
                                wordCursor.moveToFirst();

                                while (!wordCursor.isAfterLast()) {
                                    WordID = wordCursor.getInt(0);
                                    String wordRep = wordCursor.getString(1);
                                    wordList.add(new WordItem(WordID, wordRep));
                                    wordCursor.moveToNext();
                                }
                            }
                            wordCursor.close();
                        }

                        if (!wordList.isEmpty()) {
                            // InfoS1 of the current parent row is the key used to look up the rule
                            // text. A missing rule gives an empty string.
                            info = parentCursor.getString(1);
                            LessonRepository repo = new LessonRepository(activityContext);
                            RuleTextInfo ruleInfo = repo.getRuleInfo(info);
                            String ruleText = ruleInfo != null ? ruleInfo.getText() : "";

                            // The group gets a copy because wordList is cleared and reused for the
                            // next parent.
                            answerGroups.add(new AnswerGroup(new ArrayList<>(wordList), ruleText));

                            wordList.clear();
                        }

                    }
                    parentCursor.moveToNext();
                }
            }
            parentCursor.close();
        }
        return answerGroups;
    }

    /**
     * Groups answers by the sections directly under topicId in the current language. An option
     * belongs to a section when its topic, subtopic (the section's MediaID) and game type
     * (levelId) all match. Correct means no attempts were recorded and wrong means at least one
     * was. Each matching word is loaded with its own query.
     */
    public final ArrayList<AnswerGroup> loadSectionAnswers(boolean correct) {
        ArrayList<AnswerGroup> answerGroups = new ArrayList<>();
        String query, info = "";
        int WordID = -1;

        ArrayList<WordItem> wordList = new ArrayList<>();

        query = "Select MediaID, InfoS1 from Media where LanguageID = " + AppUtils.getLanguageId2(activityContext) + " and ParentMediaID = " + topicId;

        BaseDatabase database = AlphabetDatabase.getInstance(activityContext);
        Cursor sectionCursor = database.rawQuery(query);

        if (sectionCursor != null) {
            if (sectionCursor.getCount() > 0) {
                sectionCursor.moveToFirst();

                while (!sectionCursor.isAfterLast()) {
                    for (int i = 0; i < answerOptions.size(); i++) {
                        if (answerOptions.get(i).getTopicId() == topicId && answerOptions.get(i).getSubtopicId() == sectionCursor.getInt(0) && answerOptions.get(i).getGameType() == levelId) {
                            int idValue = -1;

                            // Correctness comes from attempts here, not isCorrect: an option with
                            // 0 attempts goes to the correct list and one with 2 attempts to the
                            // wrong list.
                            if (correct && answerOptions.get(i).getAttempts() <= 0) {
                                idValue = answerOptions.get(i).getWordId();
                            } else if (!correct && answerOptions.get(i).getAttempts() > 0) {
                                idValue = answerOptions.get(i).getWordId();
                            }

                            if (idValue != -1) {
                                query = "SELECT WordID, wordRep FROM WordParameters where WordID = " + idValue;
                                Cursor wordCursor = database.rawQuery(query);
                                if (wordCursor != null) {
                                    if (wordCursor.getCount() > 0) {
                                        wordCursor.moveToFirst();

                                        WordID = wordCursor.getInt(0);
                                        String wordRep = wordCursor.getString(1);

                                        wordList.add(new WordItem(WordID, wordRep));
                                    }
                                    wordCursor.close();
                                }
                            }
                        }
                    }
                    // Sections without matching words add no group. The word list is copied into
                    // the group and then cleared for the next section.
                    if (!wordList.isEmpty()) {
                        info = sectionCursor.getString(1);
                        LessonRepository repo = new LessonRepository(activityContext);
                        RuleTextInfo ruleInfo = repo.getRuleInfo(info);
                        String ruleText = ruleInfo != null ? ruleInfo.getText() : "";

                        answerGroups.add(new AnswerGroup(new ArrayList<>(wordList), ruleText));

                        wordList.clear();
                    }
                    sectionCursor.moveToNext();
                }
            }
            sectionCursor.close();
        }
        return answerGroups;
    }

    /**
     * Fills the recycler from a new list holding the chosen groups and sets the matching title. It
     * does nothing when the view is not yet created.
     */
    public final void updateAnswerList(final boolean correct) {
        ArrayList<AnswerGroup> answers = new ArrayList<>();
        if (rootView != null) {
            TextView titleTxt = rootView.findViewById(R.id.answersTitleTxt);

            if (correct) {
                answers.addAll(correctAnswers);
                titleTxt.setText(getResources().getString(R.string.end_game_correct_answers_title));
            } else {
                answers.addAll(wrongAnswers);
                titleTxt.setText(getResources().getString(R.string.end_game_wrong_answers_title));
            }

            RecyclerView recyclerAnswers = rootView.findViewById(R.id.recycler_answers);

            if (answers.size() > 0) {
                recyclerAnswers.setVisibility(View.VISIBLE);

                recyclerAnswers.setLayoutManager(new LinearLayoutManager(activityContext));
                // The item animator receives 1 for the correct list and 2 for the wrong list.
                recyclerAnswers.setItemAnimator(new ItemAnimator(correct ? 1 : 2));
                recyclerAnswers.setAdapter(new AnswerAdapter(activityContext, answers));
            } else {
                // INVISIBLE rather than GONE, so an empty list keeps its space in the layout.
                recyclerAnswers.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lists are wrapped in AnswerListHolder so they can be stored as Serializable. The
        // keys match those read in setupEndGame and onViewCreated.
        outState.putSerializable("listCorrect", new AnswerListHolder(correctAnswers));
        outState.putSerializable("listWrong", new AnswerListHolder(wrongAnswers));
        outState.putBoolean("pos", positive);
        outState.putFloat("progress", progress);
        outState.putInt("selectedBtn", selectedButton);

        // The dialog exists only on a fresh creation; after a restore the field is null and this
        // step is skipped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
