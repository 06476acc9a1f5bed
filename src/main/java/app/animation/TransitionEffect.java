/*
 * Base for directional transition effects: subclasses build animators for each edge of the parent,
 * and each corner joins the animators of two edges, vertical edge first. Direction (default IN),
 * duration (default 1000 ms) and parent are mutable fields read only when animators are created,
 * so the setters must be called before the effect is asked for animators. Edge methods need a
 * parent, which is resolved from the view or set explicitly.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

public abstract class TransitionEffect implements AnimatorProvider
{
	protected CustomEffect customEffect;
	protected Direction direction = Direction.IN;
	protected Easing interpolator;
	protected ViewGroup parent;
	protected long duration = 1000;

	public TransitionEffect(CustomEffect customEffect)
	{
		this(customEffect, Direction.IN);
	}

	public TransitionEffect(CustomEffect customEffect, Direction easingDirection)
	{
		this.customEffect = customEffect;
		direction = easingDirection;
	}

	protected abstract Animator[] createBottomAnimators(View view);

	protected Animator[] createBottomLeftAnimators(View view)
	{
		// Both edges' arrays are played, so for SlideEffect a corner animates alpha twice, once
		// from each edge.
		return concatAnimators(createBottomAnimators(view), createLeftAnimators(view));
	}

	protected Animator[] createBottomRightAnimators(View view)
	{
		return concatAnimators(createBottomAnimators(view), createRightAnimators(view));
	}

	protected abstract Animator[] createLeftAnimators(View view);

	protected abstract Animator[] createRightAnimators(View view);

	protected abstract Animator[] createTopAnimators(View view);

	protected Animator[] createTopLeftAnimators(View view)
	{
		return concatAnimators(createTopAnimators(view), createLeftAnimators(view));
	}

	protected Animator[] createTopRightAnimators(View view)
	{
		return concatAnimators(createTopAnimators(view), createRightAnimators(view));
	}

	private Animator[] concatAnimators(Animator[] first, Animator[] second)
	{
		Animator[] result = new Animator[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	protected void ensureParent(View view)
	{
		// The first parent resolved is cached and reused for every later view. Use setParent when
		// the view is not attached.
		if (parent == null)
		{
			// The cast throws if the view's parent is not a ViewGroup.
			parent = (ViewGroup) view.getParent();
			if (parent == null)
			{
				throw new IllegalStateException("Call setParent() on this Effect first!");
			}
		}
	}

	public TransitionEffect setDirection(Direction easingDirection)
	{
		// Only animators created after this call use the new direction; ones already built keep
		// their values.
		direction = easingDirection;
		return this;
	}

	public TransitionEffect setDuration(long duration)
	{
		this.duration = duration;
		return this;
	}

	public TransitionEffect setParent(ViewGroup parent)
	{
		this.parent = parent;
		return this;
	}

}
