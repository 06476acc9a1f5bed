/*
 * Toggles the tapped entry's sort key in the adapter's in-memory favourite set and in the
 * favourites store, then swaps the top favourite icon. ItemClickHandler registers it on a row it
 * has just collapsed.
 */
package app.search;

import android.view.View;

import com.norvotix.french6000.R;

import app.util.ClickHelper;

public class FavouriteToggleListener implements ClickHelper.ClickListener {
    public final ItemClickHandler handler;

    @Override
    public boolean onClick(View v) {
        // Membership in favouriteIds decides the direction of the toggle. The set is updated
        // before the store, so any later bind of this row already reads the new state.
        if (handler.adapter.favouriteIds.contains(handler.item.getSortKey())) {
            handler.adapter.favouriteIds.remove(handler.item.getSortKey());
            handler.holder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_on);
            handler.adapter.favouriteStore.removeItemLinks(3, handler.item.getSortKey());
        } else {
            handler.adapter.favouriteIds.add(handler.item.getSortKey());
            handler.holder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_off);
            handler.adapter.favouriteStore.addVocabulary(3, handler.item.getSortKey());
        }
        return false;
    }

    public FavouriteToggleListener(ItemClickHandler handler) {
        this.handler = handler;
    }
}
