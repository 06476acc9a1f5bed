package app.animation;

import android.view.View;

/**
 * Fades a view in: it is made visible at alpha 0 and brought to full opacity over duration ms,
 * after delay ms.
 */
public class FadeAnimator {

    public void fadeIn(View view, long duration, long delay) {
        if (view == null) {
            return;
        }
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(delay).start();
    }
}
