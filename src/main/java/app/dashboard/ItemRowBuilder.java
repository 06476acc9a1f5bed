/*
 * Builds and refreshes the row views of one dashboard section inside a given container.
 * buildSectionLayout is the entry point: it reuses the rows already in the container when their
 * count and last-row item count still match the model, and otherwise rebuilds them all. Each row
 * is inflated by createItemView, which picks a phone or tablet layout from the row's item count
 * and its neighbours, and gives every item view a style from computeItemStyle. bindRow then fills
 * each item through bindItemProgress with progress values, colours, lock state, titles and a click
 * handler that forwards to the listener. Colours and subscription status are read once in the
 * constructor.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import model.DashboardTopic;
import model.ItemModel;
import model.ItemRow;

import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.subtopicItemView;

import app.ui.holder.SubtopicGroupViewHolder;
import app.ui.holder.SubtopicViewHolder;

import app.progress.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.util.AppUtils;
import app.util.ClickHelper;

/**
 * Build the layout depending on the item type.
 * A state of -146 always gets style type 5.
 */


public class ItemRowBuilder {

    public final Context context;
    public final LayoutInflater inflater;

    public final LinearLayout container;
    /**
     * Selects colours, backgrounds, item style and binding path. Values 1, 2 and 3 have their own
     * cases; any other value gets the transparent defaults and style type 3.
     */
    public final int displayMode;

    public final DashboardTopic section;
    /**
     * Taken from section once at construction, and every layout and bind decision indexes into it.
     * buildSectionLayout reads its last element, so it must not be empty when a container is
     * given.
     */
    public final ArrayList<ItemRow> rows;

    /**
     * Read when a click happens, not when views are bound, so it can be set after building; while
     * it is null, clicks do nothing.
     */
    public ItemClickListener listener;

    /**
     * Forwarded to the click listener. It also feeds computeItemStyle, where section 0 keeps style
     * 1 in display mode 1.
     */
    public final int sectionPosition;
    /**
     * Read from the portrait_only bool resource. When true every row uses inflatePhoneLayout,
     * otherwise inflateSubtopicLayout.
     */
    public final boolean isPortrait;

    //backgrounds and colors
    public final int bgDefaultOne, bgSelectedOne, bgWordsColor;
    public final int bgDefaultTwo, bgSelectedTwo, bgColorTwo;
    public final int whiteColor;
    /**
     * Ring colours returned by pickProgressColor once progress reaches 1, one per display mode;
     * all three come from the same colour resource.
     */
    public final int marginMaxOne, marginMaxTwo, marginMaxThree;

    public final int bgDefaultThree, bgSelectedThree, bgColorThree;

    /**
     * With 3, buildSectionLayout shows the bottom spacer at 100 px height. With 5, each row's
     * bottomImg gets the action bar bottom size as its bottom margin.
     */
    public final int variant;

    /**
     * Chooses between startProgressAnimation and refreshProgress each time a ring is bound.
     */
    public boolean animateProgress;
    /**
     * Outside display mode 1, titles get a text size of density × 0.8.
     */
    public final float density;
    /**
     * When true, the lock icon is hidden in display mode 1 whatever the locked flags say.
     */
    public boolean hideIndicators;

    public ItemRowBuilder(Context context, LayoutInflater inflater, LinearLayout container, int displayMode, DashboardTopic section, int sectionPosition, float density, int variant, boolean animateProgress) {
        this.context = context;
        this.inflater = inflater;
        this.container = container;
        this.displayMode = displayMode;

        this.section = section;
        this.rows = section.getRows();

        this.sectionPosition = sectionPosition;
        this.isPortrait = context.getResources().getBoolean(R.bool.portrait_only);

        this.density = density;
        this.variant = variant;

        //set default backgrounds (drawable resource ids) and colors
        this.bgDefaultOne = R.drawable.bg_dashboard_item_default;
        this.bgSelectedOne = R.drawable.bg_dashboard_item_selected;
        this.bgWordsColor = context.getResources().getColor(R.color.words_bg);

        this.bgDefaultTwo = R.drawable.bg_dashboard_item_default;
        this.bgSelectedTwo = R.drawable.bg_dashboard_item_selected;
        this.bgColorTwo = context.getResources().getColor(R.color.words_bg);

        this.whiteColor = context.getResources().getColor(R.color.white);
        this.marginMaxOne = context.getResources().getColor(R.color.words_margin_max);
        this.marginMaxTwo = context.getResources().getColor(R.color.words_margin_max);
        this.marginMaxThree = context.getResources().getColor(R.color.words_margin_max);

        this.bgDefaultThree = R.drawable.bg_dashboard_item_default;
        this.bgSelectedThree = R.drawable.bg_dashboard_item_selected;
        this.bgColorThree = context.getResources().getColor(R.color.words_bg);
        this.animateProgress = animateProgress;

        // Read only here; nothing else in this class updates it.
        hideIndicators = SubscriptionManager.getInstance(context).isSubscribedTo(AppUtils.getLanguageId2(context));
    }

