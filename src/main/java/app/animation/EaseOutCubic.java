/*
 * Cubic ease-out curve that starts fast and slows to a stop.
 */
package app.animation;

public class EaseOutCubic extends Easing
{
	@Override
	public float interpolate(float t, float b, float c, float d)
	{
		return c * ((t = t / d - 1) * t * t + 1) + b;
	}
}
