/*
 * Runnable that TopicClickListener posts with a delay, only when a topic's subtopic panel is
 * closed. When it runs, it gives the panel an ease-in-out interpolator and toggles it open.
 */
package review;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

class ExpandRunnable implements Runnable {

    private final TopicClickListener listener;
    private final ExpandableRelativeLayout layout;

    ExpandRunnable(
            TopicClickListener listener,
            ExpandableRelativeLayout layout
    ) {
        this.listener = listener;
        this.layout = layout;
    }

    @Override
    public void run() {

        layout.setInterpolator(
                new AccelerateDecelerateInterpolator()
        );

        layout.toggle();
    }
}
