package app.animation;

public class RevealAnimator {
}
