/*
 * Runs when the full-screen copy reaches its place. It shows the real animation, starts it at the
 * copy's current frame so playback continues without a jump, and removes the overlay that holds
 * the copy.
 */
package com.norvotix.activities.baseGames;

import android.view.View;

import app.animation.PathAnimator;

public class EndGameAnimationEndCallback implements PathAnimator.AnimationEndListener {
    public final EndGameAnimatorListener animatorListener;

    public EndGameAnimationEndCallback(EndGameAnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    @Override
    public void onAnimationEnd(View view) {
        animatorListener.layoutListener.animationView.setVisibility(View.VISIBLE);
        animatorListener.layoutListener.animationView.playAnimation();
        animatorListener.layoutListener.animationView.setFrame(animatorListener.animation.getFrame());
        animatorListener.layoutListener.layout.removeView(animatorListener.overlay);
    }
}
