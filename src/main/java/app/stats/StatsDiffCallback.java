/*
 * Compares two ColorItem lists for RecyclerView's DiffUtil. Rows match when their ids are equal,
 * and their contents match when equals says so. For a matched row whose contents differ,
 * getChangePayload builds a partial-update payload. Before it compares, that method writes the old
 * item's colors and words into the new item as its previous values, so the new item carries both
 * states.
 */
package app.stats;

import android.os.Bundle;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

import app.model.ColorItem;

public class StatsDiffCallback extends DiffUtil.Callback {

    /**
     * Both lists are held by reference and indexed by the positions DiffUtil passes in.
     */
    public ArrayList<ColorItem> oldItems;
    public ArrayList<ColorItem> newItems;


    public StatsDiffCallback(ArrayList<ColorItem> oldItems, ArrayList<ColorItem> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }


    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        ColorItem oldItem = oldItems.get(oldItemPosition);
        ColorItem newItem = newItems.get(newItemPosition);

        Bundle diffBundle = new Bundle();

        // This runs before the checks and whatever they find, so the new item holds the old values
        // even when the method goes on to return null.
        newItem.setPreviousColors(oldItem.getColors());
        newItem.setPreviousWords(oldItem.getWords());

        int oldWords = oldItem.getWords();
        int oldColors[] = oldItem.getColors();
        int newColors[] = newItem.getColors();

        if (oldWords != newItem.getWords()) {
            diffBundle.putSerializable("newData", newItem);
        }


        // Only indices 0 to 2 are compared, so both color arrays need at least three entries. The
        // empty branch means those three are unchanged. Both checks write the same "newData" key,
        // so the bundle holds at most one entry, and a change in both words and colors gives the
        // same payload as a change in either.
        if (!(oldColors[0] != newColors[0] || oldColors[1] != newColors[1] || oldColors[2] != newColors[2])) {

        } else {
            diffBundle.putSerializable("newData", newItem);
        }

        // Returning null gives DiffUtil no payload, so the adapter gets a full rebind instead of a
        // partial one.
        if (diffBundle.size() == 0) {
            return null;
        }
        return diffBundle;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return (oldItems.get(oldItemPosition).getId() == newItems.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }


}
