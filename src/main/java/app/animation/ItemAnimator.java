package app.animation;

public class ItemAnimator {
}
