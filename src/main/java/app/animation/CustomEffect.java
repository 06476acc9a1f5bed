package app.animation;

import android.animation.Animator;
import android.view.View;

/**
 * Replaces the animators an effect makes for a view (SlideEffect, ZoomEffect); without one, the
 * effect plays its plain animation.
 */
public interface CustomEffect {

	Animator[] createAnimators(View view, TransitionEffect effect);
}
