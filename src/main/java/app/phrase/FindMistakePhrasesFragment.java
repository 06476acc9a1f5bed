/*
 * Runs a phrase round in which one word of a phrase is swapped for a word from a second list. The
 * player first taps the planted word in the top row, then picks the phrase's real word from the
 * bottom row, which stays hidden until that first tap. setupViews builds both rows on the first
 * layout pass and tags the planted word 32768 and the displaced phrase word 65536, so one shared
 * click listener can tell them apart; every other item carries its list index. answerState moves
 * from stateNone to stateWrong to stateCorrect, and it is saved and restored together with mode
 * and the chosen indexes, so a rebuilt view shows the same puzzle. The round ends in
 * showCorrection, which writes the phrase with the planted word struck through beside the real
 * one, and finishRound, which reports mode and schedules the end of the game.
 */
package app.phrase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.game.quiz.WordListFragment;
import app.util.AppUtils;
import app.util.ClickHelper;
import androidx.core.content.ContextCompat;
import com.google.firebase.perf.FirebasePerformance;

public class FindMistakePhrasesFragment extends WordListFragment {

    /**
     * Kept from onCreateView so that setupViews, which runs later, can inflate the word items.
     */
    private LayoutInflater inflater;
    /**
     * Phrase words from parseAndSetWords; showCorrection fills this and it is saved with the
     * state.
     */
    private String[] phrases;
    /**
     * Trimmed text of the planted word, the item tagged 32768; showCorrection shows it struck
     * through.
     */
    private String correctWord;

    private TextView originalText, finalText;
    private FlowLayout topContainer, bottomContainer;

    private PhraseWordPicker phraseHelper;

    /**
     * Bundle keys; each one names a field saved in onSaveInstanceState and read back in
     * onViewCreated.
     */
    final String keyPhrases = "find_mistake_phrases_arg_1", keyCorrectWord = "find_mistake_phrases_arg_3", keyMode = "find_mistake_phrases_arg_5";
    final String keyTopIndex = "find_mistake_phrases_arg_6", keyBottomIndex = "find_mistake_phrases_arg_7", keyAnswerState = "find_mistake_phrases_arg_8";

    /**
     * stateWrong means the planted word has been found, or there was only one top word, and the
     * bottom row is live; stateCorrect means the real word was picked and the round is over.
     */
    final int stateNone = 0, stateWrong = 1, stateCorrect = 2;

