/*
 * Reacts to the open and close phases of the subtopic panel for the card held by its
 * TopicClickListener. Cards with more than one item animate a bottom strip with HeightAnimation
 * over a share of the panel duration. The last card swaps its bottom image background as it
 * closes. Cards near the end of the list scroll back to their top when closing starts.
 */
package review;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import app.anim.HeightAnimation;
import app.interpolator.ScrollInterpolator;
import androidx.core.content.ContextCompat;

import com.norvotix.french6000.R;

import app.widget.ExpandStateListener;

class TopicExpandListener implements ExpandStateListener {

    /**
     * Gives access to the card's topic, holder, position and owning fragment.
     */
    private final TopicClickListener listener;
    private final int duration;
    private final View bottomView;

    TopicExpandListener(
            TopicClickListener listener,
            int duration,
            View bottomView
    ) {
        this.listener = listener;
        this.duration = duration;
        this.bottomView = bottomView;
    }

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }

    @Override
    public void onOpenStart() {

        long time = duration;

        // A topic with a single item skips the strip animation entirely.
        if (listener.topic.getItems().size() > 1) {

            // The integer division runs first: 300 ms gives (300/100)*70 = 210 ms, 150 ms gives 70
            // ms, and anything under 100 ms gives 0.
            time = (time / 100) * 70;

            bottomView.setVisibility(View.VISIBLE);

            Animation animation =
                    new HeightAnimation(
                            bottomView,
                            100,
                            1
                    );

            animation.setDuration(time);
            animation.setInterpolator(
                    new AccelerateDecelerateInterpolator()
            );

            bottomView.startAnimation(animation);
        }
    }

    @Override
    public void onCloseEnd() {

        // Only the last card changes its bottom image here, once closed; onCloseStart sets the open one.
        if (
                listener.position
                        == ReviewFragment.getTopicCount(listener.fragment) - 1
        ) {

            Drawable drawable =
                    ContextCompat.getDrawable(
                            ReviewFragment.getAppContext(listener.fragment),
                            R.drawable.bg_topic_row
                    );

            listener.holder.getBottomImage()
                    .setBackground(drawable);
        }
    }

    @Override
    public void onOpenEnd() {
        new StringBuilder()
                .append(listener.position)
                .append(" ")
                .append(ReviewFragment.getTopicCount(listener.fragment));
        if (
                listener.position
                        == ReviewFragment.getTopicCount(listener.fragment) - 1
        ) {
            // Once open, the last card keeps its strip at 100 px and shown.
            bottomView.getLayoutParams().height = 100;
            bottomView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onCloseStart() {

        // A position equal to topicCount - 1 marks the last card.
        if (
                listener.position
                        == ReviewFragment.getTopicCount(listener.fragment) - 1
        ) {

            listener.holder.getBottomImage()
                    .setBackground(
                            ContextCompat.getDrawable(
                                    ReviewFragment.getAppContext(listener.fragment),
                                    R.drawable.bg_topic_bottom
                            )
                    );
        }

        long time = duration;

        if (listener.topic.getItems().size() > 1) {

            // 40 % of the duration with the same integer rounding, so 300 ms gives 120 ms.
            time = (time / 100) * 40;

            Animation animation =
                    new HeightAnimation(
                            bottomView,
                            100,
                            0
                    );

            animation.setDuration(time);
            animation.setInterpolator(
                    new AccelerateDecelerateInterpolator()
            );

            bottomView.startAnimation(animation);
        }

        // With three topics, topicCount - 3 is 0, so every card qualifies. The scroll view then
        // animates to the card's top over a fixed 600 ms.
        if (
                listener.position
                        >= ReviewFragment.getTopicCount(listener.fragment) - 3
        ) {

            ObjectAnimator anim =
                    ObjectAnimator.ofInt(
                            ReviewFragment.getScrollView(listener.fragment),
                            "scrollY",
                            listener.holder.itemView.getTop()
                    );

            anim.setInterpolator(
                    new ScrollInterpolator()
            );

            anim.setDuration(600);
            anim.start();
        }
    }
}
