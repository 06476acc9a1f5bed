/*
 * A RecyclerView adapter for topics. Each topic row has a checkbox, a word count and an expandable
 * block of subtopic rows. Binding fills the row and, for a topic marked expanded, rebuilds its
 * subtopic block without animation. Clicking the title builds and animates the block in, reopens
 * it, or collapses it and removes it once the animation ends. Checkbox and expand actions go to
 * one ListenerCallback kept in a ListenerHolder. The adapter never writes item state itself; the
 * next bind reads isExpanded and getState back from the items.
 */
package app.handsfree;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import app.util.ClickHelper;
import androidx.core.content.ContextCompat;
import app.widget.ExpandListener;
import model.ProgressItem;

import java.util.ArrayList;

public class TopicListAdapter extends RecyclerView.Adapter<TopicListAdapter.TopicViewHolder>
{
    public ArrayList<ProgressItem> topics;
    public final Context context;
    public int mode;

    public LayoutInflater inflater;

    /**
     * Created lazily by getSharedHolder, so it stays null until setListener runs. Until then,
     * clicks change views only and report nothing.
     */
    public ListenerHolder holder;

    public final ListenerHolder getSharedHolder()
    {
        if (holder != null)
            return holder;

        holder = new ListenerHolder();
        return holder;
    }

    public void setListener(ListenerCallback listener)
    {
        getSharedHolder().listener = listener;
    }

    /**
     * Positions are topic indices, and subTopicPos is an index into that topic's subtopic list.
     * This adapter always passes 1 or 0 for checked and newState.
     */
    public interface ListenerCallback
    {
        boolean onSubtopicChecked(int position, int checked);
        boolean onTopicExpanded(int position, boolean isOpened);
        boolean onSubtopicStateChanged(int topicPosition, int subTopicPos, int newState);
    }

    public static class ListenerHolder
    {
        public ListenerCallback listener;

        public static ListenerCallback getListener(ListenerHolder holder)
        {
            return holder.listener;
        }

        /**
         * Returns the listener it was given, so the call can be chained.
         */
        public static ListenerCallback setListener(ListenerHolder holder, ListenerCallback listener)
        {
            holder.listener = listener;
            return listener;
        }
    }

