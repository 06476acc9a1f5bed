/*
 * Runs a true-or-false round: the item's image is shown with a sentence made from an article
 * prefix whose "#" is replaced by the translation. On a fresh start a coin flip sets
 * isTrueStatement, and the sentence uses the item's own prefix when true or a generated wrong
 * article when false. The left button is correct when the statement is true and the right one when
 * it is false. A correct tap or the hint clears answerEnabled and calls startNewRound, which
 * reports answerState and ends the game; a wrong tap sets answerState to 0 and marks that button.
 * The wrong words, answer state, truth flag and sentence are saved and restored so a recreated
 * view shows the same round.
 */
package app.game.quiz;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Random;

import app.data.HiddenIndexBuilder;
import androidx.core.content.ContextCompat;
import com.google.firebase.perf.FirebasePerformance;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.PlacementTest;
import app.words.WrongWord;
import app.words.WrongWordList;

public class TrueOrFalseArticleFragment extends WordListFragment {

    public Context context;
    /**
     * Decides which button is correct and which one is painted red when restoring a wrong answer.
     */
    public boolean isTrueStatement;
    /**
     * Holds the sentence template with a "#" placeholder, replaced with the translation in
     * setupViews.
     */
    public String articleText;
    /**
     * 1 at start, 0 after a wrong tap, and 2 after the hint unless it was already 0.
     */
    public int answerState = 1;
    public ArrayList<WrongWord> wrongWords;

    public final void startNewRound() {
        int correctId = currentItem.getCorrectId();
        reportAnswer(circleGameId, gameId, correctId, answerState);

        long pauseDurationMs = activityRef.get().playHintAnimationById(appId, currentItem.getHintId(), false, 500L).getDuration();

        // The item's translation text is passed along with the hint duration to compute the pause.
        endGame(AppUtils.computePauseDuration(getContext(), pauseDurationMs, currentItem.getTranslationText(), answerState));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        return inflater.inflate(R.layout.fragment_choose_wp, container, false);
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
        outState.putSerializable("listWrongWords", new WrongWordList(wrongWords));
        outState.putInt("AnswerGame", answerState);
        outState.putBoolean("isTrueAnswer", isTrueStatement);
        outState.putString("article", articleText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("TrueOrFalseArticleFragment");
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();

        if (savedInstanceState != null) {
            WrongWordList wordList = ((WrongWordList) savedInstanceState.getSerializable("listWrongWords"));
            if (wordList != null) {
                wrongWords = wordList.getWords();
            }

            answerState = savedInstanceState.getInt("AnswerGame");
            isTrueStatement = savedInstanceState.getBoolean("isTrueAnswer");
            articleText = savedInstanceState.getString("article");
        } else {
            if(gameType == 11) {
                // Mode 11 takes one id from the placement test; other modes ask pickWrongWords for
                // one word.
                wrongWords = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId).loadWords(PlacementTest.getInstance(context).pickIdsAny(appId, 1));
            } else {
                wrongWords = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId).pickWrongWords(gameId, topicId, subtopicId, gameType, flagSet, currentItem.getCorrectId(), currentItem.getExcludeIds(), currentItem.getChoiceCount(), 1);
            }

            isTrueStatement = new Random().nextBoolean();
            // For a true statement the template is the prefix plus "#", so prefix P yields "P#"
            // and then P followed by the translation.
            articleText = !isTrueStatement ? new HiddenIndexBuilder(getContext(), appId, categoryId, levelId).buildWrongArticle(currentItem.getPrefix()) : currentItem.getPrefix() + "#";
        }

