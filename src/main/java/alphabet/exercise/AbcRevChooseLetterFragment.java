/*
 * Runs a two-button exercise in which the learner picks which button matches the name of the
 * letter being taught. The other button shows a distractor character drawn from a different
 * letter. onViewCreated either restores every chosen value from the saved bundle or picks them at
 * random, then setupChoices fills the buttons and wires the taps. The stored randomId decides
 * which button is correct and is checked again inside every click handler. Saving the picks keeps
 * the same layout after the fragment is recreated.
 */
package alphabet.exercise;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Random;

import app.model.MediaItem;
import com.google.firebase.perf.FirebasePerformance;
import app.obteno.MediaQueries;
import app.util.ClickHelper;

public class AbcRevChooseLetterFragment extends AbcGameFragment {
    public View rootView;

    /**
     * letterToFind and correctLetter hold the current letter in opposite cases when it has an
     * upper-case form; the ids below pair each character with its letter.
     */
    public char letterToFind;
    public char correctLetter;
    public char wrongLetter;
    public int letterToFindId;
    public int correctLetterId;
    public int wrongLetterId;
    /**
     * Which button holds the right answer: 1 for the first, 2 for the second; 0 only before a
     * layout is picked.
     */
    public int randomId = 0;
    public String currentLetterName;
    /**
     * Chooses whether the characters shown use upper case, falling back to lower case when a
     * letter has none.
     */
    public boolean isUpperCase;

    public LinearLayout buttonOneLayout;
    public LinearLayout buttonTwoLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_choose_letter, container, false);
    }

    public void setupChoices() {
        TextView shortRuleText = (TextViewCustom) rootView.findViewById(R.id.shortRuleTxt);
        TextView textButtonOne = rootView.findViewById(R.id.textButtonOne);
        TextView textButtonTwo = rootView.findViewById(R.id.textButtonTwo);
        ImageView easyHintBtn = rootView.findViewById(R.id.easy_hint_btn);

        buttonOneLayout = rootView.findViewById(R.id.buttonOne);
        buttonTwoLayout = rootView.findViewById(R.id.buttonTwo);

        // The correct button shows the letter's name and the other shows the distractor character.
        if (randomId == 1) {
            textButtonOne.setText(String.valueOf(currentLetterName));
            textButtonTwo.setText(String.valueOf(wrongLetter));

            registerCorrectChoice(buttonOneLayout, shortRuleText, true);
        } else if (randomId == 2) {
            textButtonOne.setText(String.valueOf(wrongLetter));
            textButtonTwo.setText(String.valueOf(currentLetterName));

            registerCorrectChoice(buttonTwoLayout, shortRuleText, true);
        }

        // The prompt shows the same name, so the learner must match the name against the two
        // buttons.
        shortRuleText.setText(String.valueOf(currentLetterName));

        new ClickHelper(buttonOneLayout, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {
                    if (randomId == 1) {
                        crossfadeBackground(buttonOneLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
                        markCorrectLetter(colorIndex, 1);
                        // Ending the game waits as long as the letter animation, which itself
                        // starts after a 500 ms delay.
                        endGame(111, abcActivity.playLetterAnimation(colorIndex, 500L).getDuration());
                        clickEnabled = false;
                    } else {
                        crossfadeBackground(buttonOneLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, false);
                        // A wrong pick only records the error; clicks stay enabled so the learner
                        // can try the other button.
                        markWrongLetter(colorIndex);
                    }
                }
                return false;
            }
        });

        new ClickHelper(buttonTwoLayout, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {
                    if (randomId == 2) {
                        crossfadeBackground(buttonTwoLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
                        markCorrectLetter(colorIndex, 1);
                        endGame(111, abcActivity.playLetterAnimation(colorIndex, 500L).getDuration());
                    } else {
                        crossfadeBackground(buttonTwoLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, false);
                        markWrongLetter(colorIndex);
                    }
                }
                return false;
            }
        });

        new ClickHelper(easyHintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The hint reveals the correct button and records the letter with 2 instead of the
                // 1 used for an unaided answer.
                if (clickEnabled && ensureSpeechData()) {
                    crossfadeBackground(randomId == 1 ? buttonOneLayout : buttonTwoLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_true, false);
                    markCorrectLetter(colorIndex, 2);
                    endGame(111, abcActivity.playLetterAnimation(colorIndex, 500L).getDuration());
                }
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every random pick is saved so a recreated view shows the same letters on the same
        // buttons.
        outState.putInt("randomID", randomId);
        outState.putChar("lettertofind", letterToFind);
        outState.putInt("letterToFindID", letterToFindId);
        outState.putChar("correctLetter", correctLetter);
        outState.putInt("correctLetterID", correctLetterId);
        outState.putChar("wrongLetter", wrongLetter);
        outState.putInt("wrongLetterID", wrongLetterId);
        outState.putBoolean("isUpperCase", isUpperCase);
        outState.putString("letterName", currentLetterName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("AbcRevChooseLetter");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        if (savedInstanceState != null) {
            // Restored values replace the random picks, which keeps the layout stable across
            // recreation.
            randomId = savedInstanceState.getInt("randomID");
            letterToFind = savedInstanceState.getChar("lettertofind");
            letterToFindId = savedInstanceState.getInt("letterToFindID");
            correctLetter = savedInstanceState.getChar("correctLetter");
            correctLetterId = savedInstanceState.getInt("correctLetterID");
            wrongLetter = savedInstanceState.getChar("wrongLetter");
            wrongLetterId = savedInstanceState.getInt("wrongLetterID");
            isUpperCase = savedInstanceState.getBoolean("isUpperCase");
            currentLetterName = savedInstanceState.getString("letterName");
        } else {
            isUpperCase = new Random().nextBoolean();

            MediaQueries mediaQueries = new MediaQueries();

            // nextInt(2) yields 0 or 1, so randomId is 1 or 2.
            randomId = new Random().nextInt(2) + 1;

            // Takes the case opposite to correctLetter, e.g. with isUpperCase true and a letter
            // B/b, letterToFind is 'b' while correctLetter is 'B'. If the upper-case form is a
            // space, both use the lower-case form.
            letterToFind = isUpperCase || gameData.getCurrentLetter().getUpperCase() == ' ' ? gameData.getCurrentLetter().getLowerCase() : gameData.getCurrentLetter().getUpperCase();
            letterToFindId = gameData.getCurrentLetter().getId();

            correctLetter = isUpperCase && gameData.getCurrentLetter().getUpperCase() != ' ' ? gameData.getCurrentLetter().getUpperCase() : gameData.getCurrentLetter().getLowerCase();
            correctLetterId = gameData.getCurrentLetter().getId();
            currentLetterName = gameData.getCurrentLetter().getName();

            // One other letter is requested, and only its first entry is used as the distractor.
            ArrayList<MediaItem> list = mediaQueries.getWrongLetters(getContext(), gameData.getCurrentLetter(), 1);

            // The distractor follows the same case rule as correctLetter, falling back to lower
            // case when it has no upper-case form.
            wrongLetter = isUpperCase && list.get(0).getUpperCase() != ' ' ? list.get(0).getUpperCase() : list.get(0).getLowerCase();
            wrongLetterId = list.get(0).getId();
        }

        setupChoices();

        trace.stop();
    }
}
