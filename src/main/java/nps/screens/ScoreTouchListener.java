/*
 * Turns touches on the score grid into cell positions for a SelectionListener. It intercepts every
 * event, finds the child under the finger and reports move events through onSelected and all other
 * events through onDeselected. It keeps the last position it hit so a touch outside all cells can
 * still report it.
 */
package nps.screens;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ScoreTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Stays -1 until the first touch over a cell, and then keeps the last cell hit even after the
     * finger leaves the row.
     */
    public int activePosition = -1;
    public SelectionListener listener;

    public ScoreTouchListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        // Intercepting everything sends every gesture to onTouchEvent, so the cells themselves get
        // no clicks.
        return true;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {

        View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        if (listener != null) {
            if (childView != null) {
                activePosition = recyclerView.getChildLayoutPosition(childView);

                // Example: pressing on 3 gives onDeselected(3), dragging to 5 gives onSelected(5),
                // and lifting on 5 gives onDeselected(5).
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    listener.onSelected(activePosition);
                } else {
                    listener.onDeselected(activePosition);
                }
            } else {
                // A finger outside every cell repeats the last position as deselected, so leaving
                // the row still reports the last score touched.
                if (activePosition != -1) {
                    listener.onDeselected(activePosition);
                }
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    public interface SelectionListener {
        void onSelected(int position);
        void onDeselected(int position);
    }
}
