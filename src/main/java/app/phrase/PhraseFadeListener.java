/*
 * Finishes a correct match as the full-phrase view fades: when the fade starts it refills the
 * matched slots, checks for completion and shows the bottom layout again, as long as a source view
 * was given. When the fade ends it removes the view.
 */
package app.phrase;

import android.animation.Animator;
import android.view.View;

public class PhraseFadeListener implements Animator.AnimatorListener {
    public final PhraseRevealListener reveal;
    public final View view;

    public void onAnimationRepeat(Animator animation) {
    }

    public void onAnimationCancel(Animator animation) {
    }

    public PhraseFadeListener(PhraseRevealListener reveal, View view) {
        this.reveal = reveal;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (reveal.sourceView != null) {
            reveal.owner.refillSlots(reveal.topId, reveal.bottomId);
            reveal.owner.checkAllDone();
            reveal.sourceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (reveal.owner.dragContainer != null) {
            reveal.owner.dragContainer.removeView(view);
        }
    }
}
