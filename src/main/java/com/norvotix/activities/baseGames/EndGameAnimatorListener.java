/*
 * Listens to the full-screen bee animation created by EndGameLayoutListener. It keeps the sizes
 * and positions needed to move that copy from its centred start to the real view's spot, and the
 * overlay to remove afterwards.
 */
package com.norvotix.activities.baseGames;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;

import app.animation.FadeAnimator;
import app.animation.PathAnimator;

public class EndGameAnimatorListener extends AnimatorListenerAdapter {
    public final EndGameLayoutListener layoutListener;
    public final int minSize;
    public final int measuredWidth;
    public final int[] startPos;
    public final int[] endPos;
    public final LottieAnimationView animation;
    public final RelativeLayout overlay;

    public EndGameAnimatorListener(EndGameLayoutListener layoutListener, int minSize, int measuredWidth, int[] startPos, int[] endPos, LottieAnimationView finalAnimation, RelativeLayout backLayout) {
        this.layoutListener = layoutListener;
        this.minSize = minSize;
        this.measuredWidth = measuredWidth;
        this.startPos = startPos;
        this.endPos = endPos;
        this.animation = finalAnimation;
        this.overlay = backLayout;
    }

    /**
     * Fires once, because the copy is set to repeat once. It reveals the three views with fades
     * starting at 0, 375 and 750 ms, then starts a 600 ms path animation using both positions and
     * both sizes, and removes the info panel. thirdView must not be null here, unlike secondView.
     */
    @Override
    public void onAnimationRepeat(Animator animator) {
        layoutListener.star.showProgress(true);
        layoutListener.firstView.setVisibility(View.VISIBLE);
        if (layoutListener.secondView != null)
            layoutListener.secondView.setVisibility(View.VISIBLE);
        layoutListener.thirdView.setVisibility(View.VISIBLE);
        new FadeAnimator().fadeIn(layoutListener.firstView, 350, 0);
        if (layoutListener.secondView != null)
            new FadeAnimator().fadeIn(layoutListener.secondView, 350, 375);
        new FadeAnimator().fadeIn(layoutListener.thirdView, 350, 750);
        super.onAnimationRepeat(animator);

        new StringBuilder().append(minSize).append(" ").append(measuredWidth).append(" ").append(startPos[0]).append(" ").append(endPos[0]).append(" | ").append(startPos[1]).append(" ").append(endPos[1]);
        PathAnimator pathAnimator = new PathAnimator(animation, startPos, endPos, minSize, measuredWidth);
        pathAnimator.setDuration(600);
        pathAnimator.start();
        // The end callback reveals the real animation and removes the overlay.
        pathAnimator.setEndListener(new EndGameAnimationEndCallback(this));

        RelativeLayout mainLayout = layoutListener.layout.findViewById(R.id.fullScreenDialog);
        if (mainLayout != null)
            layoutListener.layout.removeView(mainLayout);

    }
}
