/*
 * Fills a container with one row per SubtopicGroup of a ReviewTopic, wrapped in an
 * ExpandableRelativeLayout, and binds up to three items per row with an image, a title and a click
 * handler. buildSubtopics reuses the existing rows and rebinds them in place, or it clears the
 * container and rebuilds everything when the row count or the last row's slot count no longer
 * matches the data. Each row's layout is chosen from the group's item count, its position and its
 * neighbours' counts, with separate layout sets for portrait-only and other devices. Clicks go to
 * an external ClickListener, gated by a shared 500 ms debounce and, for flag 8, by a course-access
 * check.
 */
package app.review;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.dialog.SimpleDialog;
import app.progress.SubscriptionManager;
import app.ui.holder.SubtopicGroupViewHolder;
import app.ui.holder.SubtopicViewHolder;
import app.model4.NavigationEvent;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.model.ItemData;
import app.model.ReviewTopic;
import app.model.SubtopicGroup;

import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.subtopicItemView;

import java.util.ArrayList;

/**
 * Builds and updates subtopic group views dynamically inside a container.
 */
public class SubtopicRowBuilder
{
    public Context context;
    public LayoutInflater inflater;
    public LinearLayout container;
    public float density;
    public int layoutMode;
    public boolean portraitOnly;
    /**
     * Only the value 3 changes the output: it makes the bottom spacer visible with a height of 100
     * pixels.
     */
    public int variant;

    public SubtopicRowBuilder(Context context, LayoutInflater inflater, LinearLayout container, ReviewTopic group, int mode, float density, int variant)
    {
        this.context = context;
        this.inflater = inflater;
        this.container = container;
        this.group = group;
        // Keeps the group's subtopic list by reference; every builder method indexes into it.
        this.items = group.getSubtopics();
        this.layoutMode = mode;
        // Read once here; it decides between the phone and subtopic layout sets for every row
        // built later.
        this.portraitOnly = context.getResources().getBoolean(R.bool.portrait_only);
        this.density = density;
        this.variant = variant;
    }

    public ReviewTopic group;
    public ArrayList<SubtopicGroup> items;

