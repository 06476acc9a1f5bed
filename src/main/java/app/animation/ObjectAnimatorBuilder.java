/*
 * Builds one ObjectAnimator for a view property with a fixed duration and direction. An animate
 * method must be called first, because buildAnimator and the evaluator setters use the animator it
 * creates; a later animate call replaces that animator.
 */
package app.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class ObjectAnimatorBuilder
{
	private ObjectAnimator animator;
	private long duration;
	private Direction direction;
	private View view;

	public ObjectAnimatorBuilder(View view, long duration, Direction direction)
	{
		this.duration = duration;
		this.direction = direction;
		this.view = view;
	}

	public ObjectAnimator buildAnimator()
	{
		animator.setDuration(duration);
		return animator;
	}

	// The animation runs from valueTo to valueFrom; values that do not fit the direction fall back to 0..1
	public ObjectAnimatorBuilder animateDirected(ViewProperty property, float valueFrom, float valueTo)
	{
		// Example: with IN, (0.1, 1) has valueFrom below valueTo, so it is replaced and animates 0
		// to 1; with OUT, (0.1, 1) is kept and animates 1 down to 0.1.
		switch (direction)
		{
		case IN:
			if (valueFrom > valueTo)
			{
				break;
			}
			valueTo = 0;
			valueFrom = 1;
			break;
		case OUT:
			if (valueFrom < valueTo)
			{
				break;
			}
			valueTo = 0;
			valueFrom = 1;
			break;
		default:
			valueTo = 0;
			valueFrom = 1;
			break;
		}

		animator = ObjectAnimator.ofFloat(view, property.getName(), new float[] { valueTo, valueFrom });
		return this;
	}

	public ObjectAnimatorBuilder setEvaluatorWithDuration(Easing easing, long duration)
	{
		// The easing object itself is changed, so an instance shared between animators keeps the
		// duration of the last call.
		easing.setDuration(duration);
		animator.setEvaluator(easing);
		return this;
	}

	public ObjectAnimatorBuilder animateTo(ViewProperty property)
	{
		// With (0, 1), IN falls back to animate 0 to 1 and OUT keeps the values, animating 1 to 0.
		return animateDirected(property, 0, 1);
	}

	public ObjectAnimatorBuilder animateRange(ViewProperty property, float valueFrom, float valueTo)
	{
		animator = ObjectAnimator.ofFloat(view, property.getName(), new float[] { valueFrom, valueTo });
		return this;
	}

	public ObjectAnimatorBuilder setEvaluator(Easing easing)
	{
		setEvaluatorWithDuration(easing, duration);
		return this;
	}
}
