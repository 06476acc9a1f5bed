package app.animation;

import android.view.View;

/**
 * Reveals a view by growing it from its centre to its full size over duration ms, after delay ms.
 */
public class RevealAnimator {

    public void reveal(View view, long duration, long delay) {
        if (view == null) {
            return;
        }
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().scaleX(1f).scaleY(1f).setDuration(duration).setStartDelay(delay).start();
    }
}
