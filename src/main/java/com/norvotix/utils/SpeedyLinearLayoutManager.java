/*
 * A linear layout manager whose smooth scroll uses a scroller that takes its direction from the
 * manager itself and gives every scroll step the shortest duration, so smoothScrollToPosition
 * reaches the target almost at once.
 */
package com.norvotix.utils;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager
{
    /**
     * Returned as the per-pixel speed; the overridden time calculation does not use it.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext())
        {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition)
            {
                // Delegates to LinearLayoutManager, which gives a unit vector toward the target
                // relative to the first child, reversed when the layout is reversed.
                return SpeedyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            //This returns the milliseconds it takes to scroll one pixel.
            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
            {
                return MILLISECONDS_PER_INCH;
            }

            @Override
            public int calculateTimeForScrolling(int dx)
            {
                // The computed value is 0 for any dx; for example, 500 / 100 × 0 = 0, so each step is
                // given the shortest duration RecyclerView accepts with an interpolator.
                return Math.max(1, (int) (dx / 100f * 0f));
            }
        };
        // The target is set before starting, since a smooth scroller cannot start without a target
        // position.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
