/*
 * Finishes the fade that InfoPopupCallback starts. When the fade-out ends, it shows either the
 * long rule text alone or the short text with its marks container and tutorial button. It then
 * fades the table container back in over 200 ms.
 */
package app.rules2;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class PopupFadeListener implements Animation.AnimationListener {

    private final InfoPopupCallback callback;
    private final boolean checked;

    PopupFadeListener(InfoPopupCallback callback, boolean checked) {
        this.callback = callback;
        this.checked = checked;
    }

    @Override public void onAnimationEnd(Animation animation) {
        // checked true gives the same long-text layout that setupRulesView uses when the
        // preference is on.
        if (checked) {
            callback.listener.specialContainer.setVisibility(View.INVISIBLE);
            callback.listener.longRuleText.setVisibility(View.VISIBLE);
            callback.listener.shortRuleText.setVisibility(View.INVISIBLE);
            callback.listener.tutorialButton.setVisibility(View.INVISIBLE);
        } else {
            callback.listener.specialContainer.setVisibility(View.VISIBLE);
            callback.listener.longRuleText.setVisibility(View.INVISIBLE);
            callback.listener.shortRuleText.setVisibility(View.VISIBLE);
            callback.listener.tutorialButton.setVisibility(View.VISIBLE);
        }

        AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1f);
        animation2.setDuration(200);
        callback.listener.tableContainer.startAnimation(animation2);
    }

    /**
     * Only the end of the fade needs work, so start and repeat do nothing.
     */
    @Override public void onAnimationRepeat(Animation animation) { }
    @Override public void onAnimationStart(Animation animation) { }
}
