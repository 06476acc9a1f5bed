/*
 * A two-choice word quiz. It shows the current item's image and title, puts the correct answer on
 * one button and a distractor from HiddenIndexBuilder on the other. A tap that matches the word
 * turns the button green, reports the answer, plays the item's hint animation and ends the round
 * after a computed pause. A wrong tap turns the button red and sets answerGame to 0, so the later
 * report counts a miss. The hint button reveals the answer at a cost. onViewCreated must fill
 * wrongWords and randomIndex before setupViews runs, and those two plus answerGame are kept in the
 * saved-state bundle so a rebuilt view shows the same layout.
 */
package app.calvotix;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Random;

import app.data.HiddenIndexBuilder;
import app.game.quiz.WordListFragment;
import app.words.WrongWord;
import app.words.WrongWordList;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.PlacementTest;

public class WordChooseFragment extends WordListFragment {

    /**
     * The answer text views, assigned in setupViews; updateAnswerText and the tap handlers later
     * rewrite their text.
     */
    private TextViewCustom firstAnswerText;
    private TextViewCustom secondAnswerText;
    /**
     * Result passed to reportAnswer and computePauseDuration: it starts at 1, becomes 0 after a
     * wrong tap or a test-mode hint, and 2 after a regular hint unless it is already 0.
     */
    private int answerGame = 1;
    /**
     * Distractors for this question; only the first entry is used, and when the list is null or
     * empty the distractor button keeps its layout text.
     */
    private ArrayList<WrongWord> wrongWords;
    /**
     * 0 puts the correct answer on button one, 1 on button two; in game type 11 it is never
     * randomised on first creation, so it stays 0.
     */
    private int randomIndex;

