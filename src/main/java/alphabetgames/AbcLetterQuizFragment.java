/*
 * Shows the current letter's name and two buttons labelled vowel and consonant. The label order is
 * picked at random once and kept in vowelButton across recreation. isRight judges an answer from
 * the letter's type string. The right button is registered with registerCorrectChoice before any
 * tap. A right answer or the hint scores the letter and ends the game, while a wrong tap only
 * calls markWrongLetter. Setup is skipped when there is no context, no gameData or no current
 * letter.
 */
package alphabetgames;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.norvotix.french6000.R;

import java.util.Random;

import alphabet.exercise.AbcGameFragment;
import util.AppUtils;
import app.util.ClickHelper;

/**
 * Letter quiz (128): the lesson's letter is shown, and the learner says whether it is a vowel or a
 * consonant. The button labels are MediaTranslations 56 (vowel) and 55 (consonant); a letter of
 * type "vowelcons" is right under both.
 */
public class AbcLetterQuizFragment extends AbcGameFragment {
    public View rootView;
    /**
     * 1 when the vowel label is on the first button, 2 when it is on the second.
     */
    public int vowelButton = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_choose_letter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("AbcLetterQuiz");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (getContext() != null && gameData != null && gameData.getCurrentLetter() != null) {
            // nextInt(2) + 1 yields 1 or 2. On restore the saved value keeps the buttons in the
            // same order.
            vowelButton = savedInstanceState != null ? savedInstanceState.getInt("vowelButton") : new Random().nextInt(2) + 1;
            setupChoices();
        }
        trace.stop();
    }

    public final boolean isRight(boolean vowelChosen) {
        String type = gameData.getCurrentLetter().getType().trim();
        // Example: for "vowelcons" both choices are right; for "vowel" only the vowel choice is
        // right. trim drops surrounding spaces, and a null type reads as "", which matches neither
        // choice.
        return type.equals("vowelcons") || type.equals(vowelChosen ? "vowel" : "cons");
    }

    public void setupChoices() {
        TextView letterText = rootView.findViewById(R.id.shortRuleTxt);
        TextView textButtonOne = rootView.findViewById(R.id.textButtonOne);
        TextView textButtonTwo = rootView.findViewById(R.id.textButtonTwo);
        final LinearLayout buttonOne = rootView.findViewById(R.id.buttonOne);
        final LinearLayout buttonTwo = rootView.findViewById(R.id.buttonTwo);
        ImageView hintBtn = rootView.findViewById(R.id.easy_hint_btn);

        String vowel = AppUtils.getMediaField(getContext(), "Info", 56);
        String consonant = AppUtils.getMediaField(getContext(), "Info", 55);
        letterText.setText(gameData.getCurrentLetter().getName());
        textButtonOne.setText(vowelButton == 1 ? vowel : consonant);
        textButtonTwo.setText(vowelButton == 1 ? consonant : vowel);
        // Checks whether the first button's label is right and otherwise takes the second; for
        // "vowelcons" this picks the first button.
        final LinearLayout rightButton = isRight(vowelButton == 1) ? buttonOne : buttonTwo;
        registerCorrectChoice(rightButton, letterText, true);

        new ClickHelper(buttonOne, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Each button passes whether it carries the vowel label, and that is what isRight
                // checks.
                answer(buttonOne, vowelButton == 1);
                return false;
            }
        });
        new ClickHelper(buttonTwo, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                answer(buttonTwo, vowelButton == 2);
                return false;
            }
        });
        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled && ensureSpeechData()) {
                    crossfadeBackground(rightButton, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
                    // Scores the same way as a right tap but with answer type 2, which marks the
                    // answer as a hint.
                    markCorrectLetter(colorIndex, 2);
                    endGame(128, abcActivity.playLetterAnimation(colorIndex, 500L).getDuration());
                }
                return false;
            }
        });
    }

    public final void answer(LinearLayout button, boolean vowelChosen) {
        // Taps are ignored while the inherited clickEnabled is false.
        if (!clickEnabled) {
            return;
        }
        if (isRight(vowelChosen)) {
            crossfadeBackground(button, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
            markCorrectLetter(colorIndex, 1);
            endGame(128, abcActivity.playLetterAnimation(colorIndex, 500L).getDuration());
        } else {
            // A wrong tap does not end the game; the letter is only marked wrong.
            crossfadeBackground(button, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, false);
            markWrongLetter(colorIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("vowelButton", vowelButton);
    }
}
