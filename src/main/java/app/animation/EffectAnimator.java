/*
 * Collects the animators of one or more effects for a single view and plays them together as one
 * AnimatorSet. The Builder asks each effect for its animators as soon as the effect is added, so
 * an effect's direction, duration and parent must be set before addEffect. build copies the
 * collected effects and animators into a new EffectAnimator, which applies the start delay to the
 * set. start resets rotation and recentres the pivot when resetOnStart is set (the default), then
 * plays all animators at once.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EffectAnimator
{
	public static class Builder
	{
		private List<Animator> animators = new ArrayList<Animator>();
		private List<AnimatorProvider> effects = new ArrayList<AnimatorProvider>();
		private Animator.AnimatorListener listener;
		private Interpolator interpolator;
		private View view;
		private boolean resetOnStart = true;
		private long duration = 200;
		private long startDelay;

		public Builder(View view)
		{
			this.view = view;
		}

		public Builder addEffect(AnimatorProvider animatorProvider)
		{
			// Adding an equal provider again is ignored, so its animators are never added twice;
			// equality follows the provider's equals.
			if (!containsEffect(animatorProvider))
			{
				effects.add(animatorProvider);
				animators.addAll(Arrays.asList(animatorProvider.createAnimators(view)));
			}
			return this;
		}

		public EffectAnimator build()
		{
			return new EffectAnimator(this);
		}

		public boolean containsEffect(AnimatorProvider animatorProvider)
		{
			return effects.contains(animatorProvider);
		}

		public Builder setStartDelay(long startDelay)
		{
			this.startDelay = startDelay;
			return this;
		}

	}

	private final boolean resetOnStart;
	private List<AnimatorProvider> effects = new ArrayList<AnimatorProvider>();
	private List<Animator> animators = new ArrayList<Animator>();
	private AnimatorSet animatorSet;
	private long duration;
	private final View view;

	public void start()
	{
		if (resetOnStart)
		{
			resetView();
		}

		playAnimators();
		startAnimatorSet();
	}

	private void resetView()
	{
		view.setRotation(0);
		view.setRotationY(0);
		view.setRotationX(0);
		// Puts the pivot at the view's centre using its measured size, which is 0 before the view
		// has been measured.
		view.setPivotX(view.getMeasuredWidth() / 2f);
		view.setPivotY(view.getMeasuredHeight() / 2f);
	}

	private EffectAnimator(Builder builder)
	{
		this.view = builder.view;
		this.duration = builder.duration;
		this.resetOnStart = builder.resetOnStart;
		this.animatorSet = new AnimatorSet();
		if (builder.interpolator != null)
		{
			animatorSet.setInterpolator(builder.interpolator);
		}
		if (builder.listener != null)
		{
			animatorSet.addListener(builder.listener);
		}
		animatorSet.setStartDelay(builder.startDelay);
		effects.addAll(builder.effects);
		animators.addAll(builder.animators);
	}

	private void playAnimators()
	{
		animatorSet.playTogether(animators);
	}

	private void startAnimatorSet()
	{
		animatorSet.start();
	}
}
