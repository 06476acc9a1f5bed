/*
 * Lets users reorder a FavoriteAdapter list by long-press drag, with swiping turned off. Moves are
 * allowed only between view types the adapter treats as interchangeable. View holders implementing
 * ItemSelectionListener are told when a drag picks them up and when it releases them.
 */
package app.review3;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.favorite.FavoriteAdapter;

/**
 * Used to handle touch events callback from the {@link ItemTouchHelper}.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {

    public final FavoriteAdapter adapter;

    public SwipeCallback(FavoriteAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass restores the item view's default drawing state before the holder resets
        // its own look.
        super.clearView(recyclerView, viewHolder);
        // Tell the view holder it's time to restore it's idle state
        if (viewHolder instanceof ItemSelectionListener) {
            ItemSelectionListener itemViewHolder =
                    (ItemSelectionListener) viewHolder;
            itemViewHolder.onItemClear(viewHolder);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // In a grid, items drag in all four directions and have no swipe flags. In a list,
            // drag is vertical only. START and END swipe flags are declared, but touch swipes
            // never start because isItemViewSwipeEnabled returns false. The flags are separate
            // bits, so adding them works the same as OR-ing them.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT + ItemTouchHelper.UP + ItemTouchHelper.DOWN + ItemTouchHelper.RIGHT, 0x00);
        } else {
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP + ItemTouchHelper.DOWN, ItemTouchHelper.START + ItemTouchHelper.END);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                               RecyclerView.ViewHolder target) {

        // Type 1 swaps only with type 1. Types 2 and 3 swap with each other and with themselves,
        // and any other type never moves. For example, dragging a type 2 item over a type 3 item
        // swaps them, while type 1 over type 2 is refused. Returning true tells ItemTouchHelper
        // the adapter already moved the items.
        if ((viewHolder.getItemViewType() == 1 && target.getItemViewType() == 1) ||
                (viewHolder.getItemViewType() == 2 && target.getItemViewType() == 2) ||
                (viewHolder.getItemViewType() == 3 && target.getItemViewType() == 3) ||
                (viewHolder.getItemViewType() == 2 && target.getItemViewType() == 3) ||
                (viewHolder.getItemViewType() == 3 && target.getItemViewType() == 2)) {
            adapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        } else
            return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // no swiping possible
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemSelectionListener) {
                ItemSelectionListener itemViewHolder =
                        (ItemSelectionListener) viewHolder;
                itemViewHolder.onItemSelected(viewHolder);
            }
        }
        // Called after the holder is notified, so the superclass still tracks the selection
        // change.
        super.onSelectedChanged(viewHolder, actionState);
    }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                boolean isCurrentlyActive) {

            // During a swipe, super.onChildDraw is skipped and nothing is drawn here.
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

}
