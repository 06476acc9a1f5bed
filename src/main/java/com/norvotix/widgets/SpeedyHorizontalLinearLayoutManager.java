/*
 * LinearLayoutManager whose smooth scrolls run at a speed set by the static scrollSpeed.
 * smoothScrollToPosition builds a LinearSmoothScroller whose time per pixel is scrollSpeed divided
 * by the screen density in dpi, then starts it toward the target position.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyHorizontalLinearLayoutManager extends LinearLayoutManager {

    /**
     * Milliseconds per inch, shared by every instance because it is static. At 3500 and 420 dpi
     * each pixel takes about 8.3 ms, so larger values scroll more slowly.
     */
    public static float scrollSpeed = 3500f;

    public SpeedyHorizontalLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SpeedyHorizontalLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // LinearSmoothScroller reads this as milliseconds per pixel when computing each
                // scroll segment's duration.
                return getScrollSpeed() / (float) displayMetrics.densityDpi;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return super.computeScrollVectorForPosition(targetPosition);
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);

    }

    public static float getScrollSpeed() {
        return scrollSpeed;
    }


}
