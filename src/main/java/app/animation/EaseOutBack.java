/*
 * Ease-out curve that overshoots the target before settling, with the overshoot set by tension.
 */
package app.animation;

public class EaseOutBack extends Easing
{
	float tension = 1.70158f;

	@Override
	public float interpolate(float t, float b, float c, float d)
	{
		return c * ((t = t / d - 1) * t * ((tension + 1) * t + tension) + 1) + b;
	}
}