    /**
     * Returns the section's expandable layout, or null when container is null. A matching earlier
     * build is kept and only rebound; otherwise the container is cleared and filled with new row
     * views.
     */
    public ExpandableRelativeLayout buildSectionLayout() {
        ExpandableRelativeLayout content = null;

        if (container != null) {

            LinearLayout subitems = null;

            // A container that already has children is expected to hold the layout from an earlier
            // call, found by the expendableRelative id.
            if (container.getChildCount() > 0) {
                content = container.findViewById(R.id.expendableRelative);
                subitems = content.findViewById(R.id.subitems_container);
            }

            // Counts the item slots in the last existing row view: each of layoutParentOne,
            // layoutParentTwo and layoutParentThree found there adds one.
            int count = 0;
            View tempParentOne = null, tempParentTwo = null, tempParentThree = null;

            if (subitems != null && subitems.getChildCount() > 0) {
                tempParentOne = subitems.getChildAt(subitems.getChildCount() - 1).findViewById(R.id.layoutParentOne);
            }
            if (tempParentOne != null) {
                count++;
            }

            if (subitems != null && subitems.getChildCount() > 0) {
                tempParentTwo = subitems.getChildAt(subitems.getChildCount() - 1).findViewById(R.id.layoutParentTwo);
            }
            if (tempParentTwo != null) {
                count++;
            }

            if (subitems != null && subitems.getChildCount() > 0) {
                tempParentThree = subitems.getChildAt(subitems.getChildCount() - 1).findViewById(R.id.layoutParentThree);
            }
            if (tempParentThree != null) {
                count++;
            }

            // Only the last row is compared. If it was built with two slots (count 2) and the
            // model's last row now has one item, hasDifference is true and the whole section is
            // rebuilt.
            boolean hasDifference = count != rows.get(rows.size() - 1).getItems().size();

            if (sectionPosition == 0) {
                new StringBuilder().append(hasDifference).append(" ").append(count).append(" ").append(rows.get(rows.size() - 1).getItems().size());
            }

            // Any missing view, a different row count or a changed last row forces a full rebuild.
            // For example, 4 existing row views against 5 model rows rebuilds everything.
            if (content == null || subitems == null || subitems.getChildCount() != rows.size() || hasDifference) {

                content = new ExpandableRelativeLayout(context);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setId(R.id.expendableRelative);

                subitems = new LinearLayout(context);
                subitems.setOrientation(LinearLayout.VERTICAL);
                subitems.setId(R.id.subitems_container);

                // The new layout becomes the container's only child, which is what the lookup on
                // the next call relies on.
                container.removeAllViews();
                container.addView(content, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Rows are created in order. Each inflation reads neighbouring rows' types from
                // the full list, so every index sees the complete model.
                for (int i = 0; i < rows.size(); i++) {
                    View child = createItemView(i);

                    subitems.addView(child, i);
                    bindRow(new SubtopicGroupViewHolder(child), rows.get(i), i);
                }

                content.addView(subitems, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Spacer with the transparency drawable, zero height and invisible unless variant
                // is 3.
                View bottomView = new View(context);
                bottomView.setBackground(ContextCompat.getDrawable(context, R.drawable.item_transparency));
                bottomView.setVisibility(View.INVISIBLE);
                bottomView.setId(R.id.bottomView);
                content.addView(bottomView, RelativeLayout.LayoutParams.MATCH_PARENT, 0);

                RelativeLayout.LayoutParams bottomViewLayoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
                // Aligning its bottom edge to the subitems list means that, at 100 px in variant
                // 3, it overlays the bottom of the rows instead of adding space below them.
                bottomViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, subitems.getId());
                bottomView.setLayoutParams(bottomViewLayoutParams);

                if (variant == 3) {
                    bottomView.getLayoutParams().height = 100;
                    bottomView.setVisibility(View.VISIBLE);
                }
            } else {
                // update only what it's necessary

                for (int i = 0; i < rows.size(); i++) {

                    if (subitems.getChildAt(i) != null) {
                        bindRow(new SubtopicGroupViewHolder(subitems.getChildAt(i)), rows.get(i), i);
                    } else {
                        View child = createItemView(i);

                        subitems.addView(child, i);
                        bindRow(new SubtopicGroupViewHolder(child), rows.get(i), i);
                    }
                }
            }
        }

        return content;
    }

    /**
     * Inflates the row at position using the layout family chosen by isPortrait. A LinearLayout
     * root gets its children aligned top and centred horizontally.
     */
    public final View createItemView(int position) {
        View back;

        if (isPortrait) {
            back = inflatePhoneLayout(rows.get(position).getType(), position);
        } else {
            back = inflateSubtopicLayout(rows.get(position).getType(), position);
        }

        if (back instanceof LinearLayout) {
            ((LinearLayout) back).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }

        return back;
    }

    /**
     * Inflates portrait (phone) layout
     *
     * @param rowType Number of items in a row
     * @param pos     Position of row
     * @return Inflated view
     */
    public final View inflatePhoneLayout(int rowType, int pos) {

        View back;

        // rowType is the number of items in the row. Within each type the first matching branch
        // wins, so the order of the checks decides the layout when several conditions hold.
        switch (rowType) {
            case 1: {

                // Examples: with types [1], row 0 takes single_last even though it is also last.
                // With [2,1], row 1 is last after a two-item row and takes one_last_center. With
                // [2,1,1], row 1 is second from end before a one-item row and takes
                // one_center_except.
                if (pos == 0) {
                    //first row left item
                    back = inflater.inflate(R.layout.dashboard_phone_one_left_single_last, null, false);
                } else if (pos == rows.size() - 1) {
                    //last row left item
                    if (rows.get(pos - 1).getType() == 1) {
                        //last row left item with one in the row before
                        back = inflater.inflate(R.layout.dashboard_phone_one_left_last, null, false);
                    } else {
                        //last row item with more than one in the row before
                        back = inflater.inflate(R.layout.dashboard_phone_one_last_center, null, false);
                    }
                } else if (pos + 2 == rows.size() && rows.get(pos + 1).getType() == 1) {
                    //second from end row when the last row also has one item
                    back = inflater.inflate(R.layout.dashboard_phone_one_center_except, null, false);
                } else {
                    //all normal items in the middle
                    back = inflater.inflate(R.layout.dashboard_phone_one_center, null, false);
                }

                // Each case-1 layout is expected to contain layoutParentOne with a
                // subtopicItemView inside. Its style comes from the first item's state.
                subtopicItemView one = back.findViewById(R.id.layoutParentOne)
                        .findViewById(R.id.subtopicItemView);
                one.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(0).getState()));

            }
            break;

            case 2: {

                // Examples: [2] takes two_single_last. [2,x] row 0 takes two_first_end. [2,1,1]
                // row 0 takes two_first_except. [2,2,2] row 0 takes two_first_except_2. In
                // [2,2,2,1], row 1 is third from end before a one-item row and takes
                // two_center_except.
                if (pos == rows.size() - 1 && rows.size() == 1) {
                    //the only row
                    back = inflater.inflate(R.layout.dashboard_phone_two_single_last, null, false);
                } else if (pos == 0 && pos + 2 == rows.size()) {
                    //first row followed only by the last row
                    back = inflater.inflate(R.layout.dashboard_phone_two_first_end, null, false);
                } else if (pos == rows.size() - 1) {
                    //last row with two items
                    back = inflater.inflate(R.layout.dashboard_phone_two_last, null, false);
                } else if (pos + 2 == rows.size()) {
                    //second from end row
                    back = inflater.inflate(R.layout.dashboard_phone_two_center_end, null, false);
                } else if (pos == 0 && pos + 3 <= rows.size() && rows.get(1).getType() == 1 && rows.get(2).getType() == 1) {
                    //first row followed by two rows with one item
                    back = inflater.inflate(R.layout.dashboard_phone_two_first_except, null, false);
                } else if (pos == 0 && pos + 3 == rows.size()) {
                    //first row of three rows
                    back = inflater.inflate(R.layout.dashboard_phone_two_first_except_2, null, false);
                } else if (pos + 3 == rows.size() && rows.get(pos + 2).getType() == 1) {
                    //third from end row when the last row has one item
                    back = inflater.inflate(R.layout.dashboard_phone_two_center_except, null, false);
                } else if (pos == 0) {
                    //otherwise all first rows will be the same
                    back = inflater.inflate(R.layout.dashboard_phone_two_first, null, false);
                } else {
                    //all normal rows in the middle that will not be last or having exceptions on second from last
                    back = inflater.inflate(R.layout.dashboard_phone_two_center, null, false);
                }

                // A type-2 row model must hold at least two items, since indexes 0 and 1 are read.
                subtopicItemView one = back.findViewById(R.id.layoutParentOne)
                        .findViewById(R.id.subtopicItemView);
                one.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(0).getState()));

