/*
 * Keeps a page index alongside a RecyclerView. scrollToPosition and smoothScrollToPosition hand
 * the scroll to RecyclerView and then record the position through changePage, which notifies each
 * registered listener with the old and new index. When singlePageFling is on and a
 * LinearLayoutManager and an adapter are set, a fling is replaced by a smooth scroll to the
 * neighbouring item in the fling's direction, which goes through the same changePage path.
 */
package com.norvotix.widgets.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RecyclerView that moves one page at a time and reports page changes. The current page is the
 * one last scrolled to; a fling moves at most one page when single-page fling is on.
 */
public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void onPageChanged(int oldPosition, int newPosition);
    }

    public final ArrayList<OnPageChangedListener> listeners = new ArrayList<>();
    public boolean singlePageFling;
    /**
     * Starts at 0 and is set only by changePage; it is never read back from what the layout
     * actually shows.
     */
    public int currentPosition = 0;

    public RecyclerViewPager(Context context) {
        super(context);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSinglePageFling(boolean singlePageFling) {
        this.singlePageFling = singlePageFling;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        changePage(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(position);
        changePage(position);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (singlePageFling && getLayoutManager() instanceof LinearLayoutManager && getAdapter() != null) {
            int velocity = ((LinearLayoutManager) getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL
                    ? velocityY : velocityX;
            // The sign of the velocity picks the neighbour: from page 3, a negative velocity gives
            // 2 and a positive one gives 4. A zero velocity gives 3 itself, so nothing scrolls.
            int target = currentPosition + (velocity > 0 ? 1 : velocity < 0 ? -1 : 0);
            if (target >= 0 && target < getAdapter().getItemCount() && target != currentPosition) {
                smoothScrollToPosition(target);
            }
            // Returns true even when the target is out of range, so the fling is consumed and the
            // list does not coast past the first or last item.
            return true;
        }
        return super.fling(velocityX, velocityY);
    }

    public final void changePage(int position) {
        // A repeat of the current position is dropped, so listeners only hear real changes; the
        // position is not range-checked here.
        if (position == currentPosition) {
            return;
        }
        int old = currentPosition;
        currentPosition = position;
        // Iterates over a copy so that a listener that adds or clears listeners during the
        // callback does not break the loop.
        for (OnPageChangedListener listener : new ArrayList<>(listeners)) {
            listener.onPageChanged(old, position);
        }
    }
}