        setupViews(view);
        trace.stop();
    }

    public final void setupViews(final View view) {
        ImageViewer viewer = view.findViewById(R.id.imageView);
        TextViewCustom bar = view.findViewById(R.id.title_image);
        final TextViewCustom leftText = view.findViewById(R.id.textButtonOne);
        final TextViewCustom rightText = view.findViewById(R.id.textButtonTwo);
        ImageView hint = view.findViewById(R.id.hint_btn);

        // The hint button background comes from getBackgroundResId with argument 0.
        hint.setBackground(ContextCompat.getDrawable(context, getBackgroundResId(0)));

        // Mode 1 shows the image over 500 ms; any other mode shows it at once.
        long animationDuration = currentItem.getMode() == 1 ? 500L : 0L;
        viewer.displayImageWithDuration(appId, gameId, currentItem.getImageIndex(), animationDuration);

        // Every "#" in the template is replaced, not just the first.
        bar.setText(articleText.replace("#", currentItem.getTranslationText()));

        final LinearLayout leftBtn = view.findViewById(R.id.buttonOne);
        final LinearLayout rightBtn = view.findViewById(R.id.buttonTwo);

        int buttonBackground = R.drawable.rectangle_background;

        if (appId != 2) {
            buttonBackground = R.drawable.rectangle_background_phrases;
        }

        leftText.setText(getResources().getString(R.string.wo_tf_t));
        rightText.setText(getResources().getString(R.string.wo_tf_f));

        // After a restore with answerState 0, the wrong button is painted red again: the left one
        // when the statement is false, the right one when it is true.
        leftBtn.setBackground(ContextCompat.getDrawable(context, answerState == 0 && !isTrueStatement ? R.drawable.rectangle_background_wrong : buttonBackground));
        rightBtn.setBackground(ContextCompat.getDrawable(context, answerState == 0 && isTrueStatement ? R.drawable.rectangle_background_wrong : buttonBackground));

        // Each button learns whether it is the correct one: left for a true statement, right for a
        // false one.
        setupChoiceButton(leftBtn, leftText, isTrueStatement);
        setupChoiceButton(rightBtn, rightText, !isTrueStatement);

        // Hint id 208 is used on level 2 and 302 elsewhere. The hint works only once tryUnlockLeft
        // accepts that id.
        int hintId = appId == 2 ? 208 : 302;

        // Mode 11 hides the hint entirely, so only a button tap can end the round.
        if (gameType == 11) {
            hint.setVisibility(View.GONE);
        } else {
            new ClickHelper(hint, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {

                    if (answerEnabled && tryUnlockLeft(hintId)) {

                        LinearLayout trueAnswer = leftBtn;
                        if (!isTrueStatement) {
                            trueAnswer = rightBtn;
                        }

                        setLayoutBackground(trueAnswer,R.drawable.rectangle_background_true);

                        answerEnabled = false;

                        // A prior wrong answer keeps the state at 0, so hint use after a mistake
                        // still reports 0.
                        int state = answerState != 0 ? 2 : answerState;
                        answerState = state;

                        // The state passed here is always 2, even when answerState stays 0.
                        setState(2);

                        activityRef.get().stopHintAnimation(1);

                        startNewRound();
                    }

                    return false;
                }
            });
        }

        LinearLayout choose = !isTrueStatement ? rightBtn : leftBtn;
        // The guide points at the correct button, chosen the same way as in the hint handler.
        showHint(choose, bar, true);
    }

    /**
     * The flag a marks whether this button is the correct one. A wrong tap leaves answerEnabled
     * set, so the player can still tap the other button, but answerState stays 0 for the report.
     */
    public final void setupChoiceButton(final LinearLayout b, final TextViewCustom title, final boolean a) {
        new ClickHelper(b, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (answerEnabled) {
                    if (a) {
                        activityRef.get().stopHintAnimation(1);
                        setLayoutBackground(b,R.drawable.rectangle_background_true);
                        // Clearing answerEnabled before startNewRound stops further taps on either
                        // button.
                        answerEnabled = false;

                        // setState gets 1 even after an earlier wrong tap, while startNewRound
                        // reports answerState, which is then 0.
                        setState(1);
                        startNewRound();
                    } else {
                        activityRef.get().stopHintAnimation(0);
                        answerState=0;
                        setLayoutBackground(b,R.drawable.rectangle_background_wrong);
                    }
                }

                return false;
            }
        });
    }
}
