/*
 * Maps animation progress to one minus an exponentially decaying cosine, so output starts at 0 and
 * swings around 1 with shrinking overshoot.
 */
package app.util;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {

    public double decay;
    public double frequency;

    public ElasticInterpolator(double decay, double frequency) {
        this.decay = decay;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float input) {
        return (float) ((-1 * Math.pow(Math.E, -input / decay) * Math.cos(frequency * input)) + 1);
    }

}
