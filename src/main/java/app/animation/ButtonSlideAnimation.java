package app.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes the word list under an end screen's answers button. state 1 and 3 open it to
 * containerSize (3: it was open for the other button), 2 closes it; the other button dims while
 * the list is open. A list with no words stays closed.
 */
public class ButtonSlideAnimation extends Animation {
    public final View root;
    public final View button;
    public final View otherButton;
    public final View list;
    public final int startSize;
    public final int endSize;
    public final float startAlpha;
    public final float endAlpha;

    public ButtonSlideAnimation(Context context, View root, View button, View otherButton, View list, int containerSize, int state, int count) {
        this.root = root;
        this.button = button;
        this.otherButton = otherButton;
        this.list = list;
        boolean open = (state == 1 || state == 3) && count > 0;
        this.startSize = list.getLayoutParams() != null && list.getLayoutParams().height > 0 ? list.getLayoutParams().height : (state == 3 ? containerSize : 0);
        this.endSize = open ? containerSize : 0;
        this.startAlpha = otherButton.getAlpha();
        this.endAlpha = open ? 0.5f : 1f;
        list.setVisibility(View.VISIBLE);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = list.getLayoutParams();
        if (params != null) {
            params.height = Math.round(startSize + (endSize - startSize) * interpolatedTime);
            list.setLayoutParams(params);
        }
        otherButton.setAlpha(startAlpha + (endAlpha - startAlpha) * interpolatedTime);
        button.setAlpha(1f);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
