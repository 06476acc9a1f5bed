/*
 * Runs once, after the end-game container has been laid out. It works out where a square,
 * full-screen flower animation should start and where the in-layout animation view sits. It adds a
 * temporary LottieAnimationView of that square size, then reveals it and plays it twice. Its
 * animator listener and click listener share the fields held here to reveal the text and buttons
 * and to hand over to the in-layout view.
 */
package endgame;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.norvotix.french6000.R;

import app.animation.RevealAnimator;

public class FlowersLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EndGame20kFragment fragment;
    public final RelativeLayout container;
    public final LottieAnimationView animationView;
    public final int orientation;
    public final View textContainer;
    public final LinearLayout noBtn;
    public final LinearLayout yesBtn;

    public FlowersLayoutListener(EndGame20kFragment fragment, RelativeLayout container, LottieAnimationView animationView, int orientation, View textContainer, LinearLayout noBtn, LinearLayout yesBtn) {
        this.fragment = fragment;
        this.container = container;
        this.animationView = animationView;
        this.orientation = orientation;
        this.textContainer = textContainer;
        this.noBtn = noBtn;
        this.yesBtn = yesBtn;
    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself first so the flower is created only once, even though later
        // layouts fire the observer again.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // For example, a 1080 by 1920 portrait container gives minCSize 1080, and a 1920 by 1080
        // landscape one also gives 1080.
        int minCSize = Math.min(container.getMeasuredWidth(), container.getMeasuredHeight());
        int animationWidth = animationView.getMeasuredWidth();

        final int[] startPos = new int[2];
        final int[] endPos = new int[2];

        // In landscape, the square is centred horizontally, (1920 - 1080) / 2 = 420, and moves to
        // the animation view's x. In portrait, startPos[0] keeps its default 0. The target x then
        // centres the animation width, so a width of 600 in a 1080-wide container gives (1080 -
        // 600) / 2 = 240.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startPos[0] = (int) ((container.getMeasuredWidth() - minCSize) / 2f);
            endPos[0] = (int) animationView.getX();
        } else
            endPos[0] = (int) ((container.getMeasuredWidth() - animationWidth) / 2f);

        // The square is centred vertically. Portrait 1920 by 1080 gives (1920 - 1080) / 2 = 420,
        // and landscape gives 0.
        startPos[1] = (int) ((container.getMeasuredHeight() - minCSize) / 2f);
        endPos[1] = (int) animationView.getY();

        LottieAnimationView flowerAnimationView = new LottieAnimationView(fragment.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(minCSize, minCSize);

        container.addView(flowerAnimationView, params);

        RevealAnimator animator = new RevealAnimator();
        animator.reveal(flowerAnimationView, 350, 150);

        // setOnClickListener, called at the end, makes the view clickable again, so taps still
        // reach FlowersClickListener.
        flowerAnimationView.setClickable(false);
        flowerAnimationView.setFocusable(false);
        flowerAnimationView.setId(R.id.fullScreenAnimationView);
        flowerAnimationView.setX(startPos[0]);
        flowerAnimationView.setY(startPos[1]);
        flowerAnimationView.setAnimation("20k_flowers.json");
        flowerAnimationView.setRepeatMode(LottieDrawable.RESTART);
        // RESTART with a repeat count of 1 plays the animation twice. The single
        // onAnimationRepeat, between the two runs, starts the movement to the target.
        flowerAnimationView.setRepeatCount(1);
        flowerAnimationView.playAnimation();
        flowerAnimationView.addAnimatorListener(new FlowersAnimatorListener(this, minCSize, animationWidth, startPos, endPos, flowerAnimationView));
        flowerAnimationView.setOnClickListener(new FlowersClickListener(this, flowerAnimationView));
    }
}
