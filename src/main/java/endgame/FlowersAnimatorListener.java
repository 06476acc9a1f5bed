/*
 * Listens to the full-screen flower animation, which plays twice. When the first cycle ends and
 * the repeat begins, it shows the text and the two buttons with staggered reveals. It then moves
 * the flower from startPos to endPos with a 600 ms PathAnimator whose end callback swaps in the
 * in-layout animation. Finally it removes the info overlay, if present. The layout listener owns
 * the views, and every field is passed in from its onGlobalLayout.
 */
package endgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;

import app.animation.PathAnimator;
import app.animation.RevealAnimator;

public class FlowersAnimatorListener extends AnimatorListenerAdapter {
    public final FlowersLayoutListener layoutListener;
    /**
     * The smaller side of the container, which is also the width and height of the flower view.
     * PathAnimator receives it together with animationWidth.
     */
    public final int minCSize;
    public final int animationWidth;
    public final int[] startPos;
    public final int[] endPos;
    public final LottieAnimationView flowerAnimationView;

    public FlowersAnimatorListener(FlowersLayoutListener layoutListener, int minCSize, int animationWidth, int[] startPos, int[] endPos, LottieAnimationView flowerAnimationView) {
        this.layoutListener = layoutListener;
        this.minCSize = minCSize;
        this.animationWidth = animationWidth;
        this.startPos = startPos;
        this.endPos = endPos;
        this.flowerAnimationView = flowerAnimationView;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        layoutListener.textContainer.setVisibility(View.VISIBLE);
        layoutListener.noBtn.setVisibility(View.VISIBLE);
        layoutListener.yesBtn.setVisibility(View.VISIBLE);

        RevealAnimator textAnimator = new RevealAnimator();
        textAnimator.reveal(layoutListener.textContainer, 350, 0);

        RevealAnimator noBtnAnimator = new RevealAnimator();
        // The three reveals all use 350, and their third value steps from 0 to 375 (750 / 2) to
        // 750, so the text, the no button and the yes button appear one after another.
        noBtnAnimator.reveal(layoutListener.noBtn, 350, 750 / 2);

        RevealAnimator yesBtnAnimator = new RevealAnimator();
        yesBtnAnimator.reveal(layoutListener.yesBtn, 350, 750);

        super.onAnimationRepeat(animation);
        final StringBuilder builder = new StringBuilder();
        builder.append(minCSize).append(" ").append(animationWidth).append(" ").append(startPos[0]).append(" ").append(endPos[0]).append(" | ").append(startPos[1]).append(" ").append(endPos[1]);

        final PathAnimator pathAnimatorUp = new PathAnimator(flowerAnimationView, startPos, endPos, minCSize, animationWidth);

        pathAnimatorUp.setDuration(600);
        pathAnimatorUp.start();
        // FlowersAnimationEndCallback reads layoutListener and flowerAnimationView from this
        // listener, which is why this listener is passed to it.
        pathAnimatorUp.setEndListener(new FlowersAnimationEndCallback(this));

        // The overlay exists only when the fragment added it, so a missing one is simply skipped.
        // This path does not raise the info count, which only a tap does.
        final RelativeLayout dialogContainer = layoutListener.container.findViewById(R.id.fullScreenDialog);
        if (dialogContainer != null)
            layoutListener.container.removeView(dialogContainer);
    }
}
