/*
 * Forwards letter-chip clicks to the quiz fragment, ignoring them while answerEnabled is false:
 * action 0 animates the pressed button and stops the hint blink, action 1 checks the chip's
 * letter.
 */
package app.game.quiz;

import android.view.View;

import adapters.LetterAdapter;

/**
 * Click handler for the letter adapter
 */
public class ChipClickHandler implements LetterAdapter.LetterClickListener {
    final LayoutListener listener;

    ChipClickHandler(LayoutListener listener){
        this.listener = listener;
    }

    @Override
    public void onLetterClick(View view, int action, int adapterPosition) {
        if (listener.fragment.answerEnabled) {
            if (action == 0) {
                listener.fragment.keyboardHelper.animateButton(view, action, 1);
                listener.fragment.stopHintAnimation();

            }
            if (action == 1) {
                // adapterPosition indexes listLetters, the list this adapter was built from.
                listener.fragment.checkLetter(view, listener.fragment.listLetters.get(adapterPosition), true);
            }
        }
    }
}
