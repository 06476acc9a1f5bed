package app.animation;

public class FadeAnimator {
}
