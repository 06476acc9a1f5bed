/*
 * Animates a view with one ValueAnimator running from 0 to 1. Each update places the view with
 * setX and setY on the line from startPos to endPos and sets its layout width and height to the
 * interpolated size. The end listener gets the view when the animator ends; setDuration only
 * affects a later call to start.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves a view in a straight line from startPos to endPos (x, y in its parent) while it shrinks
 * from a square of startSize to endSize, then tells the end listener.
 */
public class PathAnimator {

    public interface AnimationEndListener {
        void onAnimationEnd(View view);
    }

    public final View view;
    public final int[] startPos;
    public final int[] endPos;
    public final int startSize;
    public final int endSize;
    /**
     * In milliseconds, the unit ValueAnimator uses.
     */
    public long duration = 300;
    public AnimationEndListener endListener;
    public ValueAnimator animator;

    public PathAnimator(View view, int[] startPos, int[] endPos, int startSize, int endSize) {
        this.view = view;
        this.startPos = startPos;
        this.endPos = endPos;
        this.startSize = startSize;
        this.endSize = endSize;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEndListener(AnimationEndListener listener) {
        endListener = listener;
    }

    public void start() {
        // Each start builds a new animator and replaces the reference to any earlier one without
        // cancelling it.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                view.setX(startPos[0] + (endPos[0] - startPos[0]) * fraction);
                view.setY(startPos[1] + (endPos[1] - startPos[1]) * fraction);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Without layout params the view still moves but keeps its size.
                if (params != null) {
                    // Worked example: startSize 120 and endSize 40 at fraction 0.25 give round(120
                    // - 80 * 0.25) = 100 px for both width and height.
                    int size = Math.round(startSize + (endSize - startSize) * fraction);
                    params.width = size;
                    params.height = size;
                    view.setLayoutParams(params);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so the listener runs in that
                // case too.
                if (endListener != null) {
                    endListener.onAnimationEnd(view);
                }
            }
        });
        animator.start();
    }
}
