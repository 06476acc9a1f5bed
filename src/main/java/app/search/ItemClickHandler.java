/*
 * Handles a tap on a search result row. A tap on a row that is not the expanded one records its
 * sort key as the adapter's expandedPosition and tells the selection listener. A tap on the
 * expanded row clears expandedPosition and redraws that row in its collapsed form by hand,
 * repeating the top-row logic of SearchPhrasesAdapter.onBindViewHolder. The favourite and sound
 * icons get FavouriteToggleListener and LearnedToggleListener, which reach the adapter, entry and
 * holder through this handler's public fields.
 */
package app.search;

import android.text.TextUtils;
import android.view.View;

import com.norvotix.french6000.R;

import app.stats.search.ListedScoredEntry;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class ItemClickHandler implements ClickHelper.ClickListener {
    public final ListedScoredEntry item;
    public final int position;
    public final SearchPhrasesAdapter.NormalViewHolder holder;
    public final boolean isKnown;
    public final SearchPhrasesAdapter adapter;

    @Override
    public boolean onClick(View v) {
        // expandedPosition holds a sort key, not an adapter position, and -1 means no row is
        // expanded. This branch changes no views itself, so the expanded layout appears only when
        // the row is bound again with a matching key.
        if (adapter.expandedPosition != item.getSortKey()) {
            adapter.expandedPosition = item.getSortKey();

            if (adapter.selectionListener != null) {
                // Passes the adapter position, for example 4 for the fifth row, although the
                // interface names the parameter selectedCount.
                adapter.selectionListener.onSelectionChanged(position);
            }
        } else {
            // Detail layouts collapse and the top summary layouts reopen, matching the state
            // onBindViewHolder gives a row whose key differs from expandedPosition.
            adapter.expandedPosition = -1;
            holder.expandedOne.collapse();
            holder.expandedOneTop.expand();
            holder.expandedTwo.collapse();
            holder.expandedTwoTop.expand();

            // Favourite icons are shown and wired only when favourites are synced; otherwise both
            // are hidden and no toggle is attached.
            if (AppPreferences.isFavoritesSynced(adapter.context)) {
                holder.favouriteImageTop.setVisibility(View.VISIBLE);
                holder.favouriteImage.setVisibility(View.VISIBLE);
                // An id present in favouriteIds shows ic_favourite_off and a missing one shows
                // ic_favourite_on, the same mapping the adapter's bind uses.
                if (adapter.favouriteIds.contains(item.getSortKey())) {
                    holder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_off);
                    holder.favouriteImage.setImageResource(R.drawable.ic_favourite_off);
                } else {
                    holder.favouriteImageTop.setImageResource(R.drawable.ic_favourite_on);
                    holder.favouriteImage.setImageResource(R.drawable.ic_favourite_on);
                }

                new ClickHelper(holder.favouriteImageTop, true).setListener(new FavouriteToggleListener(this));
            } else {
                holder.favouriteImageTop.setVisibility(View.INVISIBLE);
                holder.favouriteImage.setVisibility(View.INVISIBLE);
            }


            // isKnown was computed at bind time from sound asset availability and is not rechecked
            // on this tap.
            if (isKnown) {
                holder.soundImageTop.setImageResource(R.drawable.ic_sound_top);

                new ClickHelper(holder.soundImageTop, true).setListener(new LearnedToggleListener(this));
            } else {
                holder.soundImageTop.setImageResource(R.drawable.ic_sound_top_playing);
            }


            if (adapter.isSameLanguage) {
                holder.searchTextOneTop.setVisibility(View.INVISIBLE);
                holder.searchTextTwoTop.setText(AppUtils.highlightText(adapter.searchQuery, adapter.transparentColor, adapter.markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
            } else {
                holder.searchTextOneTop.setText(item.buildHighlightedText(adapter.context, adapter.searchQuery, adapter.transparentColor, adapter.markColor));

                if (adapter.showTranslation && item.getHint() != null && !item.getHint().isEmpty()) {
                    holder.searchTextTwoTop.setText(TextUtils.concat(AppUtils.highlightMatch(adapter.searchQuery, adapter.transparentColor, adapter.markColor, item.getHint(), item.getCategory()), AppUtils.highlightColored(" (" + item.getTitle() + ") ", adapter.searchQuery, adapter.grayColor, adapter.markColor)));
                } else {
                    holder.searchTextTwoTop.setText(AppUtils.highlightText(adapter.searchQuery, adapter.transparentColor, adapter.markColor, item.getTitle(), item.getSubtitle(), item.getAltTitle()));
                }
            }
        }

        return false;
    }

    public ItemClickHandler(SearchPhrasesAdapter ctx, ListedScoredEntry item, int pos, SearchPhrasesAdapter.NormalViewHolder holder, boolean isKnown) {
        this.adapter = ctx;
        this.item = item;
        this.position = pos;
        this.holder = holder;
        this.isKnown = isKnown;
    }
}
