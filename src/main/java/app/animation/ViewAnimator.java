package app.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a ViewSwitcher (or any android ViewAnimator) to its next child: the shown child moves
 * out to one side while the next one comes in from the other.
 */
public class ViewAnimator {

    public enum AnimationDirection {
        /** The next view comes in from the left, the current one leaves to the right. */
        LEFT_RIGHT,
        /** The next view comes in from the right, the current one leaves to the left. */
        RIGHT_LEFT
    }

    public static void slide(android.widget.ViewAnimator switcher, AnimationDirection direction, long duration) {
        float from = direction == AnimationDirection.LEFT_RIGHT ? -1f : 1f;
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -from,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        in.setDuration(duration);
        out.setDuration(duration);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
        switcher.showNext();
    }
}
