package interpolator;

import android.view.animation.Interpolator;

/**
 * Ease in and out (cubic): slow start, fast middle, slow end.
 */
public class EaseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return input < 0.5f ? 4 * input * input * input : 1 - (float) Math.pow(-2 * input + 2, 3) / 2;
    }
}