    public TopicListAdapter(Context mContext, int mode, ArrayList<ProgressItem> topics)
    {
        this.context = mContext;
        this.mode = mode;
        this.topics = topics;

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static void expandSubtopics(TopicListAdapter adapter, int position, LinearLayout subtopicsContainer, boolean animate)
    {
        adapter.addSubtopics(position, subtopicsContainer, animate);
    }

    public static Context getContext(TopicListAdapter adapter)
    {
        return adapter.context;
    }

    public static ListenerHolder getListenerHolder(TopicListAdapter adapter)
    {
        return adapter.holder;
    }

    @Override
    public TopicListAdapter.TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View v = inflater.inflate(R.layout.review_level_topic_item, parent, false);
        return new TopicListAdapter.TopicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TopicListAdapter.TopicViewHolder holder, final int position)
    {
        // If the item layout has no levelTopicContaier, the whole row is left unbound.
        if (holder.subtopicsContainer != null)
        {
            ProgressItem item = topics.get(position);
            TopicViewHolder.getTitleText(holder).setText(String.valueOf(item.getTitle()));

            int checkedItems = countWords(topics.get(position));
            // Shows the checked words over the total only when some are checked. For example, 12
            // checked out of 40 shows "12/40", and none checked shows "40".
            String itemCount = String.valueOf(checkedItems > 0 ? checkedItems + "/" : "") + item.getWordCount();

            // Mode 2 picks the words string; every other mode picks the phrase string.
            String countTxt = context.getResources().getString(mode == 2 ? R.string.review_battery_words_item : R.string.review_battery_phrase_item, itemCount);
            TopicViewHolder.getCountText(holder).setText(countTxt);

            TopicViewHolder.getImageContainer(holder).setBackground(ContextCompat.getDrawable(context, R.drawable.circle_background_drawable));
            TopicViewHolder.getTopicImage(holder).setImageDrawable(ContextCompat.getDrawable(context, item.getImageRes()));

            TopicViewHolder.getCheckBox(holder).setButtonDrawable(ContextCompat.getDrawable(context, getCheckBoxDrawable(item.getState())));
            // Any nonzero state (1 or 2) checks the box. getCheckBoxDrawable gives state 2 its own
            // partial drawable.
            TopicViewHolder.getCheckBox(holder).setChecked(item.getState() != 0);

            // Toggles the box before reporting, so the listener gets the new value, 1 or 0, with
            // the position captured at bind time.
            TopicViewHolder.getCheckBoxContainer(holder).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TopicViewHolder.getCheckBox(holder).toggle();

                    if (getListenerHolder(TopicListAdapter.this) != null)
                        getListenerHolder(TopicListAdapter.this).listener.onSubtopicChecked(position, TopicViewHolder.getCheckBox(holder).isChecked() ? 1 : 0);
                }
            });

            final RelativeLayout expandContainer = holder.subtopicsContainer.findViewById(R.id.expandContainer);
            final ExpandableRelativeLayout expandableRelativeLayout = expandContainer.findViewById(R.id.expendableRelative);

            // A recycled row may still hold another topic's subtopic block, so any leftover block
            // is removed first. An expanded topic then gets a fresh block built without animation,
            // so a row never holds two blocks.
            if (topics.get(position).isExpanded())
            {
                TopicViewHolder.getExpandImage(holder).setRotation(180);
                if (expandableRelativeLayout != null)
                    expandContainer.removeView(expandableRelativeLayout);

                addSubtopics(position, holder.subtopicsContainer, false);
            }
            else if(expandableRelativeLayout != null)
                expandContainer.removeView(expandableRelativeLayout);

            //======== TITLE CONTAINER CLICK =============

            if (TopicViewHolder.getTitleContainer(holder) != null)
            {
                new ClickHelper(TopicViewHolder.getTitleContainer(holder), true).setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        // looked up again on each click, the subtopics may have been added or removed since binding
                        final ExpandableRelativeLayout expandLayout = holder.subtopicsContainer.findViewById(R.id.expendableRelative);

                        // True whenever the click opens the block (it is built or re-expanded) and
                        // false only when it collapses. It picks arrow 0 or 180, picks the
                        // background colour, and is passed as isOpened.
                        boolean isClose = true;

                        if (expandLayout == null)
                            expandSubtopics(TopicListAdapter.this, position, holder.subtopicsContainer, true);
                        else
                        {
                            // A block that exists but is collapsed is expanded in place, without
                            // being rebuilt.
                            if (!expandLayout.isExpanded())
                                expandLayout.toggle();
                            else
                            {
                                // On collapse, the block is removed from expandContainer once the
                                // animation ends. The next click finds no block and rebuilds it
                                // from the current subtopic data, picking up new states.
                                expandLayout.setListener(new ExpandListener()
                                {
                                    @Override
                                    public void onAnimationEnd()
                                    {
                                        ((RelativeLayout) holder.subtopicsContainer.findViewById(R.id.expandContainer)).removeView(expandLayout);
                                        super.onAnimationEnd();
                                    }
                                });

                                expandLayout.toggle();
                                isClose = false;
                            }
                        }

                        TopicViewHolder.getExpandImage(holder).animate().rotation(isClose ? 0 : 180).setDuration(250).start();
                        TopicViewHolder.getTitleContainer(holder).setBackgroundColor(ContextCompat.getColor(context, isClose ? R.color.review_opened_topic_bg_color : R.color.app_cards_color));

                        // Reports getAdapterPosition rather than the bound position; it can be
                        // RecyclerView.NO_POSITION (-1) while the row is detached.
                        if (getListenerHolder(TopicListAdapter.this) != null)
                            getListenerHolder(TopicListAdapter.this).listener.onTopicExpanded(holder.getAdapterPosition(), isClose);

                        return false;
                    }
                });

                // A duration of 0 sets the arrow instantly at bind: 0 degrees when expanded, 180
                // when collapsed, the same end states a click animates to.
                TopicViewHolder.getExpandImage(holder).animate().rotation(topics.get(position).isExpanded() ? 0 : 180).setDuration(0).start();
                TopicViewHolder.getTitleContainer(holder).setBackgroundColor(ContextCompat.getColor(context, topics.get(position).isExpanded() ?  R.color.review_opened_topic_bg_color : R.color.app_cards_color));
            }
        }
    }

    /**
     * Adds up the word counts of subtopics in state 1 only. Partial (2) and unchecked (0)
     * subtopics are skipped. For example, (state 1, 10 words), (2, 5) and (1, 7) give 17. The null
     * check looks at the topics list, not at the topic passed in.
     */
    public final int countWords(ProgressItem topic)
    {
        int words = 0;

        if (topics != null)
        {
            for (ProgressItem item : topic.getSubtopics())
            {
                if (item.getState() == 1 )
                    words += item.getWordCount();
            }
        }

        return words;
    }

    /**
     * Builds a new block: an ExpandableRelativeLayout wrapping a vertical LinearLayout with one
     * row per subtopic. The block is added collapsed to expandContainer, then either expands after
     * a delay or opens at once. The ids expendableRelative and subitems_container let
     * onBindViewHolder and the title click find the block later.
     */
    public final void addSubtopics(final int position, final LinearLayout subtopicsContainer, boolean animate)
    {
        //this is Relative layout that contain LinearLayout that contain subtopics
        final RelativeLayout expandContainer = subtopicsContainer.findViewById(R.id.expandContainer);

        //this is Expandable layout that animate container with subtopucs
        final ExpandableRelativeLayout expandableRelativeLayout = new ExpandableRelativeLayout(context);
        expandableRelativeLayout.setOrientation(LinearLayout.VERTICAL);
        expandableRelativeLayout.setId(R.id.expendableRelative);
        expandableRelativeLayout.setInterpolator(new AccelerateDecelerateInterpolator());

        //this is Linear layout that contain subtopics (in Expandable layout) that animate
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setId(R.id.subitems_container);

        for(int j = 0; j < topics.get(position).getSubtopics().size(); j++)
        {
            final int subPos = j;
            ProgressItem item = topics.get(position).getSubtopics().get(j);
            // Inflating with a null root means the layout params on the row's XML root are
            // ignored. addView then gives the row default params.
            View view = inflater.inflate(R.layout.review_level_subtopic_item, null, false);

            LinearLayout imageContainer = view.findViewById(R.id.imageContainer);
            ImageView subtopicImage = view.findViewById(R.id.imageTopic);
            TextViewCustom subtopicTitle = view.findViewById(R.id.titleTxt);
            TextViewCustom subtopicCount = view.findViewById(R.id.countTxt);
            final CheckBox checkBox = view.findViewById(R.id.subtopicCheckBox);
            RelativeLayout checkBoxContainer = view.findViewById(R.id.subtopicContainer);
            // Only state 1 checks a subtopic box; state 2 is shown through the drawable alone.
            if (checkBox != null)
            {
                checkBox.setButtonDrawable(ContextCompat.getDrawable(context, getCheckBoxDrawable(item.getState())));
                checkBox.setChecked(item.getState() == 1);
            }

            // Here holder is the adapter's ListenerHolder field, not a view holder, since this
            // method has no holder parameter. The report carries the topic position, the subtopic
            // index and the new value, 1 or 0.
            new ClickHelper(checkBoxContainer, true).setClickListener(new ClickHelper.ClickListener()
            {
                @Override
                public boolean onClick(View v)
                {
                    if (checkBox != null)
                    {
                        checkBox.toggle();

                        if (holder != null)
                            holder.listener.onSubtopicStateChanged(position, subPos, checkBox.isChecked() ? 1 : 0);
                    }

                    return false;
                }
            });

            imageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_background_drawable));
            subtopicTitle.setText(String.valueOf(item.getTitle()));
            subtopicCount.setText(context.getResources().getString(mode == 2 ? R.string.review_battery_words_item : R.string.review_battery_phrase_item, String.valueOf(item.getWordCount())));
            subtopicImage.setImageDrawable(ContextCompat.getDrawable(context, item.getImageRes()));
            view.setVisibility(animate ? View.INVISIBLE : View.VISIBLE);

            linearLayout.addView(view, subPos);
        }

        expandableRelativeLayout.addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expandableRelativeLayout.setContent(topics.get(position).getSubtopics().size(), linearLayout);

        //close layout first in any case
        expandableRelativeLayout.setExpanded(false);
        expandContainer.addView(expandableRelativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (animate)
        {
            // The Handler is bound to the calling thread's looper, the main thread during binding
            // and clicks. The expand starts 300 ms later and runs for 700 ms, so the block is
            // fully open about one second after the click.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    expandableRelativeLayout.setDuration(700);
                    expandableRelativeLayout.expandAnimated();
                }
            }, 300);
        } else
            expandableRelativeLayout.setExpanded(true);
    }

    /**
     * States 0, 1 and any unknown value share the plain drawable; only 2 gets the partial one. The
     * checked state is set separately by each caller.
     */
    public final int getCheckBoxDrawable(int subState)
    {
        switch (subState)
        {
            case 0:
                return R.drawable.check_box_review_drawable;
            case 1:
                return R.drawable.check_box_review_drawable;
            case 2:
                return R.drawable.check_box_review_not_all_drawable;
        }

        return R.drawable.check_box_review_drawable;
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * Returns the list size, so all rows share one view type for a given list length.
     */
    @Override
    public int getItemViewType(int position)
    {
        return topics.size();
    }

    public static class TopicViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout subtopicsContainer;
        public RelativeLayout titleContainer;
        public LinearLayout imageContainer;
        public LinearLayout checkBoxContainer;
        public TextViewCustom titleText;
        public TextViewCustom countText;
        public ImageView topicImage;
        public CheckBox checkBox;
        public ImageView expandImage;

        public TopicViewHolder(View itemView)
        {
            super(itemView);

            // The whole item container is also the root used to look up expandContainer and any
            // existing subtopic block.
            subtopicsContainer = itemView.findViewById(R.id.levelTopicContaier);
            titleContainer = itemView.findViewById(R.id.titleContainer);

            titleText = itemView.findViewById(R.id.titleTxt);
            countText = itemView.findViewById(R.id.countTxt);

            imageContainer = itemView.findViewById(R.id.imageContainer);
            topicImage = itemView.findViewById(R.id.imageTopic);

            checkBoxContainer = (LinearLayout) itemView.findViewById(R.id.topicCheckBoxContainer);
            checkBox = itemView.findViewById(R.id.topicCheckBox);

            expandImage = itemView.findViewById(R.id.expandImg);
        }

        public static LinearLayout getSubtopicsContainer(TopicViewHolder holder)
        {
            return holder.subtopicsContainer;
        }

        public static TextViewCustom getTitleText(TopicViewHolder holder)
        {
            return holder.titleText;
        }

        public static RelativeLayout getTitleContainer(TopicViewHolder holder)
        {
            return holder.titleContainer;
        }

        public static TextViewCustom getCountText(TopicViewHolder holder)
        {
            return holder.countText;
        }

        public static LinearLayout getImageContainer(TopicViewHolder holder)
        {
            return holder.imageContainer;
        }

        public static ImageView getTopicImage(TopicViewHolder holder)
        {
            return holder.topicImage;
        }

        public static CheckBox getCheckBox(TopicViewHolder holder)
        {
            return holder.checkBox;
        }

        public static LinearLayout getCheckBoxContainer(TopicViewHolder holder)
        {
            return holder.checkBoxContainer;
        }

        public static ImageView getExpandImage(TopicViewHolder holder)
        {
            return holder.expandImage;
        }
    }
}
