/*
 * Zoom transition: by default it fades and scales the view together, or it delegates to
 * customEffect when one is set. Each edge method adds a translation from outside the parent, eased
 * with an overshooting curve, while the fade and scales use a cubic ease-out. For IN, the
 * translation ends at offset 0; for OUT, it starts there and moves away.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;

public class ZoomEffect extends TransitionEffect
{
	public ZoomEffect()
	{
		super(null);
	}

	@Override
	public Animator[] createAnimators(View view)
	{
		if (customEffect == null)
		{
			return createScaleAnimators(view);
		}
		return customEffect.createAnimators(view, this);
	}

	@Override
	protected Animator[] createBottomAnimators(View view)
	{
		ensureParent(view);
		// Example: with parent height 800 and view top 100, IN moves translationY from 900 to 0.
		float b = parent.getHeight() + view.getTop();
		float a = 0f;
		switch (direction)
		{
		case OUT:
			float temp = a;
			a = b;
			b = temp;
			break;
		default:
			break;
		}

		return createZoomAnimators(view, b, a, ViewProperty.TRANSLATION_Y);
	}

	@Override
	protected Animator[] createLeftAnimators(View view)
	{
		ensureParent(view);
		// Example: with view left 50 and parent width 400, IN starts translationX at -350.
		float b = view.getLeft() - parent.getWidth();
		float a = 0f;
		switch (direction)
		{
		case OUT:
			float temp = a;
			a = b;
			b = temp;
			break;
		default:
			break;
		}

		return createZoomAnimators(view, b, a, ViewProperty.TRANSLATION_X);
	}

	@Override
	protected Animator[] createRightAnimators(View view)
	{
		ensureParent(view);
		// Example: with parent width 400 and view left 50, IN starts at 350 and OUT ends there.
		float b = parent.getWidth() - view.getLeft();
		float a = 0f;
		switch (direction)
		{
		case OUT:
			b = parent.getWidth() - view.getLeft();
			float temp = a;
			a = b;
			b = temp;
			break;
		default:
			break;
		}

		return createZoomAnimators(view, b, a, ViewProperty.TRANSLATION_X);
	}

	private Animator[] createScaleAnimators(View view)
	{
		// Through animateTo, IN grows alpha and scale from 0 to 1, and OUT shrinks them from 1 to
		// 0.
		return new Animator[] {
				new ObjectAnimatorBuilder(view, duration, direction).animateTo(ViewProperty.ALPHA).buildAnimator(),
				new ObjectAnimatorBuilder(view, duration, direction).animateTo(ViewProperty.SCALE_X).buildAnimator(),
				new ObjectAnimatorBuilder(view, duration, direction).animateTo(ViewProperty.SCALE_Y).buildAnimator(),
		};
	}

	@Override
	protected Animator[] createTopAnimators(View view)
	{
		ensureParent(view);
		float b = -parent.getHeight();
		float a = 0f;
		switch (direction)
		{
		case OUT:
			float temp = a;
			a = b;
			b = temp;
			break;
		default:
			break;
		}

		return createZoomAnimators(view, b, a, ViewProperty.TRANSLATION_Y);
	}

	private Animator[] createZoomAnimators(View view, float valueFrom, float valueTo, ViewProperty property)
	{
		// One cubic instance is shared by the fade and both scales; each setEvaluator gives it the
		// same duration, so they stay in step. The instance is also kept in the inherited
		// interpolator field.
		interpolator = new EaseOutCubic();
		// The scales pass (0.1, 1): IN falls back to 0 to 1, while OUT shrinks from 1 to 0.1.
		return new Animator[] {
				new ObjectAnimatorBuilder(view, duration, direction).animateTo(ViewProperty.ALPHA).setEvaluator(interpolator).buildAnimator(),
				new ObjectAnimatorBuilder(view, duration, direction).animateDirected(ViewProperty.SCALE_X, 0.1f, 1).setEvaluator(interpolator)
						.buildAnimator(),
				new ObjectAnimatorBuilder(view, duration, direction).animateDirected(ViewProperty.SCALE_Y, 0.1f, 1).setEvaluator(interpolator)
						.buildAnimator(),
				new ObjectAnimatorBuilder(view, duration, direction).animateRange(property, valueFrom, valueTo).setEvaluator(new EaseOutBack()).buildAnimator() };
	}

}
