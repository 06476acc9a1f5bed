package app.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view's height from 0 to the given height (show 1), or shrinks it from that height to 0
 * (show 0).
 */
public class HeightAnimation extends Animation {
    public final View view;
    public final int height;
    public final int show;

    public HeightAnimation(View view, int height, int show) {
        this.view = view;
        this.height = height;
        this.show = show;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float fraction = show == 1 ? interpolatedTime : 1f - interpolatedTime;
        view.getLayoutParams().height = Math.round(height * fraction);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
