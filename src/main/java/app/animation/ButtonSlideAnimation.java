package app.animation;

public class ButtonSlideAnimation {
}