    /**
     * An index of -1 means no random pick has been made yet. mode starts at 1, drops to 0 on any
     * wrong tap and becomes 2 when the hint is used first; it is passed unchanged to setState and
     * reportAnswer.
     */
    private int topIndex = -1, bottomIndex = -1, answerState = stateNone, mode = 0x01;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_mistake_phrases_game, container, false);

        // Mirrors the whole layout when the current language id is right-to-left; the top row is
        // reversed separately for right-to-left course languages.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        this.inflater = inflater;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Taking focus in touch mode lets the root view receive key events, so the back key
        // reaches updateGameState.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is handled, so one press triggers updateGameState once.
                    // ACTION_DOWN still returns false.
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

        // Saving the random indexes and the stage lets a recreated view rebuild the same puzzle at
        // the same point instead of drawing new indexes.
        outState.putStringArray(keyPhrases, phrases);
        outState.putString(keyCorrectWord, correctWord);
        outState.putInt(keyMode, mode);
        outState.putInt(keyTopIndex, topIndex);
        outState.putInt(keyBottomIndex, bottomIndex);
        outState.putInt(keyAnswerState, answerState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The trace covers only this method; setupViews runs later from the layout listener and
        // falls outside it.
        Trace trace = FirebasePerformance.startTrace("FindMistakePhrasesFragment");

        super.onViewCreated(view, savedInstanceState);

        // Each value is read only if its key is present, so a missing key keeps the field default
        // (-1 indexes, stateNone, mode 1).
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(keyPhrases)) {
                phrases = savedInstanceState.getStringArray(keyPhrases);
            }

            if (savedInstanceState.containsKey(keyCorrectWord)) {
                correctWord = savedInstanceState.getString(keyCorrectWord);
            }

            if (savedInstanceState.containsKey(keyMode)) {
                mode = savedInstanceState.getInt(keyMode);
            }

            if (savedInstanceState.containsKey(keyTopIndex)) {
                topIndex = savedInstanceState.getInt(keyTopIndex);
            }

            if (savedInstanceState.containsKey(keyBottomIndex)) {
                bottomIndex = savedInstanceState.getInt(keyBottomIndex);
            }

            if (savedInstanceState.containsKey(keyAnswerState)) {
                answerState = savedInstanceState.getInt(keyAnswerState);
            }
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first means the rows are built only once, on the first
                // layout pass; later layouts would otherwise add the items again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setupViews(view);
            }
        });

        trace.stop();
    }

    private void setupViews(final View view) {
        // The callback can fire after the activity has started finishing, and in that case no
        // views are built.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        phraseHelper = new PhraseWordPicker(getActivity());

        ImageView hintButton = view.findViewById(R.id.hint_btn);

        TextView formalText = view.findViewById(R.id.find_mistake_formal_text);
        // Formality 0 selects the formal label and any other value selects the informal one.
        formalText.setText("(" + (currentItem.getFormality() == 0 ? getActivity().getString(R.string.vocabulary_phrase_description_formal) : getActivity().getString(R.string.vocabulary_phrase_description_informal)) + ")");

        ClickHelper clickHelper = new ClickHelper(hintButton, true);
        clickHelper.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The hint does nothing once the round is solved or when tryUnlockRight refuses. A
                // hint before any wrong tap turns mode 1 into 2; after a wrong tap mode stays 0.
                if (answerState != stateCorrect && tryUnlockRight(308)) {
                    mode = mode != 0 ? 2 : mode;

                    setState(2);

                    // From the first stage the hint taps the planted word, then taps the real word
                    // 1.5 seconds later so the revealed bottom row is seen; from the second stage
                    // it taps the real word at once.
                    if (answerState == stateNone) {
                        clickCorrectInTop();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                clickCorrectBottom();
                            }
                        }, 1500);
                    } else {
                        clickCorrectBottom();
                    }

                    // Set right away, before the delayed tap lands, so a second hint tap is
                    // ignored.
                    answerState = stateCorrect;
                }

                return false;
            }
        });

        finalText = view.findViewById(R.id.find_mistake_final_text);
        originalText = view.findViewById(R.id.find_mistake_original_text);
        originalText.setText(currentItem.getOriginalText());

        ArrayList<View> topList = new ArrayList<>();
        ArrayList<View> bottomList = new ArrayList<>();

        View correctTopItem = null;
        View correctBottomItem = null;

        topContainer = view.findViewById(R.id.find_mistake_top_container);
        final ArrayList<String> topSample = phraseHelper.getWordsFor(currentItem);

        if (topSample.size() > 0) {
            // With a single top word there is nothing to find, so the round starts at the second
            // stage with the bottom row already live.
            if (topSample.size() == 1 && answerState == stateNone) {
                answerState = stateWrong;
            }

            if (topIndex == -1) {
                // Drawn only once; a restored index keeps the same word replaced after recreation.
                topIndex = new Random().nextInt(topSample.size());
            }

            for (int i = 0; i < topSample.size(); i++) {
                View dragItem = inflater.inflate(R.layout.drag_item_layout, null);
                final TextView text = dragItem.findViewById(R.id.drag_item_text);
                final String temp = topSample.get(i);

                text.setText(temp);
                dragItem.setTag(i);

                topList.add(dragItem);
            }

            // the phrase word that gets swapped out; it ends up in the bottom row
            correctTopItem = topList.get(topIndex);
            // The 65536 marker replaces the index tag, so the click listener treats this item as
            // the word to pick in the bottom row.
            correctTopItem.setTag(65536);
        }

        LinearLayout container = view.findViewById(R.id.container_for_flow);

        bottomContainer = view.findViewById(R.id.find_mistake_bottom_container);
        final ArrayList<String> bottomSample = phraseHelper.getTranslatedWords();

        // The fitted size is applied only to the bottom items below; top items keep the layout's
        // text size.
        int textSize = AppUtils.fitTextSize(getActivity(), container, bottomContainer, bottomSample);

        // A null or empty bottom list leaves correctBottomItem null, so no swap happens and
        // correctWord is not recomputed.
        if (bottomSample != null && bottomSample.size() > 0) {

            if (bottomIndex == -1) {
                bottomIndex = new Random().nextInt(bottomSample.size());
            }

            for (int i = 0; i < bottomSample.size(); i++) {
                View dragItem = inflater.inflate(R.layout.drag_item_layout, null);
                final TextView text = dragItem.findViewById(R.id.drag_item_text);
                final String temp = bottomSample.get(i);

                text.setText(temp);
                dragItem.setTag(i);

                bottomList.add(dragItem);
            }

            // the word inserted into the phrase as the mistake
            correctBottomItem = bottomList.get(bottomIndex);
            // The 32768 marker identifies the word the player must tap in the top row.
            correctBottomItem.setTag(32768);
        }

        if (correctTopItem != null && correctBottomItem != null) {

            // With topIndex 2 and bottomIndex 0, for example, the top row shows the planted word
            // at position 2 and the phrase's own word becomes the first bottom item.
            topList.set(topIndex, correctBottomItem);
            bottomList.set(bottomIndex, correctTopItem);
        }

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags are either list indexes or one of the two markers, so any index tag means a
                // wrong tap.
                int tag = (int) view.getTag();

                if (tag != 32768 && tag != 65536) {
                    animateWrong(view);
                } else {
                    // Finding the planted word opens the second stage: the bottom row is revealed,
                    // the top row is frozen and a hint points at the real word.
                    if (tag == 32768) {
                        answerState = stateWrong;

                        flashBackground(view);
                        showBottomItems();

                        clearTopListeners();

                        highlightCorrect(true);
                    } else {
                        // Picking the real word ends the round; bottom listeners are cleared so no
                        // later tap counts.
                        answerState = stateCorrect;

                        flashBackground(view);
                        showCorrection();

                        clearBottomListeners();

                        finishRound();
                    }
                }
            }
        };

        if (correctBottomItem != null && correctTopItem != null) {
            // Overwrites any restored value whenever the swap happened.
            correctWord = ((TextView) correctBottomItem.findViewById(R.id.drag_item_text)).getText().toString().trim();
        }

        // A solved round puts no word items in the top row; showCorrection fills finalText
        // instead.
        if (answerState != stateCorrect) {
            // Reversing the built list puts the first word on the right; tags were assigned before
            // this, so the markers are unaffected.
            if (topList.size() > 0 && AppUtils.isCourseLanguageRtl(getActivity())) {
                Collections.reverse(topList);
            }

            for (View item : topList) {

                // Before the planted word is found every top word is tappable; after that no top
                // word gets a listener and the planted one shows the success background.
                if (answerState == stateNone) {
                    item.setOnClickListener(clickListener);
                } else {
                    if ((int) item.getTag() == 32768) {
                        item.findViewById(R.id.drag_item_color_background).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_true));
                    }
                }

                topContainer.addView(item);
            }
        }

        for (View item : bottomList) {

            if (answerState == stateNone) {
                // Hidden until showBottomItems runs, which happens when the planted word is
                // tapped.
                item.setVisibility(View.INVISIBLE);
            }

            // Listeners stay on until the round is solved.
            if (answerState < stateCorrect) {
                item.setOnClickListener(clickListener);
            }

            if (answerState == stateCorrect && ((int) item.getTag()) == 65536) {
                item.findViewById(R.id.drag_item_color_background).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_true));
            }

            TextView translatedText = item.findViewById(R.id.drag_item_text);
            if (translatedText != null) {
                translatedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            bottomContainer.addView(item);
        }

        // Restoring a solved round redoes the correction text and runs finishRound again.
        if (answerState == stateCorrect) {
            showCorrection();
            finishRound();
        }

        // Only the lists are cleared; the views stay in their containers.
        topList.clear();
        bottomList.clear();

        // One second after the rows are built, highlightCorrect shows a hint on the item for the
        // current stage.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightCorrect(true);
            }
        }, 1000);
    }

    private void animateWrong(View view) {
        // A wrong tap sets mode to 0 for good, so a later hint cannot raise it to 2.
        mode = 0;

        final View background = view.findViewById(R.id.drag_item_color_background);

        ObjectAnimator animatorTo = ObjectAnimator.ofFloat(background, "alpha", 0.2f);
        ObjectAnimator animatorFrom = ObjectAnimator.ofFloat(background, "alpha", 1f);

        AnimatorSet animation = new AnimatorSet();
        // setDuration on the set applies to each child, so the item goes to full alpha for 150 ms
        // and then down to 0.2 for 150 ms, 300 ms in all, on the wrong-answer background.
        animation.playSequentially(animatorFrom, animatorTo);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(150);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                activityRef.get().stopHintAnimation(0);

                if (getActivity() != null) {
                    background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_wrong));
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() != null) {
                    background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases));
                }
                background.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    private void finishRound() {
        // After a hint, setState(2) has already been called in the hint listener, so only other
        // modes are set here.
        int currentMode = mode;

        if (currentMode != 2) {
            setState(currentMode);
        }

        activityRef.get().stopHintAnimation(1);

        reportAnswer(circleGameId, gameId, currentItem.getItemId(), currentMode);

        // The pause before endGame is worked out from the audio hint's duration and the mode.
        long time = activityRef.get().playHintAnimationById(appId, currentItem.getAudioId(), false, 500).getDuration();

        endGame(AppUtils.computePauseDuration(getContext(), time, null, currentMode));
    }

    private void showCorrection() {
        // Only non-TextView children are removed; any TextView child stays in the top container.
        if (topContainer != null && topContainer.getChildCount() > 0) {
            ArrayList<View> forRemove = new ArrayList<>();

            for (int i = 0; i < topContainer.getChildCount(); i++) {
                View child = topContainer.getChildAt(i);

                if (!(child instanceof TextView)) {
                    forRemove.add(child);
                }
            }

            if (forRemove.size() > 0) {
                for (View view : forRemove) {
                    topContainer.removeView(view);
                }

                forRemove.clear();
            }
        }

        // Fresh phrase words from the helper replace any restored array.
        this.phrases = phraseHelper.parseAndSetWords(currentItem);

        // Languages written without spaces join words with no separator and leave no gap between
        // the struck word and the correct word.
        boolean borderAll = AppUtils.hasNoPhraseSpaces(getActivity(), levelId);
        String separator = borderAll ? "" : " ";

        String temp = "";
        int wrongStart = -1, wrongEnd = 0, correctStart = 0, correctEnd = 0;

        // With separator " ", topIndex 1 and words [je, suis, la], if countLetters gives the
        // string length and correctWord is "es": temp is "je " at index 1, so wrongStart is 3,
        // wrongEnd 5, correctStart 6 and correctEnd 10, and temp becomes "je es suis la ".
        for (int i = 0; i < phrases.length; i++) {
            if (i != topIndex) {
                temp += phrases[i] + separator;
            } else {
                wrongStart = temp.length();
                wrongEnd = wrongStart + phraseHelper.countLetters(correctWord);
                correctStart = wrongEnd + (borderAll ? 0 : 1);
                correctEnd = correctStart + phraseHelper.countLetters(phrases[i]);

                temp += correctWord + separator + phrases[i] + separator;
            }
        }

        // wrongStart stays -1 when topIndex matches no index of phrases, and then finalText stays
        // hidden.
        if (wrongStart != -1) {
            SpannableString spannableString = new SpannableString(temp);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.wrong_text_color));
            spannableString.setSpan(foregroundColorSpan, wrongStart, wrongEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StrikethroughSpan(), wrongStart, wrongEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.correct_text_color));
            spannableString.setSpan(foregroundColorSpan, correctStart, correctEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            finalText.setText(spannableString, TextView.BufferType.SPANNABLE);
            finalText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Simulates the player's tap on the planted word through callOnClick, so the same listener
     * state changes apply.
     */
    private void clickCorrectInTop() {
        if (topContainer != null && topContainer.getChildCount() > 0) {
            for (int i = 0; i < topContainer.getChildCount(); i++) {
                View child = topContainer.getChildAt(i);

                if (child instanceof TextView) {
                    continue;
                }

                int tag = (int) child.getTag();

                if (tag == 32768) {
                    child.callOnClick();
                }
            }
        }
    }

    /**
     * Does the same for the real word in the bottom row; bottom children are not filtered by type.
     */
    private void clickCorrectBottom() {
        if (bottomContainer != null && bottomContainer.getChildCount() > 0) {
            for (int i = 0; i < bottomContainer.getChildCount(); i++) {
                View child = bottomContainer.getChildAt(i);

                int tag = (int) child.getTag();

                if (tag == 65536) {
                    child.callOnClick();
                }
            }
        }
    }

    /**
     * Before the planted word is found the hint targets it and passes originalText along; after
     * that it targets the real word in the bottom row. onStart is passed on only in the first
     * case.
     */
    private void highlightCorrect(boolean onStart) {
        if (answerState == stateNone) {
            if (topContainer != null && topContainer.getChildCount() > 0) {
                for (int i = 0; i < topContainer.getChildCount(); i++) {
                    View child = topContainer.getChildAt(i);

                    if (child instanceof TextView) {
                        continue;
                    }

                    int tag = (int) child.getTag();

                    if (tag == 32768) {
                        showHint(child, originalText, onStart);

                        break;
                    }
                }
            }
        } else {
            if (bottomContainer != null && bottomContainer.getChildCount() > 0) {
                for (int i = 0; i < bottomContainer.getChildCount(); i++) {
                    View child = bottomContainer.getChildAt(i);

                    if (child == null) {
                        continue;
                    }

                    int tag = (int) child.getTag();

                    if (tag == 65536) {
                        showHint(child, true);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Leaves the success background in place and fades the item from 0.35 to full alpha over 300
     * ms.
     */
    private void flashBackground(View view) {
        View background = view.findViewById(R.id.drag_item_color_background);
        background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_true));
        background.setAlpha(0.35f);
        ObjectAnimator animatorFrom = ObjectAnimator.ofFloat(background, "alpha", 1f);

        AnimatorSet animation = new AnimatorSet();
        animation.play(animatorFrom);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(300);
        animation.start();
    }

    /**
     * Makes every bottom item visible, and so tappable.
     */
    private void showBottomItems() {
        if (bottomContainer != null && bottomContainer.getChildCount() > 0) {
            for (int i = 0; i < bottomContainer.getChildCount(); i++) {
                View child = bottomContainer.getChildAt(i);

                child.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs once the planted word is found, so no top word reacts any more, the planted one
     * included.
     */
    private void clearTopListeners() {
        if (topContainer != null && topContainer.getChildCount() > 0) {
            for (int i = 0; i < topContainer.getChildCount(); i++) {
                View child = topContainer.getChildAt(i);

                child.setOnClickListener(null);
            }
        }
    }

    /**
     * Runs once the real word is picked, so no bottom word reacts any more.
     */
    private void clearBottomListeners() {
        if (bottomContainer != null && bottomContainer.getChildCount() > 0) {
            for (int i = 0; i < bottomContainer.getChildCount(); i++) {
                View child = bottomContainer.getChildAt(i);

                child.setOnClickListener(null);
            }
        }
    }
}
