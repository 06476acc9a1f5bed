package app.animation;

public class PathAnimator {
}
