/*
 * Shows topics as expandable rows. Each header carries a title, a count of entries with how many
 * are done, an image and a three-state check box, and expanding it builds a panel of subtopic rows
 * under the header. The panel is not kept in the holder: buildSubitems creates it inside the
 * header's expand container under a fixed view id, other code finds it again by that id, and it is
 * removed when collapsed or when a recycled holder is bound to another topic. Header check box
 * taps, subtopic taps and expand or collapse clicks reach the listener in a lazily created holder,
 * while the items' own check and expanded fields are only read here.
 */
package app.review;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import model.ProgressItem;

import java.util.ArrayList;

import app.util.ClickHelper;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.widget.ExpandListener;

public class TopicReviewAdapter extends RecyclerView.Adapter<TopicReviewAdapter.TopicViewHolder> {

    public final Context context;
    public LayoutInflater inflater;

    /**
     * Selects the count wording: 2 uses the words string, and any other value uses the phrase
     * string.
     */
    public int mode;
    public ArrayList<ProgressItem> items;

    public TopicReviewAdapter(Context context, int mode, ArrayList<ProgressItem> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.mode = mode;
        items = list;
    }

    @NonNull
    @Override
    public TopicReviewAdapter.TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        View view = inflater.inflate(R.layout.review_level_topic_item, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TopicViewHolder holder, int position) {

        LinearLayout container = holder.getTopicContainer();
        if (container != null) {

            ProgressItem progressItem = items.get(position);
            holder.getTitle().setText(String.valueOf(progressItem.getTitle()));
            int doneWords = countDoneWords(items.get(position));
            // Prefixes the done count only when it is positive. A topic of 20 entries whose
            // checked subtopics hold 5 and 3 shows "8/20", and one with none checked shows "20".
            String string = context.getResources().getString(mode == 2 ? R.string.review_battery_words_item : R.string.review_battery_phrase_item, ((doneWords > 0 ? (doneWords + "/") : "") + progressItem.getCount()));
            holder.getCount().setText(string);
            holder.getImageContainer().setBackground(ContextCompat.getDrawable(context, R.drawable.circle_background_drawable));
            holder.getImage().setImageDrawable(ContextCompat.getDrawable(context, progressItem.getImageRes()));
            // The drawable follows the check state through getCheckBoxDrawable, while the box
            // counts as checked for any state other than 0, so state 2 shows checked with the
            // partial drawable.
            holder.getCheckBox().setButtonDrawable(ContextCompat.getDrawable(context, getCheckBoxDrawable(progressItem.getCheckState())));
            holder.getCheckBox().setChecked(progressItem.getCheckState() != 0);

            // Records the bound position and expanded flag as a Crashlytics custom key; each call
            // overwrites the previous value under that key.
            FirebaseCrashlytics.getInstance().setCustomKey("vvrweewr", "adapterNotif: " + position + " " + items.get(position).isExpanded());
            holder.getCheckBoxContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.getCheckBox().toggle();
                    if (listenerHolder != null) {
                        // Reports the topic by the position it was bound at, with 1 when the box
                        // is now checked and 0 when it is not.
                        listenerHolder.getListener().onSubitemClick(position, holder.getCheckBox().isChecked() ? 1 : 0);
                    }
                }
            });

            RelativeLayout expandContainer = container.findViewById(R.id.expandContainer);
            ExpandableRelativeLayout view = expandContainer.findViewById(R.id.expendableRelative);
            // A recycled holder may still hold the panel built for another topic, so any existing
            // panel is removed first; for an expanded topic it is then rebuilt at once without
            // animation.
            if (items.get(position).isExpanded()) {
                holder.getExpandImage().setRotation(180f);
                if (view != null) {
                    expandContainer.removeView(view);
                }
                buildSubitems(position, container, false);
            }else if (view != null) {
                expandContainer.removeView(view);
            }

            if (holder.getTitleContainer() != null) {
                ClickHelper clickHelper = new ClickHelper(holder.getTitleContainer(), true);
                clickHelper.setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        boolean isOpened = true;
                        // Searches the whole topic container, which also finds a panel placed
                        // inside the expand container.
                        ExpandableRelativeLayout expandableLayout = container.findViewById(R.id.expendableRelative);
                        // No panel yet means the topic is closed, so one is built and animated
                        // open; an existing collapsed panel is simply toggled open.
                        if (expandableLayout == null) {
                            FirebaseCrashlytics.getInstance().setCustomKey("vvrweewr", "adaptdfsferNotif: expandableLayout == null");
                            buildSubitems(position, container, true);
                        } else {
                            FirebaseCrashlytics.getInstance().setCustomKey("vvrweewr", "adaptdfsferNotif: expandableLayout != null " + expandableLayout.isExpanded());
                            if (expandableLayout.isExpanded() == false) {
                                expandableLayout.toggle();
                            } else {
                                // When closing, the panel removes itself from the expand container
                                // once the collapse animation ends, so the next click finds none
                                // and builds a fresh one.
                                expandableLayout.setListener(new ExpandListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        expandContainer.removeView(expandableLayout);
                                        super.onAnimationEnd();
                                    }
                                });
                                isOpened = false;
                                expandableLayout.toggle();
                            }

                        }
                        // On opening, the arrow turns to 0 degrees and the header takes the opened
                        // color; on closing, the arrow returns to 180 degrees and the header takes
                        // the card color.
                        holder.getExpandImage().animate().rotation(isOpened ? 0f : 180f).setDuration(250l).start();
                        holder.getTitleContainer().setBackgroundColor(ContextCompat.getColor(context, isOpened ? R.color.review_opened_topic_bg_color : R.color.app_cards_color));

                        if (listenerHolder != null) {
                            // Uses the holder's position at click time together with the new open
                            // state.
                            listenerHolder.getListener().onTopicExpand(holder.getAdapterPosition(), isOpened);
                        }
                        return false;
                    }
                });

                // Sets the arrow and header color for the stored expanded flag with zero duration,
                // matching the angles and colors a click would leave.
                holder.getExpandImage().animate().rotation(items.get(position).isExpanded() ? 0f : 180f).setDuration(0l).start();
                holder.getTitleContainer().setBackgroundColor(ContextCompat.getColor(context, items.get(position).isExpanded() ? R.color.review_opened_topic_bg_color : R.color.app_cards_color));
            }
        }
    }


    /**
     * Maps a check state to a check box drawable: 2 gives the partial drawable, while 0, 1 and any
     * other value give the normal one.
     */
    public final int getCheckBoxDrawable(int state) {
        switch (state) {
            case 0:
            case 1:
                return R.drawable.check_box_review_drawable;
            case 2:
                return R.drawable.check_box_review_not_all_drawable;
        }
        return R.drawable.check_box_review_drawable;
    }

    /**
     * Sums the counts of subtopics whose check state is exactly 1, so subtopics in state 2 add
     * nothing. For subtopics with counts 5, 3 and 4 in states 1, 1 and 2, the result is 8.
     */
    public final int countDoneWords(ProgressItem item) {
        int done = 0;
        if (items != null) {
            ArrayList<ProgressItem> list = item.getSubitems();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCheckState() == 1) {
                    done += list.get(i).getCount();
                }
            }
        }
        return done;
    }

    /**
     * Builds the subtopic panel for the topic at position and adds it to the container's expand
     * container under the id that the bind and click code search for. With animate false, the
     * panel is added already expanded with its rows visible. With animate true, the rows start
     * invisible and the panel expands 300 ms later over a 700 ms animation.
     */
    public final void buildSubitems(int position, LinearLayout container, boolean animate){
        RelativeLayout expandContainer = container.findViewById(R.id.expandContainer);
        ExpandableRelativeLayout expandableLayout = new ExpandableRelativeLayout(context);
        expandableLayout.setOrientation(LinearLayout.VERTICAL);
        expandableLayout.setId(R.id.expendableRelative);
        expandableLayout.setInterpolator(new AccelerateDecelerateInterpolator());

        LinearLayout subitems = new LinearLayout(context);
        subitems.setOrientation(LinearLayout.VERTICAL);
        subitems.setId(R.id.subitems_container);

        int howMany = items.get(position).getSubitems().size();
        for (int i = 0; i < howMany; i++) {
            final ProgressItem item = items.get(position).getSubitems().get(i);
            View view = inflater.inflate(R.layout.review_level_subtopic_item, null, false);
            LinearLayout imageContainer = view.findViewById(R.id.imageContainer);
            ImageView image = view.findViewById(R.id.imageTopic);
            TextViewCustom title = view.findViewById(R.id.titleTxt);
            TextViewCustom count = view.findViewById(R.id.countTxt);
            final CheckBox checkBox = view.findViewById(R.id.subtopicCheckBox);
            RelativeLayout subtopicContainer = view.findViewById(R.id.subtopicContainer);

            if (checkBox != null) {
                checkBox.setButtonDrawable(ContextCompat.getDrawable(context, getCheckBoxDrawable(item.getCheckState())));
                // Here only state 1 shows as checked, so state 2 shows unchecked with the partial
                // drawable.
                checkBox.setChecked(item.getCheckState() == 1);
            }

            final int finalI = i;
            ClickHelper clickHelper = new ClickHelper(subtopicContainer, true);
            clickHelper.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    if (checkBox != null) {
                        checkBox.toggle();
                        if (listenerHolder != null) {
                            // Sends the topic position captured at bind time, the subtopic index,
                            // and 1 or 0 for the new check state.
                            listenerHolder.getListener().onSubitemCheck(position, finalI, checkBox.isChecked() ? 1 : 0);
                        }
                    }
                    return false;
                }
            });

            imageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_background_drawable));
            title.setText(String.valueOf(item.getTitle()));
            count.setText(context.getResources().getString(mode == 2 ? R.string.review_battery_words_item : R.string.review_battery_phrase_item, String.valueOf(item.getCount())));
            image.setImageDrawable(ContextCompat.getDrawable(context, item.getImageRes()));
            // Rows are left invisible while animating; this method never makes them visible again,
            // so that rests with the layout they are handed to through setItems.
            view.setVisibility(animate ? View.INVISIBLE : View.VISIBLE);

            subitems.addView(view, i);
        }

        expandableLayout.addView(subitems, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        expandableLayout.setItems(howMany, subitems);
        // The panel is added collapsed, so the branch below decides whether it opens with an
        // animation or at once.
        expandableLayout.setExpanded(false);
        expandContainer.addView(expandableLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (animate) {
            // The no-argument Handler binds to the current thread's looper, so this delayed expand
            // runs on the thread that called buildSubitems.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    expandableLayout.setDuration(700);
                    expandableLayout.expand();
                }
            }, 300);

        } else {
            expandableLayout.setExpanded(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the list size as its type, so all rows share one view type.
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public TopicListenerHolder listenerHolder;

    /**
     * onTopicExpand carries the new open state, onSubitemCheck a subtopic's index and new state,
     * and onSubitemClick the topic header's new state; each int state is 1 for checked and 0 for
     * unchecked.
     */
    public interface TopicItemListener {
        boolean onTopicExpand(int topicIndex, boolean isExpandOpen);
        boolean onSubitemCheck(int topicIndex, int subitemIndex, int status);
        boolean onSubitemClick(int topicIndex, int status);
    }

    public static class TopicListenerHolder {
        public TopicItemListener listener;
        public TopicItemListener getListener() {
            return listener;
        }
        public TopicItemListener setListener(TopicItemListener listener) {
            this.listener = listener;
            return this.listener;
        }

    }

    public final TopicListenerHolder ensureListenerHolder(){
        // Creates the holder on the first call and returns the same instance afterwards.
        return listenerHolder == null ? listenerHolder = new TopicListenerHolder() : listenerHolder;
    }

    public void setItemClickListener(TopicItemListener listener) {
        ensureListenerHolder().setListener(listener);
    }

    public static class TopicViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout topicContainer;

        public RelativeLayout titleContainer;
        public TextViewCustom title;
        public TextViewCustom count;
        public LinearLayout imageContainer;
        public ImageView image;
        public CheckBox checkBox;
        public LinearLayout checkBoxContainer;
        public ImageView expandImage;

        /**
         * Caches the header's views once; the bind code treats a missing topic or title container
         * as a layout without that part.
         */
        public TopicViewHolder(@NonNull View view) {
            super(view);
            topicContainer = view.findViewById(R.id.levelTopicContaier);

            titleContainer = view.findViewById(R.id.titleContainer);
            title = view.findViewById(R.id.titleTxt);
            count = view.findViewById(R.id.countTxt);
            imageContainer = view.findViewById(R.id.imageContainer);
            image = view.findViewById(R.id.imageTopic);
            checkBoxContainer = view.findViewById(R.id.topicCheckBoxContainer);
            checkBox = view.findViewById(R.id.topicCheckBox);

            expandImage = view.findViewById(R.id.expandImg);
        }

        public LinearLayout getTopicContainer() {
            return topicContainer;
        }

        public TextViewCustom getTitle() {
            return title;
        }

        public RelativeLayout getTitleContainer() {
            return titleContainer;
        }

        public TextViewCustom getCount() {
            return count;
        }

        public LinearLayout getImageContainer() {
            return imageContainer;
        }

        public ImageView getImage() {
            return image;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public LinearLayout getCheckBoxContainer() {
            return checkBoxContainer;
        }

        public ImageView getExpandImage() {
            return expandImage;
        }

    }

}
