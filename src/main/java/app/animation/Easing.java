/*
 * Adapts an easing function taking time, start, change and duration to Android's TypeEvaluator, so
 * an animator's fraction drives a time-based curve. Subclasses supply interpolate, and each
 * registered listener receives every computed step. setDuration must be called before evaluation,
 * since interpolate divides by the duration.
 */
package app.animation;

import android.animation.TypeEvaluator;

import java.util.ArrayList;

public abstract class Easing implements TypeEvaluator<Number>
{
	private float duration;

	private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

	public interface UpdateListener
	{
		void onUpdate(float t, float value, float b, float c, float d);
	}

	@Override
	public final Float evaluate(float ratio, final Number startValue, final Number endValue)
	{
		// The ratio is the animator's fraction: with duration 300 and ratio 0.5, t is 150, b is
		// the start value and c is end minus start.
		final float currentTime = duration * ratio;
		final float initialOutput = startValue.floatValue();
		final float change = endValue.floatValue() - startValue.floatValue();
		final float finalValue = interpolate(currentTime, initialOutput, change, duration);
		for (UpdateListener listener : listeners)
		{
			listener.onUpdate(currentTime, finalValue, initialOutput, change, duration);
		}

		return finalValue;
	}

	public abstract float interpolate(float t, float b, float c, float d);

	void setDuration(float duration)
	{
		this.duration = duration;
	}
}
