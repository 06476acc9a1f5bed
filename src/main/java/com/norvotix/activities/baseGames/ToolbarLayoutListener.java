/*
 * Slides a newly built toolbar down into view. It runs on the first layout after ToolbarSetupTask
 * registers it, moving from minus the container's height to 0 over 500 ms. It does so only when
 * the setup was animated and the game is not 34, whose toolbar is left empty.
 */
package com.norvotix.activities.baseGames;

import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ToolbarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ToolbarSetupTask toolbarTask;

    public ToolbarLayoutListener(ToolbarSetupTask toolbarTask) {
        this.toolbarTask = toolbarTask;
    }

    @Override
    public void onGlobalLayout() {
        // Removed right away, so each setup slides in at most once.
        toolbarTask.activity.toolbarContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (toolbarTask.animated && toolbarTask.gameId != 34) {
            TranslateAnimation toolbarAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, -toolbarTask.activity.toolbarContainer.getMeasuredHeight(),
                    Animation.ABSOLUTE, 0f);
            toolbarAnimation.setDuration(500);
            toolbarAnimation.setFillAfter(false);
            toolbarTask.activity.toolbarContainer.startAnimation(toolbarAnimation);
        }
    }
}
