package app.interpolator;

import android.view.animation.Interpolator;

/**
 * Fast start, long gentle stop: the quintic ease-out used for list scrolls.
 */
public class ScrollInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * t * t * t + 1.0f;
    }
}
