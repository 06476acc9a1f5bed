/*
 * Runs when a correct clone reaches its top slot: it swaps the clone for a view showing the full
 * phrase, keeps it visible for a second, fades it out over another second and hands the rest to
 * PhraseFadeListener. The ids, target point and hidden bottom layout come from
 * CompletePhraseFragment.animateDragTo.
 */
package app.phrase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

public class PhraseRevealListener implements Animator.AnimatorListener {
    public final CompletePhraseFragment owner;
    public final View item;
    public final int topId;
    public final int bottomId;
    public final float targetX;
    public final float targetY;
    public final View sourceView;

    public void onAnimationStart(Animator animation) {
    }

    public void onAnimationRepeat(Animator animation) {
    }

    public void onAnimationCancel(Animator animation) {
    }

    public PhraseRevealListener(CompletePhraseFragment owner, View item, int topId, int bottomId, float targetX, float targetY, View sourceView) {
        this.owner = owner;
        this.item = item;
        this.topId = topId;
        this.bottomId = bottomId;
        this.targetX = targetX;
        this.targetY = targetY;
        this.sourceView = sourceView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // With no activity left, nothing more happens and the clone stays in dragContainer.
        if (owner.activityRef == null || owner.activityRef.get() == null) return;

        ((wpActivity) owner.activityRef.get()).stopHintAnimation(1);

        owner.dragContainer.removeView(item);

        View revealed = owner.inflater.inflate(R.layout.item_drag_full_phrases, null);

        TextView fullText = revealed.findViewById(R.id.item_drag_text);
        fullText.setText(owner.findPhraseText(topId, bottomId));

        revealed.setLayoutParams(new RelativeLayout.LayoutParams(owner.topItemWidth, owner.itemHeight));
        // targetX includes the bottomItemWidth offset from computeTopSlotLocation; subtracting it
        // puts the full phrase at the top slot's left edge, spanning the top width.
        revealed.setX(targetX - owner.bottomItemWidth);
        revealed.setY(targetY);

        owner.dragContainer.addView(revealed);

        ObjectAnimator fade = ObjectAnimator.ofFloat(revealed, "alpha", 0.0f);
        AnimatorSet animSet = new AnimatorSet();

        animSet.play(fade);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(1000L);
        // The one-second delay keeps the full phrase visible before the fade, and slots are
        // refilled only when the fade starts.
        animSet.setStartDelay(1000L);

        animSet.addListener(new PhraseFadeListener(this, revealed));
        animSet.start();
    }
}