                subtopicItemView two = back.findViewById(R.id.layoutParentTwo)
                        .findViewById(R.id.subtopicItemView);
                two.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(1).getState()));

            }
            break;

            default:
            case 3: {
                // no phone layout for other row types; the two-item center layout is used without binding items
                back = inflater.inflate(R.layout.dashboard_phone_two_center, null, false);
            }
        }

        // bottomImg is optional in these layouts. When it exists, its parent must give it
        // LinearLayout params for the cast to succeed.
        if (variant == 5) {

            ImageView bottomImage = back.findViewById(R.id.bottomImg);
            if (bottomImage != null) {

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomImage.getLayoutParams();
                layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.action_bar_bottom_size);
                bottomImage.setLayoutParams(layoutParams);
            }
        }

        return back;
    }

    /**
     * Inflates landscape (tablet) layout
     *
     * @param rowType Number of items in a row
     * @param pos     Position of row
     * @return Inflated view
     */
    public final View inflateSubtopicLayout(int rowType, int pos) {

        View back;

        switch (rowType) {
            case 1: {

                // Row 0 takes the single layout. Otherwise a preceding two-item row selects
                // one_center, and a preceding row of any other type selects one_left.
                if (pos == 0) {
                    back = inflater.inflate(R.layout.dashboard_subtopic_one_left_single, null, false);
                } else if (rows.get(pos - 1).getType() == 2) {
                    back = inflater.inflate(R.layout.dashboard_subtopic_one_center, null, false);
                } else {
                    back = inflater.inflate(R.layout.dashboard_subtopic_one_left, null, false);
                }

                subtopicItemView one = back.findViewById(R.id.layoutParentOne)
                        .findViewById(R.id.subtopicItemView);
                one.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(0).getState()));

            }
            break;

            case 2: {

                // Examples: [2,1] row 0 takes two_first_except_1, [2,2] row 0 takes
                // two_first_except_2, and [2,3] row 0 falls to two_first. In [3,2,2], row 2 is
                // last after a two-item row and takes two_last_except.
                if (pos == rows.size() - 1 && rows.size() == 1) {
                    //the only row
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_single_last, null, false);
                } else if (pos == 0 && pos + 2 == rows.size() && rows.get(pos + 1).getType() == 1) {
                    //first row with two items and second row with one item
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_first_except_1, null, false);
                } else if (pos == 0 && pos + 2 == rows.size() && rows.get(pos + 1).getType() == 2) {
                    //first row with two items and second row with two items
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_first_except_2, null, false);
                } else if (pos == 0) {
                    //otherwise all first rows will be the same
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_first, null, false);
                } else if (pos == rows.size() - 1 && rows.get(pos - 1).getType() == 2) {
                    //last row; the row before has two in it
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_last_except, null, false);
                } else if (pos == rows.size() - 1) {
                    //last row with two items
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_last, null, false);
                } else if (pos + 2 == rows.size() && rows.get(pos + 1).getType() == 2) {
                    //second from end row; the last row has two in it
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_center_except_2, null, false);
                } else if (pos + 2 == rows.size() && rows.get(pos + 1).getType() == 1) {
                    //second from end row; the last row has one in it
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_center_except_1, null, false);
                } else {
                    //all normal rows in the middle that will not be last or having exceptions on second from last
                    back = inflater.inflate(R.layout.dashboard_subtopic_two_center, null, false);
                }

                subtopicItemView one = back.findViewById(R.id.layoutParentOne)
                        .findViewById(R.id.subtopicItemView);
                one.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(0).getState()));

                subtopicItemView two = back.findViewById(R.id.layoutParentTwo)
                        .findViewById(R.id.subtopicItemView);
                two.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(1).getState()));

            }
            break;

            case 3: {

                // Only the last row gets a different layout. The row model must hold three items,
                // since indexes 0 to 2 are read below.
                if (pos == rows.size() - 1) {
                    //last row with three items
                    back = inflater.inflate(R.layout.dashboard_subtopic_three_last, null, false);
                } else {
                    //all normal rows in the middle
                    back = inflater.inflate(R.layout.dashboard_subtopic_three_center, null, false);
                }

                subtopicItemView one = back.findViewById(R.id.layoutParentOne)
                        .findViewById(R.id.subtopicItemView);
                one.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(0).getState()));

                subtopicItemView two = back.findViewById(R.id.layoutParentTwo)
                        .findViewById(R.id.subtopicItemView);
                two.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(1).getState()));

                subtopicItemView three = back.findViewById(R.id.layoutParentThree)
                        .findViewById(R.id.subtopicItemView);
                three.setup(inflater, displayMode, computeItemStyle(rows.get(pos).getItems().get(2).getState()));
            }
            break;

            // No setup is called here, so item views in such rows get no style from
            // computeItemStyle.
            default: {
                // other row types use the two-item center layout without binding items
                back = inflater.inflate(R.layout.dashboard_subtopic_two_center, null, false);
            }
        }

        if (variant == 5) {

            ImageView bottomImage = back.findViewById(R.id.bottomImg);
            if (bottomImage != null) {

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomImage.getLayoutParams();
                layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.action_bar_bottom_size);
                bottomImage.setLayoutParams(layoutParams);
            }
        }

        return back;
    }

    /**
     * Gets color for progress view depending on display mode (wordsMode)
     *
     * @param progress Progress that reflects its size
     * @return color value in int
     */
    public final int pickProgressColor(float progress) {

        // Progress is a fraction where 1 or more counts as full. In modes 1 to 3, 0.6 gives white
        // and 1.0 gives that mode's max colour; other modes give transparent. bindItemProgress
        // passes the known plus inactive sum.
        switch (displayMode) {
            case 1: {
                if (progress >= 1f) {
                    return marginMaxOne;
                } else {
                    return whiteColor;
                }
            }

            case 2: {
                if (progress >= 1f) {
                    return marginMaxTwo;
                } else {
                    return whiteColor;
                }
            }

            case 3: {
                if (progress >= 1f) {
                    return marginMaxThree;
                } else {
                    return whiteColor;
                }
            }

            default:
                return context.getResources().getColor(R.color.transparent);
        }
    }

    /**
     * Gets color for background depending on display mode (wordsMode)
     *
     * @return color value in int
     */
    public final int getBackgroundColor() {
        // Colour behind the progress ring for the current mode, transparent outside modes 1 to 3.
        switch (displayMode) {
            case 1: {
                return bgWordsColor;
            }

            case 2: {
                return bgColorTwo;
            }

            case 3: {
                return bgColorThree;
            }

            default:
                return context.getResources().getColor(R.color.transparent);
        }
    }

    /**
     * Gets background drawable for item depending on state and display mode(wordsMode)
     *
     * @param state state of task
     * @return id of drawable
     */
    public final int getItemBackgroundRes(int state) {
        // Only state 2 picks the selected drawable. bindItemProgress passes either 2 or the row
        // type, so a two-item row also gets the selected drawable, while types 1 and 3 get the
        // default one.
        switch (displayMode) {
            case 1: {
                if (state == 2) {
                    return bgSelectedOne;
                } else {
                    return bgDefaultOne;
                }
            }

            case 2: {
                if (state == 2) {
                    return bgSelectedTwo;
                } else {
                    return bgDefaultTwo;
                }
            }

            case 3: {
                if (state == 2) {
                    return bgSelectedThree;
                } else {
                    return bgDefaultThree;
                }
            }

            default:
                return R.drawable.item_transparency;
        }
    }

    /**
     * Reassures proper item style depending on item state and display mode
     *
     * @param state State of a task
     * @return Style type
     */
    public final int computeItemStyle(int state) {

        // Style 1 is what remains when no rule below changes it.
        int styleType = 1;

        new StringBuilder().append(sectionPosition).append(" ").append(state);

        if (state == -146) {
            styleType = 5;
        } else {
            // In mode 1, style 2 is used except in section 0 or a special course, which keep 1.
            // Every other mode gives 3; state is not read on this path.
            switch (displayMode) {
                case 1: {
                    if (sectionPosition != 0 && !AppUtils.isSpecialCourse(context)) {
                        styleType = 2;
                    }
                }
                break;
                default:
                    styleType = 3;
                    break;
            }
        }

        return styleType;
    }

    /**
     * Binds item progress
     *
     * @param baseRowType the type of row
     * @param holder      Viewholder that holds item view
     * @param item        Model of item data
     * @param position    Position of item in list
     */
    public final void bindItemProgress(final int baseRowType, final SubtopicViewHolder holder, final ItemModel item, final int position) {

        // A null holder binds nothing. item must be non-null, since it is read without a check.
        if (holder != null) {

            boolean isEmpty = item.getExamples() == null || item.getExamples().isEmpty();

            if (holder.getHexImage() != null) {

                boolean showNormal = false;

                // position is the row index, so every item in a row gets the same choice. For
                // types [2,1,2], row 2 is last after a one-item row, so showNormal is true and its
                // items get the state-2 drawable.
                if (rows.size() == 1) {
                    showNormal = true; // if there is only one element
                } else if (rows.size() > 1 && position == rows.size() - 1) { // if it's last one
                    if (rows.get(rows.size() - 2).getType() == 1) {
                        showNormal = true; // the row before the last one has one item
                    } else if (rows.get(rows.size() - 2).getType() == 3) {
                        showNormal = true; // the row before the last one has three items
                    }
                }

                holder.getHexImage().setImageResource(getItemBackgroundRes(showNormal ? 2 : baseRowType));
            }

            //current progress
            float progressKnown = item.getProgress().getKnown();
            float progressInactive = progressKnown + item.getProgress().getInactive();
            float progressActive = item.getProgress().getActive() + progressKnown;

            //previous progress, the animation starts from it
            float lastProgressKnown = item.getProgress().getLastKnown();
            float lastProgressInactive = lastProgressKnown + item.getProgress().getLastInactive();
            float lastProgressActive = item.getProgress().getLastActive() + lastProgressKnown;

            // Writes the known plus inactive sum back to the model.
            item.getProgress().setTotalProgress(progressInactive);

            new StringBuilder().append("fmkrlemkfr").append(displayMode);
            new StringBuilder().append("progressIn: ").append(progressInactive).append(", progressAc: ").append(progressActive).append(", progressKn: ").append(progressKnown).append(" | lastProgressIn: ").append(lastProgressInactive).append(", lastProgressAc: ").append(lastProgressActive).append(", lastProgressKn: ").append(lastProgressKnown);
            new StringBuilder().append(baseRowType).append(" ").append(item.getTitle());

            // Single-segment ring: only the inactive sum is drawn, in the item's active colour,
            // and only it has a start value for the animation. The ring switches to the section's
            // completed colour once either sum reaches 1.
            if (displayMode == 1 && (isEmpty || AppUtils.isSpecialCourse(context))) {
                if (holder.getProgressBar() != null) {
                    holder.getProgressBar().setBackgroundColor(bgWordsColor);
                    holder.getProgressBar().setRingColor(progressInactive >= 1f || progressActive >= 1f ? section.getCompletedRingColor() : section.getRingColor());

                    holder.getProgressBar().setInactiveColor(item.getActiveColor());
                    holder.getProgressBar().setActiveColor(Color.TRANSPARENT);
                    holder.getProgressBar().setKnowColor(Color.TRANSPARENT);

                    holder.getProgressBar().setProgressInactive(progressInactive);
                    holder.getProgressBar().setProgressActive(0);
                    holder.getProgressBar().setProgressKnow(0);

                    holder.getProgressBar().setProgressInactiveFrom(lastProgressInactive);

                    if (animateProgress) {
                        holder.getProgressBar().startProgressAnimation(800);
                    } else {
                        holder.getProgressBar().refreshProgress();
                    }
                }
            } else {
                // Three-segment ring with its own start values for each part. In mode 1 the active
                // segment is given the inactive sum, so the two cover the same span.
                if (holder.getProgressBar() != null) {
                    holder.getProgressBar().setBackgroundColor(getBackgroundColor());
                    holder.getProgressBar().setRingColor(pickProgressColor(progressInactive));

                    holder.getProgressBar().setInactiveColor(item.getInactiveColor());
                    holder.getProgressBar().setActiveColor(item.getActiveColor());
                    holder.getProgressBar().setKnowColor(item.getKnowColor());

                    holder.getProgressBar().setProgressInactive(progressInactive);
                    holder.getProgressBar().setProgressActive(displayMode == 1 ? progressInactive : progressActive);
                    holder.getProgressBar().setProgressKnow(progressKnown);

                    holder.getProgressBar().setProgressInactiveFrom(lastProgressInactive);
                    holder.getProgressBar().setProgressActiveFrom(lastProgressActive);
                    holder.getProgressBar().setProgressKnowFrom(lastProgressKnown);

                    if (animateProgress) {
                        holder.getProgressBar().startProgressAnimation(800);
                    } else {
                        holder.getProgressBar().refreshProgress();
                    }
                }
            }

            if (displayMode == 1) {
                if (holder.getLockedImage() != null) {
                    //only for display mode one
                    holder.getLockedImage().setVisibility(hideIndicators || !section.isLocked() && !item.isLocked() ? View.INVISIBLE : View.VISIBLE);
                    // Alpha is only set when the layout also has a lock icon.
                    if (holder.getProgressContainer() != null) {
                        holder.getProgressContainer().setAlpha(section.isLocked() || item.isLocked() ? 0.5f : 1);
                    }
                }

                if (holder.getTitleText() != null) {
                    holder.getTitleText().setText(item.getTitle());
                }

                if (holder.getExamplesText() != null) {
                    holder.getExamplesText().setTextHtml(item.getExamples());
                }

            } else {

                if (holder.getImage() != null) {
                    holder.getImage().setImageResource(item.getImageRes());
                }

                if (holder.getTitleText() != null) {
                    holder.getTitleText().setText("");
                    holder.getTitleText().setNewTextSize(density * 0.8f);
                    holder.getTitleText().setText(item.getTitle());
                }
            }

            if (holder.getContainer() != null) {

                // INVISIBLE keeps the view's space in the layout, unlike GONE, so hidden items do
                // not shift their neighbours.
                if (!section.isVisible()) {
                    holder.getContainer().setVisibility(View.INVISIBLE);
                }

                // A new handler is attached on every bind. The position it reports is the row
                // index, not the item's place within the row.
                new ClickHelper(holder.getContainer(), true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(holder.getContainer(), section.getIndex(), section.getTitle(), sectionPosition, position, item);
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Generic function to bind mapped views to item; binds progress and click listener
     *
     * @param holder Viewholder of group
     * @param item   Model of group
     * @param pos    Position of row
     */
    public final void bindRow(SubtopicGroupViewHolder holder, ItemRow item, int pos) {
        // The row type is the number of items bound. Type 2 binds the first and second holders
        // when present, and type 0 or below binds nothing; itemData must hold at least that many
        // entries.
        int baseRowType = item.getType();
        ArrayList<ItemModel> itemData = item.getItems();

        if (baseRowType >= 1 && holder.getFirst() != null) {
            bindItemProgress(baseRowType, holder.getFirst(), itemData.get(0), pos);
        }

        if (baseRowType >= 2 && holder.getSecond() != null) {
            bindItemProgress(baseRowType, holder.getSecond(), itemData.get(1), pos);
        }

        if (baseRowType >= 3 && holder.getThird() != null) {
            bindItemProgress(baseRowType, holder.getThird(), itemData.get(2), pos);
        }
    }

    /**
     * Receives the tapped container plus the section's index, title and position, the row
     * position, and the item model.
     */
    public interface ItemClickListener {
        void onItemClick(View caller, int sectionIndex, String sectionTitle, int sectionPosition, int subtopicPosition, ItemModel item);
    }

    /**
     * Can be called before or after building, since clicks read the field at tap time.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