    private void bindAnswerClick(final LinearLayout answerGameLayout, final TextViewCustom textView, final boolean isCorrect) {
        new ClickHelper(answerGameLayout, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // A tap also counts as correct when the button text contains the stripped word
                // text or equals it ignoring case, whatever isCorrect says.
                boolean matchesWord = false;
                if (textView.getText().toString().contains(translateText(currentItem.getWordText())) || textView.getText().toString().equalsIgnoreCase(translateText(currentItem.getWordText()))) {
                    matchesWord = true;
                }
                // Once a correct tap or a hint clears answerEnabled, every further tap is ignored;
                // a wrong tap leaves it set so the player can try again, though answerGame stays
                // 0.
                if (answerEnabled) {
                    if (matchesWord || isCorrect) {
                        ((wpActivity) activityRef.get()).stopHintAnimation(1);
                        setLayoutBackground(answerGameLayout, R.drawable.rectangle_background_true);
                        answerEnabled = false;
                        // At jump step 1 with a translation, the button shows the translation plus
                        // the full name in grey parentheses, dropped when the languages are
                        // similar or appId is 3.
                        if (progressStore.getJumpStep() == 1 && currentItem.getTranslation() != null) {
                            textView.setText(AppUtils.toSpanned(currentItem.getTranslation() + (AppUtils.areLanguagesSimilar(getContext()) || appId == 3 ? "" : "<font color=#89768A>  (" + AppUtils.formatFullName(currentItem) + ") </font>")));
                        } else {
                            textView.setText(AppUtils.formatFullName(currentItem));
                        }
                        // State 1 marks a correct answer; the hint paths use 0 in test mode and 2
                        // otherwise.
                        setState(1);
                        showNextQuestion();
                    } else {
                        ((wpActivity) activityRef.get()).stopHintAnimation(0);
                        // This miss is kept in answerGame, so a later correct tap on the other
                        // button is still reported as 0.
                        answerGame = 0;
                        setLayoutBackground(answerGameLayout, R.drawable.rectangle_background_wrong);
                    }
                }
                return false;
            }
        });

    }

    private void setupViews(View root) {
        // Without a context or a current item the method returns before any click handler is
        // bound.
        if (getContext() == null || currentItem == null) {
            return;
        }
        boolean isArabic = AppUtils.areLanguagesSimilar(getContext());
        // Passed to tryUnlockRight when the hint is used; it becomes 208 for appId 2.
        int marginMax = 302;
        ImageViewer imageView = root.findViewById(R.id.imageView);
        TextView titleImage = root.findViewById(R.id.title_image);
        firstAnswerText = root.findViewById(R.id.textButtonOne);
        secondAnswerText = root.findViewById(R.id.textButtonTwo);
        ImageView hintButton = root.findViewById(R.id.hint_btn);
        hintButton.setBackground(ContextCompat.getDrawable(getContext(), getBackgroundResId(0)));

        // The image fades in over 500 ms only when the item's animation flag is 1, otherwise it
        // appears at once.
        long duration = currentItem.getAnimation() == 1 ? 500 : 0;
        imageView.displayImageWithDuration(appId, gameId, currentItem.getImageId(), duration);
        titleImage.setText(isArabic ? "" : AppUtils.buildTranslationText(currentItem));
        final LinearLayout buttonLayoutOne = root.findViewById(R.id.buttonOne);
        final LinearLayout buttonLayoutTwo = root.findViewById(R.id.buttonTwo);

        // Normal button background, which depends on appId; the red one replaces it for a missed
        // distractor.
        int drawableId = appId == 2 ? R.drawable.rectangle_background : R.drawable.rectangle_background_phrases;


        // With randomIndex 0 the correct answer fills button one and the distractor button two;
        // the branch below mirrors this.
        if (randomIndex == 0) {
            if (progressStore.getJumpStep() == 1 && currentItem.getTranslation() != null) {
                firstAnswerText.setText(AppUtils.toSpanned(translateText(currentItem.getTranslation()) + (isArabic || appId == 3 ? "" : "<font color=#89768A>  (" + translateText(AppUtils.formatFullName(currentItem)) + ") </font>")));
                if (wrongWords != null && wrongWords.size() > 0)
                    secondAnswerText.setText(AppUtils.toSpanned(translateText(wrongWords.get(0).getText()) + (isArabic || appId == 3 ? "" : "<font color=#89768A>  (" + translateText(AppUtils.getFullName(getContext(), appId, wrongWords.get(0).getId())) + ") </font>")));
            } else {
                firstAnswerText.setText(translateText(AppUtils.formatFullName(currentItem)));
                if (wrongWords != null && wrongWords.size() > 0)
                    secondAnswerText.setText(translateText(AppUtils.getFullName(getContext(), appId, wrongWords.get(0).getId())));
            }
            // The tag marks whichever text view holds the correct answer.
            firstAnswerText.setTag("test_correct_choose");
        } else {
            if (progressStore.getJumpStep() == 1 && currentItem.getTranslation() != null) {
                if (wrongWords != null && wrongWords.size() > 0)
                    firstAnswerText.setText(AppUtils.toSpanned(translateText(wrongWords.get(0).getText()) + (isArabic || appId == 3 ? "" : "<font color=#89768A>  (" + translateText(AppUtils.getFullName(getContext(), appId, wrongWords.get(0).getId())) + ") </font>")));
                secondAnswerText.setText(AppUtils.toSpanned(translateText(currentItem.getTranslation()) + (isArabic || appId == 3 ? "" : "<font color=#89768A>  (" + translateText(AppUtils.formatFullName(currentItem)) + ") </font>")));
            } else {
                if (wrongWords != null && wrongWords.size() > 0)
                    firstAnswerText.setText(translateText(AppUtils.getFullName(getContext(), appId, wrongWords.get(0).getId())));
                secondAnswerText.setText(translateText(AppUtils.formatFullName(currentItem)));

            }
            secondAnswerText.setTag("test_correct_choose");
        }
        // After a miss the distractor is drawn red again when the view is rebuilt: with
        // randomIndex 1 the distractor sits on button one, with randomIndex 0 on button two.
        buttonLayoutOne.setBackground(ContextCompat.getDrawable(getContext(), answerGame == 0 && randomIndex == 1 ? R.drawable.rectangle_background_wrong : drawableId));
        buttonLayoutTwo.setBackground(ContextCompat.getDrawable(getContext(), answerGame == 0 && randomIndex == 0 ? R.drawable.rectangle_background_wrong : drawableId));

        // Each button learns whether it holds the correct answer from randomIndex.
        bindAnswerClick(buttonLayoutOne, firstAnswerText, randomIndex == 0);
        bindAnswerClick(buttonLayoutTwo, secondAnswerText, randomIndex == 1);
        if (appId == 2) {
            marginMax = 208;
        }
        // The anonymous listener can only capture an effectively final local, and marginMax is
        // reassigned above, so its value is copied here.
        final int value = marginMax;
        new ClickHelper(hintButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (answerEnabled) {
                    // In game type 11 the hint reveals the answer and counts as a miss (step 0).
                    // In other games it acts only when tryUnlockRight passes, and counts as step
                    // 2.
                    if (gameType == 11) {
                        // In test mode the hint always fires and the question is reported as a
                        // miss.
                        updateAnswerText(isArabic, buttonLayoutOne, buttonLayoutTwo);
                        answerGame = 0;
                        setState(0);
                        ((wpActivity) activityRef.get()).stopHintAnimation(1);
                        showNextQuestion();
                    } else if (tryUnlockRight(value)) {
                        updateAnswerText(isArabic, buttonLayoutOne, buttonLayoutTwo);
                        // A miss already recorded wins: a wrong tap followed by the hint still
                        // reports 0, otherwise 2 is reported.
                        answerGame = answerGame == 0 ? answerGame : 2;
                        setState(2);
                        ((wpActivity) activityRef.get()).stopHintAnimation(1);
                        showNextQuestion();
                    }
                }
                return false;
            }
        });

        // Outside test mode showHint is pointed at the button holding the correct answer.
        if (gameType != 11) {
            showHint(randomIndex != 0 ? buttonLayoutTwo : buttonLayoutOne, titleImage, true);
        }
    }

    /**
     * Writes the full answer into the correct button, paints that button green and disables
     * further answers; when randomIndex is 1 the first layout parameter is replaced by the second
     * so the green goes to button two.
     */
    private void updateAnswerText(boolean isArabic, LinearLayout layoutIndexZero, LinearLayout layoutIndexTwo) {
        if (randomIndex == 0) {
            if (progressStore.getJumpStep() == 1 && currentItem.getTranslation() != null) {
                firstAnswerText.setText(AppUtils.toSpanned(currentItem.getTranslation() + (isArabic || appId == 3 ? "" : "<font color=#89768A>  (" + AppUtils.formatFullName(currentItem) + ") </font>")));
            } else {
                firstAnswerText.setText(AppUtils.formatFullName(currentItem));
            }
        } else {
            if (progressStore.getJumpStep() == 1 && currentItem.getTranslation() != null) {
                secondAnswerText.setText(AppUtils.toSpanned(currentItem.getTranslation() + (isArabic || appId == 3 ? "" : "<font color=#89768A>  (" + AppUtils.formatFullName(currentItem) + ") </font>")));
            } else {
                secondAnswerText.setText(AppUtils.formatFullName(currentItem));
            }

            layoutIndexZero = layoutIndexTwo;
        }
        setLayoutBackground(layoutIndexZero, R.drawable.rectangle_background_true);
        answerEnabled = false;
    }

    /**
     * Passes the text to utils.AppUtils.stripDelimiters together with the app, jump step, category
     * and level.
     */
    private String translateText(String text) {
        return utils.AppUtils.stripDelimiters(getContext(), appId, progressStore.getJumpStep(), categoryId, levelId, text);
    }

    /**
     * The answer is reported first, then the hint animation plays with a 500 argument, and its
     * duration plus answerGame feed computePauseDuration, whose result delays endGame; answerGame
     * must therefore hold its final value before this call.
     */
    private void showNextQuestion() {
        reportAnswer(circleGameId, gameId, currentItem.getWordId(), answerGame);
        long animationDuration = activityRef.get().playHintAnimationById(appId, currentItem.getHintId(), false, 500).getDuration();
        endGame(AppUtils.computePauseDuration(getContext(), animationDuration, currentItem.getWordText(), answerGame));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_wp, container, false);
        // The layout flips to right-to-left when the current language index is a right-to-left
        // language.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity())))
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is handled on key up, calls updateGameState and is consumed so the
                    // default back handling does not run.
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
        // The list is wrapped in a WrongWordList so it can go into the bundle through
        // putSerializable.
        outState.putSerializable("listWrongWords", new WrongWordList(wrongWords));
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("indexRandom", randomIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Trace myTrace = FirebasePerformance.startTrace("ChooseWP_WordsGamesFragment");
        super.onViewCreated(view, savedInstanceState);
        // The trace is stopped on this early return as well, so it is never left open.
        if (getContext() == null) {
            myTrace.stop();
            return;
        }

        if (savedInstanceState != null) {
            WrongWordList wrongWordList = (WrongWordList) savedInstanceState.getSerializable("listWrongWords");
            if (wrongWordList != null) {
                wrongWords = wrongWordList.getWords();
            }
            // getInt falls back to 0 when a key is missing.
            answerGame = savedInstanceState.getInt("AnswerGame");
            randomIndex = savedInstanceState.getInt("indexRandom");
        } else {
            // Test mode takes one id from the PlacementTest instance and builds its distractors
            // with buildForTest.
            if (gameType == 11) {
                HiddenIndexBuilder hiddenIndexBuilder = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId);
                PlacementTest placementTest = PlacementTest.getInstance(getContext());
                ArrayList<Integer> wordsId = placementTest.pickIdsAny(appId, 1);
                wrongWords = hiddenIndexBuilder.buildForTest(wordsId);
            } else {
                HiddenIndexBuilder hiddenIndexBuilder = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId);
                wrongWords = hiddenIndexBuilder.build(gameId, topicId, subtopicId, gameType, flagSet, currentItem.getWordId(), currentItem.getWordGroup(), currentItem.getLessonId(), 1);
                // the correct answer goes to a random button (0 or 1)
                Random random = new Random();
                // nextInt(2) yields 0 or 1.
                randomIndex = random.nextInt(2);
            }
        }
        // Must run after the branches above, since setupViews reads wrongWords, randomIndex and
        // answerGame.
        setupViews(view);
        myTrace.stop();
    }
}
