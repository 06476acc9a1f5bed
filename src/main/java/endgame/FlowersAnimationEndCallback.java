/*
 * Runs when the flower's path animation ends. It shows the in-layout animation, starts it at the
 * same frame as the moving copy so the switch is seamless, and removes the copy from the
 * container.
 */
package endgame;

import android.view.View;

import app.animation.PathAnimator;

public class FlowersAnimationEndCallback implements PathAnimator.AnimationEndListener {
    public final FlowersAnimatorListener animatorListener;

    public FlowersAnimationEndCallback(FlowersAnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    @Override
    public void onAnimationEnd(View view) {
        animatorListener.layoutListener.animationView.setVisibility(View.VISIBLE);
        animatorListener.layoutListener.animationView.playAnimation();
        // The frame is set after playAnimation so that the started playback jumps to the copy's
        // current frame.
        animatorListener.layoutListener.animationView.setFrame(animatorListener.flowerAnimationView.getFrame());
        animatorListener.layoutListener.container.removeView(animatorListener.flowerAnimationView);
    }
}