    public ExpandableRelativeLayout buildSubtopics()
    {
        ExpandableRelativeLayout expandableRelativeLayout = null;
        LinearLayout containerSubtopics = null;
        View subtopicRowBuilderBottomLineView = null;

        if(container != null && container.getChildCount() > 0) {
            expandableRelativeLayout = container.findViewById(R.id.expendableRelative);
            containerSubtopics = expandableRelativeLayout.findViewById(R.id.subitems_container);
        }

        // These three lookups count how many slots (layoutParentOne, Two and Three) the last
        // existing row contains. For example, a row holding only One and Two gives 2.
        View lastLayoutParentFirst = containerSubtopics != null && containerSubtopics.getChildCount() > 0 ? containerSubtopics.getChildAt(containerSubtopics.getChildCount() - 1).findViewById(R.id.layoutParentOne) : null;
        int numberOfAddedIdS = lastLayoutParentFirst != null ? 1 : 0;

        View lastLayoutParentTwo = containerSubtopics != null && containerSubtopics.getChildCount() > 0 ? containerSubtopics.getChildAt(containerSubtopics.getChildCount() - 1).findViewById(R.id.layoutParentTwo) : null;
        if(lastLayoutParentTwo != null) numberOfAddedIdS += 1;

        View lastLayoutParentThree = containerSubtopics != null && containerSubtopics.getChildCount() > 0 ? containerSubtopics.getChildAt(containerSubtopics.getChildCount() - 1).findViewById(R.id.layoutParentThree) : null;
        if(lastLayoutParentThree != null) numberOfAddedIdS += 1;
        // A rebuild is forced when that slot count differs from the last group's item count, for
        // example when the last row has 2 slots but the last group now holds 3 items. The list
        // must be non-empty here, because get(size - 1) throws on an empty list.
        boolean shouldRemove = numberOfAddedIdS != items.get(items.size() - 1).getItems().size();

        if(layoutMode == 0) {
            String state = shouldRemove + " " + numberOfAddedIdS + " " + items.get(items.size() - 1).getItems().size();
        }


        // A full rebuild happens when no earlier wrapper exists, when the number of rows differs
        // from the number of groups, or when the last row's slots do not match; otherwise the
        // existing rows are rebound in place.
        if (expandableRelativeLayout == null || containerSubtopics == null || containerSubtopics.getChildCount() != items.size() || shouldRemove) {
            expandableRelativeLayout = new ExpandableRelativeLayout(context);
            expandableRelativeLayout.setOrientation(LinearLayout.VERTICAL);
            expandableRelativeLayout.setId(R.id.expendableRelative);

            //Add and constrain subitems_container in expendableRelativeLayout
            containerSubtopics = new LinearLayout(context); {
                containerSubtopics.setOrientation(LinearLayout.VERTICAL);
                containerSubtopics.setId(R.id.subitems_container);
            }

            // The old content is dropped before the new wrapper is added, so the container holds
            // exactly one wrapper, which the expendableRelative lookup on the next call finds.
            container.removeAllViews();
            container.addView(expandableRelativeLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < items.size(); i++)
            {
                View itemView = createItemView(i);
                // Each row is added at its own index, so row i matches group i for binding now and
                // for reuse on later calls.
                containerSubtopics.addView(itemView, i);

                SubtopicGroupViewHolder holder = new SubtopicGroupViewHolder(itemView);
                bindItems(holder, items.get(i).getItems());
            }

            // The subitems container is attached to the wrapper only after all rows are in it.
            expandableRelativeLayout.addView(containerSubtopics, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            //Add bottomLine last Item
            subtopicRowBuilderBottomLineView = new View(context);
            subtopicRowBuilderBottomLineView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.item_transparency));
            subtopicRowBuilderBottomLineView.setVisibility(View.INVISIBLE);
            {
                subtopicRowBuilderBottomLineView.setId(R.id.bottomView);
                // The spacer defaults to height 0 and invisible, and it is aligned to the bottom
                // of the subitems container, whose id must already be set. The cast to
                // RelativeLayout.LayoutParams relies on the wrapper producing that params type in
                // addView.
                expandableRelativeLayout.addView(subtopicRowBuilderBottomLineView, LinearLayout.LayoutParams.MATCH_PARENT, 0);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtopicRowBuilderBottomLineView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_BOTTOM, containerSubtopics.getId());
                subtopicRowBuilderBottomLineView.setLayoutParams(params);

                if(variant == 3) {
                    subtopicRowBuilderBottomLineView.getLayoutParams().height = 100;
                    subtopicRowBuilderBottomLineView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Reuse path: the child count equals items.size() here, so each group is rebound to
            // the row at the same index through a fresh holder.
            for (int i = 0; i < items.size(); i++)
            {
                if (containerSubtopics.getChildAt(i) != null) {
                    SubtopicGroupViewHolder holder = new SubtopicGroupViewHolder(containerSubtopics.getChildAt(i));
                    bindItems(holder, items.get(i).getItems());
                } else {
                    View itemView = createItemView(i);
                    containerSubtopics.addView(itemView, i);

                    SubtopicGroupViewHolder holder = new SubtopicGroupViewHolder(itemView);
                    bindItems(holder, items.get(i).getItems());
                }
            }
        }

        // Returns the wrapper, either newly built or the one already in the container.
        return expandableRelativeLayout;
    }

    /** Creates the whole row (depending on layout type: phone or subtopic) */
    public final View createItemView(int index)
    {
        int count;

        View view;
        if (portraitOnly) {
            // Both branches pass the group's item count, which selects the layout family inside
            // the chosen builder.
            count = items.get(index).getItems().size();
            view = createPhoneItemView(count, index);
        } else {
            count = items.get(index).getItems().size();
            view = createSubtopicItemView(count, index);
        }

        // Only rows whose root is a LinearLayout get this gravity; other root types keep the
        // gravity set in their layout file.
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }

