/*
 * Contract for objects that build the animators to play on a view.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;

public interface AnimatorProvider
{
	Animator[] createAnimators(View view);
}
