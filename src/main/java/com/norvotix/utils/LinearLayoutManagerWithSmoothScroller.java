/*
 * A linear layout manager whose smooth scroll first measures the distance to the target from the
 * first visible item, storing it in shared fields, then runs an inner scroller that reads those
 * fields. The scroller snaps the target to the start, takes its speed from the screen density and
 * its direction from computeScrollDistance. measureScroll must run before the scroller starts,
 * which smoothScrollToPosition arranges.
 */
package com.norvotix.utils;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager
{
    /**
     * scrollOffset, rangeHeight and positionDelta are written by measureScroll and read by the
     * scroller through the static getters.
     */
    public int scrollOffset;
    public int rangeHeight;
    public int positionDelta;

    protected LinearLayoutManagerWithSmoothScroller()
    {
        super(null);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        // Measuring comes first because the scroller built next reads the fields it fills.
        measureScroll(recyclerView, position);
        RecyclerView.SmoothScroller smoothScroller = new ScrollToPositionSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);

        startSmoothScroll(smoothScroller);
    }

    public final int computeScrollDistance(int position)
    {
        // For example, position 4 below the first visible item, rangeHeight 300 and scrollOffset 0
        // give 1200; a target above it gives a negative value. rangeHeight is the summed height of
        // the whole range, not one item.
        int direction = position < findFirstVisibleItemPosition() ? -1 : 1;
        return direction * (position * rangeHeight - scrollOffset);
    }

    public void measureScroll(RecyclerView mRecyclerView, int position)
    {
        int firstVisible = 0;
        LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (lm != null)
        {
            firstVisible = lm.findFirstVisibleItemPosition();
        }

        // Absolute distance in positions; first visible 2 and target 5, in either order, give 3.
        positionDelta = Math.max(firstVisible, position) - Math.min(firstVisible, position);
        scrollOffset = mRecyclerView.getScrollY();
        int range = 0;
        // Sums measured heights of attached children from the lower position up to, but not
        // including, the higher one; with first visible 2, target 5 and children 120 pixels tall,
        // items 2, 3 and 4 give 360.
        for (int i = Math.min(firstVisible, position); i < Math.max(firstVisible, position); i++)
        {
            // Positions with no attached child are skipped and add no height.
            View child = lm != null ? lm.findViewByPosition(i) : null;
            if (child != null)
            {
                new StringBuilder().append(i).append(" ").append(child.getMeasuredHeight());
                range = range + child.getMeasuredHeight();
            }
        }

        // When nothing was summed, as when the target equals the first visible item, 300 is used
        // instead.
        rangeHeight = range == 0 ? 300 : range;
    }

    public class ScrollToPositionSmoothScroller extends LinearSmoothScroller
    {

        public ScrollToPositionSmoothScroller(Context context)
        {
            super(context);
        }

        @Override
        public int getVerticalSnapPreference()
        {
            return SNAP_TO_START;
        }

        @Override
        public float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
        {
            // The returned speed is 50 divided by the screen density in dpi; at 400 dpi that is
            // 0.125 ms per pixel.
            float ratio = (50f / displayMetrics.densityDpi);
            float res = 100f / getPositionDelta(LinearLayoutManagerWithSmoothScroller.this) / getRangeHeight(LinearLayoutManagerWithSmoothScroller.this);
            new StringBuilder().append("displayMetrics:   ").append(getRangeHeight(LinearLayoutManagerWithSmoothScroller.this)).append(" ").append(displayMetrics.heightPixels).append(" ").append(displayMetrics.ydpi).append(" ").append(ratio).append(" ").append(res);
            return ratio;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition)
        {
            // Only the y component is set; its sign, from computeScrollDistance, points the scroll
            // up or down.
            int yDelta = getScrollDistance(LinearLayoutManagerWithSmoothScroller.this, targetPosition);
            new StringBuilder().append("yDelta: ").append(yDelta);
            return new PointF(0, yDelta);
        }
    }

    public static int getScrollDistance(LinearLayoutManagerWithSmoothScroller slowlyManager, int targetPosition)
    {
        return slowlyManager.computeScrollDistance(targetPosition);
    }

    public static int getPositionDelta(LinearLayoutManagerWithSmoothScroller slowlyManager)
    {
        return slowlyManager.positionDelta;
    }

    public static int getRangeHeight(LinearLayoutManagerWithSmoothScroller slowlyManager)
    {
        return slowlyManager.rangeHeight;
    }
}
