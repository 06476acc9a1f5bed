// Stand-in (a small working replacement for the ChipsLayoutManager library, which no registry serves): a
// RecyclerView layout manager that flows its items ("chips") in rows, left to right, starting a new row when
// the next chip does not fit or the row holds maxViewsInRow chips. The row strategy places each row
// (default: left; fill view / fill space: extra room spread between / around the chips; center, center
// dense: centered), the gravity resolver places each chip vertically in its row, and the rows scroll
// vertically when they are taller than the view and scrolling is enabled.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out in rows: onLayoutChildren measures every item and groups them into rows, and
 * layoutRow places each row and returns its height. Those heights sum to contentHeight, which with
 * scrollOffset bounds scrolling. The Builder sets fields on one instance, which build() returns.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;
    public static final int STRATEGY_DEFAULT = 1;
    public static final int STRATEGY_FILL_VIEW = 2;
    public static final int STRATEGY_FILL_SPACE = 4;
    public static final int STRATEGY_CENTER = 5;
    public static final int STRATEGY_CENTER_DENSE = 6;

    private int childGravity = Gravity.CENTER_VERTICAL;
    private IChildGravityResolver gravityResolver;
    private boolean scrollingEnabled = true;
    private int maxViewsInRow = Integer.MAX_VALUE;
    /**
     * Orientation is only stored here: layout always flows in rows and scrolls vertically, while
     * the library lays chips in columns and scrolls horizontally under VERTICAL.
     */
    private int orientation = HORIZONTAL;
    private int rowStrategy = STRATEGY_DEFAULT;
    private boolean strategyForLastRow;
    private int scrollOffset;
    private int contentHeight;

    ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public int getMaxViewsInRow() {
        return maxViewsInRow;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            contentHeight = 0;
            scrollOffset = 0;
            return;
        }
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        List<List<View>> rows = new ArrayList<>();
        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        // Every item is fetched and laid out on each pass, and none is recycled off screen, unlike
        // the library, which lays out only the visible rows.
        for (int position = 0; position < itemCount; position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = width(view);
            boolean full = row.size() >= maxViewsInRow || (!row.isEmpty() && available > 0 && rowWidth + width > available);
            if (full) {
                rows.add(row);
                row = new ArrayList<>();
                rowWidth = 0;
            }
            row.add(view);
            rowWidth += width;
        }
        rows.add(row);

        int top = getPaddingTop();
        for (int r = 0; r < rows.size(); r++) {
            top += layoutRow(rows.get(r), top - scrollOffset, available, r == rows.size() - 1);
        }
        contentHeight = top + getPaddingBottom();
        int maxOffset = Math.max(0, contentHeight - getHeight());
        if (scrollOffset > maxOffset) {
            offsetChildrenVertical(scrollOffset - maxOffset);
            scrollOffset = maxOffset;
        }
    }

    /** Lays one row out at the given top; returns its height. */
    private int layoutRow(List<View> row, int top, int available, boolean lastRow) {
        int used = 0;
        int height = 0;
        for (View view : row) {
            used += width(view);
            height = Math.max(height, height(view));
        }
        int free = Math.max(0, available - used);
        boolean place = !lastRow || strategyForLastRow || rowStrategy == STRATEGY_CENTER || rowStrategy == STRATEGY_CENTER_DENSE;
        int start = 0;
        int gap = 0;
        if (place && free > 0) {
            if (rowStrategy == STRATEGY_CENTER || rowStrategy == STRATEGY_CENTER_DENSE) {
                start = free / 2;
            } else if (rowStrategy == STRATEGY_FILL_VIEW && row.size() > 1) {
                gap = free / (row.size() - 1);
            } else if (rowStrategy == STRATEGY_FILL_SPACE) {
                gap = free / (row.size() + 1);
                start = gap;
            }
        }
        int left = getPaddingLeft() + start;
        for (View view : row) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int position = getPosition(view);
            int gravity = gravityResolver != null ? gravityResolver.getItemGravity(position) : childGravity;
            int childHeight = height(view);
            int offset;
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    offset = 0;
                    break;
                case Gravity.BOTTOM:
                    offset = height - childHeight;
                    break;
                default:
                    offset = (height - childHeight) / 2;
                    break;
            }
            int childLeft = left + params.leftMargin;
            int childTop = top + offset + params.topMargin;
            layoutDecorated(view, childLeft, childTop, childLeft + getDecoratedMeasuredWidth(view),
                    childTop + getDecoratedMeasuredHeight(view));
            left += width(view) + gap;
        }
        return height;
    }

    private int width(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
    }

    private int height(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && contentHeight > getHeight();
    }

    /**
     * Only drag scrolling is handled. scrollToPosition keeps the LayoutManager default, which does
     * nothing, whereas the library scrolls to the position.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        int scrolled = target - scrollOffset;
        offsetChildrenVertical(-scrolled);
        scrollOffset = target;
        return scrolled;
    }

    public static class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        Builder() {
        }

        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver gravityResolver) {
            manager.gravityResolver = gravityResolver;
            return this;
        }

        public Builder setScrollingEnabled(boolean isScrollingEnabled) {
            manager.scrollingEnabled = isScrollingEnabled;
            return this;
        }

        public Builder setMaxViewsInRow(int maxViewsInRow) {
            if (maxViewsInRow < 1) {
                throw new IllegalArgumentException("maxViewsInRow should be positive, but is = " + maxViewsInRow);
            }
            manager.maxViewsInRow = maxViewsInRow;
            return this;
        }

        public Builder setOrientation(int orientation) {
            if (orientation != HORIZONTAL && orientation != VERTICAL) {
                return this;
            }
            manager.orientation = orientation;
            return this;
        }

        public Builder setRowStrategy(int rowStrategy) {
            manager.rowStrategy = rowStrategy;
            return this;
        }

        public Builder withLastRow(boolean withLastRow) {
            manager.strategyForLastRow = withLastRow;
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }
}
