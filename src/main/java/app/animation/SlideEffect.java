/*
 * Slide transition: by default it only fades the view, or it delegates to customEffect when one is
 * set. The edge methods combine that fade with a translation offset by a quarter of the parent's
 * size. For IN, the translation runs from the offset to 0; for OUT, the endpoints are swapped.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;

public class SlideEffect extends TransitionEffect
{
	public SlideEffect()
	{
		super(null);
	}

	@Override
	public Animator[] createAnimators(View view)
	{
		if (customEffect == null)
		{
			return createFadeAnimators(view);
		}
		return customEffect.createAnimators(view, this);
	}

	@Override
	protected Animator[] createBottomAnimators(View view)
	{
		ensureParent(view);
		// Example: a parent 800 px tall gives 200, so IN moves translationY from 200 to 0 and OUT
		// moves it from 0 to 200.
		float b = parent.getHeight() / 4f;
		float a = 0f;
		if (direction == Direction.OUT)
		{
			float temp = a;
			a = b;
			b = temp;
		}

		return createSlideAnimators(view, b, a, ViewProperty.TRANSLATION_Y);
	}

	private Animator[] createFadeAnimators(View view)
	{
		return new Animator[] { new ObjectAnimatorBuilder(view, duration, direction).animateTo(ViewProperty.ALPHA).buildAnimator() };
	}

	@Override
	protected Animator[] createLeftAnimators(View view)
	{
		ensureParent(view);
		// The offset is negative so the view moves in from the left; a 400 px wide parent gives
		// -100.
		float b = -parent.getWidth() / 4f;
		float a = 0f;
		if (direction == Direction.OUT)
		{
			float temp = a;
			a = b;
			b = temp;
		}

		return createSlideAnimators(view, b, a, ViewProperty.TRANSLATION_X);
	}

	@Override
	protected Animator[] createRightAnimators(View view)
	{
		ensureParent(view);
		float b = parent.getWidth() / 4f;
		float a = 0f;
		if (direction == Direction.OUT)
		{
			float temp = a;
			a = b;
			b = temp;
		}

		return createSlideAnimators(view, b, a, ViewProperty.TRANSLATION_X);
	}

	private Animator[] createSlideAnimators(View view, float valueFrom, float valueTo, ViewProperty property)
	{
		// The fade goes through animateTo and follows the direction itself, while the translation
		// takes its endpoints exactly as given.
		return new Animator[] {
				new ObjectAnimatorBuilder(view, duration, direction).animateTo(ViewProperty.ALPHA).buildAnimator(),
				new ObjectAnimatorBuilder(view, duration, direction).animateRange(property, valueFrom, valueTo).buildAnimator() };
	}

	@Override
	protected Animator[] createTopAnimators(View view)
	{
		ensureParent(view);
		float b = -parent.getHeight() / 4f;
		float a = 0f;
		if (direction == Direction.OUT)
		{
			float temp = a;
			a = b;
			b = temp;
		}

		return createSlideAnimators(view, b, a, ViewProperty.TRANSLATION_Y);
	}

}
