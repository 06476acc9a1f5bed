/*
 * Handles a tap on the full-screen flower by skipping its remaining movement. It reveals the text
 * and buttons with the same staggering as the repeat path, shows the in-layout animation at the
 * flower's current frame and removes the floating flower. It also raises the end-game info count
 * and removes the info overlay, if present.
 */
package endgame;

import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;

import app.animation.RevealAnimator;
import app.util.AppPreferences;

public class FlowersClickListener implements View.OnClickListener {
    public final FlowersLayoutListener layoutListener;
    public final LottieAnimationView flowerAnimationView;

    public FlowersClickListener(FlowersLayoutListener layoutListener, LottieAnimationView flowerAnimationView) {
        this.layoutListener = layoutListener;
        this.flowerAnimationView = flowerAnimationView;
    }

    @Override
    public void onClick(View v) {
        layoutListener.textContainer.setVisibility(View.VISIBLE);
        layoutListener.noBtn.setVisibility(View.VISIBLE);
        layoutListener.yesBtn.setVisibility(View.VISIBLE);

        RevealAnimator textAnimator = new RevealAnimator();
        textAnimator.reveal(layoutListener.textContainer, 350, 0);

        RevealAnimator noBtnAnimator = new RevealAnimator();
        noBtnAnimator.reveal(layoutListener.noBtn, 350, 750 / 2);

        RevealAnimator yesBtnAnimator = new RevealAnimator();
        yesBtnAnimator.reveal(layoutListener.yesBtn, 350, 750);

        // As in the end callback, playback starts and then jumps to the floating flower's frame so
        // the animation continues without a visible restart.
        layoutListener.animationView.setVisibility(View.VISIBLE);
        layoutListener.animationView.playAnimation();
        layoutListener.animationView.setFrame(flowerAnimationView.getFrame());

        layoutListener.container.removeView(flowerAnimationView);
        // This tap is the only place in these files that raises the count, and the fragment stops
        // adding the info overlay once it reaches 3.
        AppPreferences.increaseEndGameInfoCount(layoutListener.fragment.getContext());

        RelativeLayout dialogContainer = layoutListener.container.findViewById(R.id.fullScreenDialog);
        if (dialogContainer != null)
            layoutListener.container.removeView(dialogContainer);
    }
}
