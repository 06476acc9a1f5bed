/*
 * Handles a tap on a topic card's header by opening or closing that card's subtopic panel. It
 * builds the panel on first use and sizes the animation from the topic's item count. It then
 * attaches a TopicExpandListener for the strip and scroll effects. It either closes the panel at
 * once or, to open it, scrolls first and posts an ExpandRunnable. It stores in AppPreferences
 * which topic is open, or 0 for none, and ReviewFragment reads that value when it rebuilds the
 * cards.
 */
package review;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import app.model.ReviewTopic;
import app.review.SubtopicRowBuilder;
import app.ui.holder.TopicViewHolder;
import app.util.AppPreferences;
import app.util.ClickHelper;

import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

class TopicClickListener implements ClickHelper.ClickListener {

    /**
     * Package-visible fields, read directly by TopicExpandListener.
     */
    final ReviewFragment fragment;
    final TopicViewHolder holder;
    final ReviewTopic topic;
    final int position;
    final int positionType;

    TopicClickListener(
            ReviewFragment fragment,
            TopicViewHolder holder,
            ReviewTopic topic,
            int position,
            int positionType
    ) {
        this.fragment = fragment;
        this.holder = holder;
        this.topic = topic;
        this.position = position;
        this.positionType = positionType;
    }

    @Override
    public boolean onClick(View viewItem) {

        // Finds the panel built by bindTopicView or by an earlier click. null means this card's
        // panel has never been built.
        ExpandableRelativeLayout subtopicLayout =
                holder.itemView.findViewById(R.id.expendableRelative);

        if (subtopicLayout == null) {

            SubtopicRowBuilder builder = new SubtopicRowBuilder(
                    ReviewFragment.getAppContext(fragment),
                    ReviewFragment.getInflater(fragment),
                    holder.getSubitemsContainer(),
                    topic,
                    position,
                    holder.getTitleText().getTextSize(),
                    positionType
            );

            subtopicLayout = builder.buildSubtopics();
            builder.setClickListener(ReviewFragment.getDetailListener(fragment));

        }

        if (subtopicLayout != null) {

            View bottomView =
                    subtopicLayout.findViewById(R.id.bottomView);

            LinearLayout subitemsContainer =
                    subtopicLayout.findViewById(R.id.subitems_container);

            subtopicLayout.setItems(topic.getItems().size(), subitemsContainer);


            // Without a bottom strip, the tap changes nothing.
            if (bottomView != null) {

                int size = topic.getItems().size();
                // 150 ms per item, so a topic with 2 items animates for 300 ms.
                int duration = size * 150;

                subtopicLayout.setDuration(duration);

                // alterna el estado expandido del topic
                topic.setExpanded(!topic.isExpanded());

                // A new listener replaces the previous one on every tap and carries this tap's
                // duration.
                subtopicLayout.setListener(
                        new TopicExpandListener(
                                this,
                                duration,
                                bottomView
                        )
                );

                // An expanded panel means this tap closes it.
                if (subtopicLayout.isExpanded()) {

                    int subitemsPercentageVisible =
                            ReviewFragment.visiblePercent(holder.getSubitemsContainer());

                    // When the subitems are partly off screen, the close size and a shorter
                    // duration come from the visible percentage. With screenHeight 2000, 50 %
                    // visible, topOffset 200 and a 300 px card, visible = 20*50 + 200 + 300 =
                    // 1500. With 2 items, newHeight = round(0.02*50) = 1, which gives 250 ms.
                    if (subitemsPercentageVisible < 100) {

                        int visible =
                                (ReviewFragment.getScreenHeight(fragment) / 100)
                                        * subitemsPercentageVisible
                                        + ReviewFragment.getTopOffset(fragment)
                                        + holder.itemView.getHeight();

                        subtopicLayout.setLayoutCloseSize(visible);

                        int newHeight =
                                Math.round((size / 100f)
                                        * subitemsPercentageVisible);

                        subtopicLayout.setDuration(
                                Math.round(newHeight * 250)
                        );

                    }

                    subtopicLayout.setInterpolator(
                            new AccelerateDecelerateInterpolator()
                    );

                    // Closing starts immediately; opening instead waits for the scroll below.
                    subtopicLayout.toggle();

                    // 0 matches no topic id, so a rebuild leaves every card closed.
                    AppPreferences.setReviewLastApp(
                            ReviewFragment.getAppContext(fragment),
                            0
                    );

                } else {

                    long scrollDuration =
                            ReviewFragment.getScrollDuration(fragment, holder.itemView);

                    // Only cards more than three places before the end scroll to their top first.
                    // For the others the delay shrinks to 10 ms.
                    if (
                            position
                                    < ReviewFragment.getTopicCount(fragment) - 3
                    ) {

                        ReviewFragment.setScrollYOffset(
                                fragment,
                                holder.itemView.getTop()
                        );

                        ReviewFragment.animateScroll(
                                fragment,
                                ReviewFragment.getScrollYOffset(fragment),
                                scrollDuration
                        );

                    } else {

                        scrollDuration = 0;

                    }

                    // The Handler belongs to the thread handling the click. The extra 10 ms starts
                    // the opening just after the scroll animation's duration has passed.
                    new Handler().postDelayed(
                            new ExpandRunnable(
                                    this,
                                    subtopicLayout
                            ),
                            scrollDuration + 10
                    );

                    // The open topic's id is stored so bindTopicView re-expands this card on the
                    // next rebuild.
                    AppPreferences.setReviewLastApp(
                            ReviewFragment.getAppContext(fragment),
                            topic.getId()
                    );
                }
            }
        }

        return false;
    }
}
