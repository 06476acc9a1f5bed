/*
 * Waits for the end-game layout to be measured, then adds a full-layout overlay with a square copy
 * of the bee animation centred on the screen. It fades the copy in, plays it twice and hands it to
 * EndGameAnimatorListener, which later moves the copy onto the real animation view.
 */
package com.norvotix.activities.baseGames;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.norvotix.french6000.R;
import com.norvotix.utils.animations.EndGameCircleStar;

import app.animation.FadeAnimator;

public class EndGameLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final AbstractActivity activity;
    public final RelativeLayout layout;
    public final LottieAnimationView animationView;
    public final int orientation;
    public final String animationFile;
    public final EndGameCircleStar star;
    public final View firstView;
    public final View secondView;
    public final View thirdView;

    public EndGameLayoutListener(AbstractActivity activity, RelativeLayout layout, LottieAnimationView animationView, int orientation, String animationFile, EndGameCircleStar star, View firstView, View secondView, View thirdView) {
        this.activity = activity;
        this.layout = layout;
        this.animationView = animationView;
        this.orientation = orientation;
        this.animationFile = animationFile;
        this.star = star;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
    }

    @Override
    public void onGlobalLayout() {
        // Removed right away, so the setup runs once even though layout passes repeat.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The square uses the smaller side. For a 1080×1920 portrait layout, size is 1080 and the
        // start is (0, 420).
        int size = Math.min(layout.getMeasuredWidth(), layout.getMeasuredHeight());
        int width = animationView.getMeasuredWidth();
        int[] posStart = new int[2];
        int[] posEnd = new int[2];
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View sizableContainer = layout.findViewById(R.id.sizableContainer);
            posStart[0] = (int) ((layout.getMeasuredWidth() - size) / 2f);
            // In landscape the view's x is relative to sizableContainer, so the container's x is
            // added. In portrait the end x centres the animation view's width and the start x
            // stays 0.
            posEnd[0] = (int) (animationView.getX() + sizableContainer.getX());
        } else {
            posEnd[0] = (int) ((layout.getMeasuredWidth() - width) / 2f);
        }
        posStart[1] = (int) ((layout.getMeasuredHeight() - size) / 2f);
        posEnd[1] = (int) (animationView.getY());

        RelativeLayout backLayout = new RelativeLayout(activity);
        layout.addView(backLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Forcing left-to-right keeps the copy's default placement at the left edge, so the setX
        // values match the measured positions in right-to-left locales too.
        backLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        LottieAnimationView finalAnimation = new LottieAnimationView(activity);
        backLayout.addView(finalAnimation, new RelativeLayout.LayoutParams(size, size));

        FadeAnimator endAnimator = new FadeAnimator();
        endAnimator.fadeIn(finalAnimation, 350, 150);

        finalAnimation.setClickable(false);
        finalAnimation.setFocusable(false);
        finalAnimation.setId(R.id.fullScreenAnimationView);
        finalAnimation.setX(posStart[0]);
        finalAnimation.setY(posStart[1]);
        finalAnimation.setAnimation(animationFile);
        // With one repeat the animation plays twice, so onAnimationRepeat fires exactly once.
        finalAnimation.setRepeatMode(LottieDrawable.RESTART);
        finalAnimation.setRepeatCount(1);
        finalAnimation.playAnimation();
        finalAnimation.addAnimatorListener(new EndGameAnimatorListener(this, size, width, posStart, posEnd, finalAnimation, backLayout));
    }
}
