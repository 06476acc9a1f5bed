package app.review3;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by view holders that are told when a drag selects them
 * and when they are released again.
 */
public interface ItemSelectionListener {
    /**
     * SwipeCallback calls this for every non-idle action state.
     */
    void onItemSelected(RecyclerView.ViewHolder itemViewHolder);

    /**
     * Called after clearView so the holder can restore its idle look.
     */
    void onItemClear(RecyclerView.ViewHolder itemViewHolder);
}
