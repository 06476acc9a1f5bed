package app.review3;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener notified when the user starts dragging an item.
 */

public interface DragStartListener {
    /**
     * Receives the view holder whose item the user began dragging.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