        return view;
    }

    /** Layout for portrait-only devices, chosen by item count and row position. */
    public final View createPhoneItemView(int count, int index)
    {
        View row;

        switch (count) {
            case 1:
                // Single-item rows: the first group always takes single_last. The last group takes
                // left_last when the previous group also has one item, and last_center otherwise.
                // A middle group takes center_except only when it is second to last and the last
                // group has one item. For counts [2,1,1], index 1 gets center_except and index 2
                // gets left_last; index - 1 is safe because index 0 was handled first.
                if (index == 0)
                    row = inflater.inflate(R.layout.dashboard_phone_one_left_single_last, null, false);
                else if (index == items.size() - 1)
                {
                    if (items.get(index - 1).getItems().size() == 1)
                        row = inflater.inflate(R.layout.dashboard_phone_one_left_last, null, false);
                    else
                        row = inflater.inflate(R.layout.dashboard_phone_one_last_center, null, false);
                } else {
                    if ((index + 2) == items.size() && items.get(index + 1).getItems().size() == 1)
                        row = inflater.inflate(R.layout.dashboard_phone_one_center_except, null, false);
                    else
                        row = inflater.inflate(R.layout.dashboard_phone_one_center, null, false);
                }

                View layoutParentOne2 = row.findViewById(R.id.layoutParentOne);
                subtopicItemView subtopicItemView2 = layoutParentOne2.findViewById(R.id.subtopicItemView);
                subtopicItemView2.setup(inflater, 2, 4);
                break;

            case 2:
                // Two-item rows: the branches are tested in order and the first match wins, so the
                // end-of-list cases come before the index 0 cases. For counts [2,1,1], index 0
                // fails the first four tests (0 + 2 is not 3) and takes first_except; with [2,2,1]
                // it takes first_except_2 instead. For [2,2,2,1], index 1 takes center_except. The
                // get(1) and get(2) calls are guarded by index + 3 <= size.
                if(index == (items.size() - 1) && items.size() == 1)
                    row = inflater.inflate(R.layout.dashboard_phone_two_single_last, null, false);
                else if(index == 0 && (index + 2) == items.size())
                    row = inflater.inflate(R.layout.dashboard_phone_two_first_end, null, false);
                else if(index == items.size() - 1)
                    row = inflater.inflate(R.layout.dashboard_phone_two_last, null, false);
                else if((index + 2) == items.size())
                    row = inflater.inflate(R.layout.dashboard_phone_two_center_end, null, false);
                else if(index == 0 && ((index + 3) <= items.size()) && items.get(1).getItems().size() == 1 && items.get(2).getItems().size() == 1)
                    row = inflater.inflate(R.layout.dashboard_phone_two_first_except, null, false);
                else if(index == 0 && (index + 3) == items.size())
                    row = inflater.inflate(R.layout.dashboard_phone_two_first_except_2, null, false);
                else if((index + 3) == items.size() && items.get(index + 2).getItems().size() == 1)
                    row = inflater.inflate(R.layout.dashboard_phone_two_center_except, null, false);
                else if(index == 0)
                        row = inflater.inflate(R.layout.dashboard_phone_two_first, null, false);
                else
                    row = inflater.inflate(R.layout.dashboard_phone_two_center, null, false);

                // Each slot is found through its parent id first, because every slot reuses the
                // subtopicItemView id.
                View layoutParentOne = row.findViewById(R.id.layoutParentOne);
                subtopicItemView subtopicItemViewTwoFirst = layoutParentOne.findViewById(R.id.subtopicItemView);
                subtopicItemViewTwoFirst.setup(inflater, 2, 4);

                View layoutParentTwo = row.findViewById(R.id.layoutParentTwo);
                subtopicItemView subtopicItemViewTwoSecond = layoutParentTwo.findViewById(R.id.subtopicItemView);
                subtopicItemViewTwoSecond.setup(inflater, 2, 4);

                break;

            default:
                // Counts other than 1 and 2 fall back to the two-item center layout without any
                // per-slot setup.
                row = inflater.inflate(R.layout.dashboard_phone_two_center, null, false);
                break;
        }
        // row.findViewById returns the first subtopicItemView in the hierarchy, so this prepares
        // one slot only; in the default case it is the only setup done.
        subtopicItemView selfSubtopicItemView = row.findViewById(R.id.subtopicItemView);
        selfSubtopicItemView.setup(inflater, 2, 4);
        return row;
    }

    /** Layout used when the device is not portrait-only. */
    public final View createSubtopicItemView(int count, int index)
    {
        View row;

        switch (count) {
            case 1:
                // Single-item rows: the first group takes left_single. Other groups take
                // one_center when the previous group has two items and one_left otherwise. For
                // example, counts [2,1] give index 1 one_center, and [3,1] give it one_left.
                if (index == 0)
                    row = inflater.inflate(R.layout.dashboard_subtopic_one_left_single, null, false);
                else if (items.get(index - 1).getItems().size() == 2)
                    row = inflater.inflate(R.layout.dashboard_subtopic_one_center, null, false);
                else
                    row = inflater.inflate(R.layout.dashboard_subtopic_one_left, null, false);

                View layoutParentOne3 = row.findViewById(R.id.layoutParentOne);
                subtopicItemView subtopicItemView3 = layoutParentOne3.findViewById(R.id.subtopicItemView);
                subtopicItemView3.setup(inflater, 2, 4);
                break;

            case 2:
                // Two-item rows, first match wins. The order is a lone group, then a first group
                // followed by exactly one group (split by that group's count of 1 or 2), any other
                // first group, then the last-group and second-to-last cases that check a
                // neighbour's count. For counts [3,2,1], index 1 is neither first nor last, 1 + 2
                // equals 3 and its successor has one item, so it takes center_except_1.
                if(index == (items.size() - 1) && items.size() == 1)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_single_last, null, false);
                else if(index == 0 && (index + 2) == items.size() && items.get(index + 1).getItems().size() == 1)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_first_except_1, null, false);
                else if(index == 0 && (index + 2) == items.size() && items.get(index + 1).getItems().size() == 2)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_first_except_2, null, false);
                else if(index == 0)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_first, null, false);
                else if(index == (items.size() - 1) && items.get(index - 1).getItems().size() == 2)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_last_except, null, false);
                else if(index == items.size() - 1)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_last, null, false);
                else if((index + 2) == items.size() && items.get(index + 1).getItems().size() == 2)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_center_except_2, null, false);
                else if((index + 2) == items.size() && items.get(index + 1).getItems().size() == 1)
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_center_except_1, null, false);
                else
                    row = inflater.inflate(R.layout.dashboard_subtopic_two_center, null, false);

                View layoutParentOneTwo = row.findViewById(R.id.layoutParentOne);
                subtopicItemView subtopicItemViewTwoFirst = layoutParentOneTwo.findViewById(R.id.subtopicItemView);
                subtopicItemViewTwoFirst.setup(inflater, 2, 4);

                View layoutParentTwo = row.findViewById(R.id.layoutParentTwo);
                subtopicItemView subtopicItemViewTwoSecond = layoutParentTwo.findViewById(R.id.subtopicItemView);
                subtopicItemViewTwoSecond.setup(inflater, 2, 4);

                break;

            case 3:
                // Three-item rows only tell the last position apart from the others, and all three
                // slots are set up.
                if (index == items.size() - 1)
                    row = inflater.inflate(R.layout.dashboard_subtopic_three_last, null, false);
                else
                    row = inflater.inflate(R.layout.dashboard_subtopic_three_center, null, false);

                View layoutParentOne4 = row.findViewById(R.id.layoutParentOne);
                subtopicItemView subtopicItemView4 = layoutParentOne4.findViewById(R.id.subtopicItemView);
                subtopicItemView4.setup(inflater, 2, 4);

                View layoutParentTwo2 = row.findViewById(R.id.layoutParentTwo);
                subtopicItemView subtopicItemView5 = layoutParentTwo2.findViewById(R.id.subtopicItemView);
                subtopicItemView5.setup(inflater, 2, 4);

                View layoutParentThree3 = row.findViewById(R.id.layoutParentThree);
                subtopicItemView subtopicItemView6 = layoutParentThree3.findViewById(R.id.subtopicItemView);
                subtopicItemView6.setup(inflater, 2, 4);
                break;

            default:
                // Other counts reuse the two-item center layout with no slot setup.
                row = inflater.inflate(R.layout.dashboard_subtopic_two_center, null, false);
                break;
        }
        return row;
    }

    /** Binds up to 3 items inside a SubtopicGroupViewHolder. */
    public final void bindItems(SubtopicGroupViewHolder holder, ArrayList<ItemData> items)
    {
        // The items parameter shadows the field: these are one group's items, not the group list.
        // Groups with more than three items bind only the first three, and any slot the holder
        // returns as null is skipped.
        int size = items.size();
        if (size >= 1 && holder.getFirst() != null) bindItem(holder.getFirst(), items.get(0));
        if (size >= 2 && holder.getSecond() != null) bindItem(holder.getSecond(), items.get(1));
        if (size >= 3 && holder.getThird() != null) bindItem(holder.getThird(), items.get(2));
    }

    /** Binds image, text and click handler for a single item. */
    public final void bindItem(SubtopicViewHolder item, ItemData data)
    {
        // Every part is optional; a missing image, title or container just leaves that part unset.
        if (item == null) return;

        if (item.getImage() != null) {
            item.getImage().setImageResource(data.getImageRes());
        }

        if (item.getTitleText() != null) {
            item.getTitleText().setText(data.getTitle());
        }

        if (item.getContainer() != null) {
            if (!group.isHidden()) item.getContainer().setVisibility(View.INVISIBLE);
            // The handler captures the topic's type and this item's flag and passes both to the
            // listener on click.
            new ClickHelper(item.getContainer(), true).attach(createClickHandler(group.getType(), data.getFlag()));
        }
    }

    /**
     * Forwards clicks to the external listener, or shows the access dialog
     * for flag 8 when the course cannot be accessed.
     */
    public final ClickHelper.ClickListener createClickHandler(final int layoutType, final int flag)
    {
        return new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // Clicks are ignored while the debounce is active or while no listener is set.
                if (!clickEnabled || clickListener == null)
                    return false;

                // Items with flag 8 first check course access for the current language id. Without
                // access, a two-button dialog is shown instead, and neither the listener call nor
                // the debounce happens.
                if (flag == 8 && !SubscriptionManager.getInstance(context).canAccessCourse(AppUtils.getLanguageId2(context))) {
                    SimpleDialog dialog = new SimpleDialog(context);
                    dialog.showSimple(context.getResources().getString(R.string.wo_re_d_t), context.getResources().getString(R.string.wo_re_d_m),
                            context.getResources().getString(R.string.vo_fa_di_n), context.getResources().getString(R.string.vo_fa_di_y), true);
                    dialog.setCallback(new SimpleDialog.DialogCallback()
                    {
                        @Override
                        public boolean onPositive()
                        {
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            // The negative button posts NavigationEvent(3) on the default
                            // EventBus; the positive button takes no action of its own.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(3));
                            return false;
                        }
                    });
                } else {
                    clickListener.onItemClick(v, layoutType, flag);
                    // clickEnabled is a field of the builder shared by every item's handler, so
                    // one forwarded click blocks all items for 500 ms. For example, a tap on
                    // another item 200 ms later is dropped.
                    clickEnabled = false;

                    // Ignore further clicks for a short time
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            clickEnabled = true;
                        }
                    }, 500);
                }

                return false;
            }
        };
    }

    // Click listener for external callback
    public ClickListener clickListener;
    /**
     * Starts true and is cleared for 500 ms after each forwarded click.
     */
    public boolean clickEnabled = true;
    public void setClickListener(ClickListener l) { this.clickListener = l; }

    /**
     * The listener receives the clicked view, the topic type as group and the item's flag as item.
     */
    public interface ClickListener
    {
        void onItemClick(View view, int group, int item);
    }
}
