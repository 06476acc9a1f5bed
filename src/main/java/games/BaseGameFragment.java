package games;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import app.tutorial.AdRequest;
import app.tutorial.SceneHintController;

/**
 * Base of the alphabet games: the game id, topic (section) and subtopic (subsection) of the
 * running game, and the tutorial pointer that shows a new learner where the right answer is.
 * A game registers the view of its right answer; the pointer appears after a delay unless the
 * learner answers first, and a first-try answer (1) counts the tutorial as seen.
 */
public abstract class BaseGameFragment extends Fragment {
    public int gameId;
    public int sectionId;
    public int subsectionId;
    public SceneHintController hintController = new SceneHintController();

    /**
     * Points at the view of the right answer. delayed waits before showing it and skips it once
     * the tutorial has been seen for this game.
     */
    public void registerCorrectAnswer(View answerView, boolean delayed) {
        showHint(answerView, null, delayed, -1);
    }

    /**
     * Pulses the question's label, then points at the right answer's view.
     */
    public void registerCorrectChoice(View answerView, TextView label, boolean delayed) {
        showHint(answerView, label, delayed, -1);
    }

    /**
     * Points at the view of the right answer and plays the sound of soundId with the pointer.
     */
    public void setHintTarget(View answerView, int soundId, boolean delayed) {
        showHint(answerView, null, delayed, soundId);
    }

    public void highlightView(View answerView, int soundId, boolean delayed) {
        setHintTarget(answerView, soundId, delayed);
    }

    public void highlightView(View answerView, int soundId) {
        setHintTarget(answerView, soundId, true);
    }

    public final void showHint(View source, View target, boolean delayed, int soundId) {
        Activity activity = getActivity();
        if (activity == null || source == null) {
            return;
        }
        hintController.clearScene(activity, -1, -1);
        hintController.scheduleScene(activity, new AdRequest(1, gameId, source, target, delayed, null, soundId, -1), 0);
    }

    /**
     * Ends the pointer for this answer: 1 (first try) counts the tutorial as seen, 2 (hint) or -1
     * (skipped, closed) does not.
     */
    public void submitAnswer(int answer) {
        if (getContext() != null) {
            hintController.clearScene(getContext(), gameId, answer);
        }
    }

    public void setResultCode(int answer) {
        submitAnswer(answer);
    }

    /**
     * A hint answered the current item; the pointer for it goes away uncounted.
     */
    public void onHintUsed(int answer) {
        submitAnswer(-1);
    }

    /**
     * State 1: the tile was found (right colour, no more taps); state 2: the tile filled a gap.
     */
    public void setLetterState(LinearLayout container, TextView letter, int state) {
        if (container == null) {
            return;
        }
        container.setBackgroundResource(state == 1 ? R.drawable.rectangle_background_true : R.drawable.alphabet_rectangle_buttons_bg);
        container.setClickable(false);
        container.animate().alpha(state == 1 ? 1.0f : 0.4f).setDuration(200).start();
        if (letter != null) {
            letter.setAlpha(state == 1 ? 1.0f : 0.4f);
        }
    }

    public void setButtonActive(LinearLayout button, boolean active) {
        if (button != null) {
            button.animate().alpha(active ? 1.0f : 0.6f).setDuration(200).start();
            button.setClickable(active);
        }
    }

    @Override
    public void onDestroyView() {
        if (getContext() != null) {
            hintController.clearScene(getContext(), -1, -1);
        }
        super.onDestroyView();
    }
}
