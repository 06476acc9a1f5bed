/*
 * Shows FavoriteItem entries as selectable rows with an image, a title and a checked or unchecked
 * state icon, backed by the caller's list, which it changes in place. Tapping a row flips that
 * item's selected flag and asks RecyclerView to rebind the row. It then counts the selected items
 * across the whole list and passes the item, that count and the position to the OnChooseListener.
 * The listener lives in a ChooseListenerHolder that setChooseListener creates lazily, so before
 * that call taps still toggle selection but report nothing.
 */
package app.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.favorite.FavoriteItem;
import app.util.ClickHelper;

public class FavoriteChooseAdapter extends RecyclerView.Adapter<FavoriteChooseAdapter.ChooseViewHolder> {

    private ArrayList<FavoriteItem> items;
    private LayoutInflater inflater;

    public FavoriteChooseAdapter(Context context, ArrayList<FavoriteItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public ChooseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ChooseViewHolder(inflater.inflate(R.layout.favorite_choose_adapter_item_game, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ChooseViewHolder holder, final int i) {
        final FavoriteItem item = items.get(holder.getAdapterPosition());

        // Each view is checked for null because findViewById returns null when the inflated layout
        // lacks that id.
        if (holder.getGameImage() != null)
            holder.getGameImage().setImageResource(item.getImageResId());

        if (holder.getTitle() != null)
            holder.getTitle().setText(item.getTitle());

        if (holder.getStateImage() != null)
            holder.getStateImage().setImageResource(item.isSelected() ? R.drawable.ic_choose_checked : R.drawable.ic_choose_unchecked);


        ClickHelper clickHelper = new ClickHelper(holder.itemView, true);
        clickHelper.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // The new value is the negation of the item captured at bind time, written to the
                // item at the holder's current position.
                items.get(holder.getAdapterPosition()).setSelected(!item.isSelected());
                // The changed item is passed as the payload of a partial rebind of this one row.
                notifyItemChanged(holder.getAdapterPosition(), items.get(holder.getAdapterPosition()));
                if(getHolderField() != null && getHolderField().getListener() != null){
                    // The count is taken after the toggle over the full list; for example flags
                    // true,false,true with index 1 tapped yield 3.
                    int selCount = 0;
                    for (int j = 0; j < items.size(); j++) {
                        if(items.get(j).isSelected())
                            selCount++;
                    }
                    getHolderField().getListener().onChooseItem(items.get(holder.getAdapterPosition()),
                            selCount,
                            holder.getAdapterPosition());
                }
                return false;
            }
        });
    }

    private ChooseListenerHolder getOrCreateHolder(){
        // Created on first use only, so getHolderField can return null until setChooseListener has
        // been called.
        return holder != null ? holder : (holder = new ChooseListenerHolder());
    }

    private ChooseListenerHolder getHolderField() {
        return holder;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position becomes its own view type, so holders are reused only for the same
        // position.
        return position;
    }


    ChooseListenerHolder holder;

    public void setChooseListener(OnChooseListener listener){
        getOrCreateHolder().setListener(listener);
    }

    public interface OnChooseListener{
        void onChooseItem(FavoriteItem item, int selectCount, int position);
    }

    public static class ChooseListenerHolder {
        private OnChooseListener listener;

        public OnChooseListener getListener(){
            return listener;
        }

        public OnChooseListener setListener(OnChooseListener listener){
            return this.listener = listener;
        }
    }

    public static class ChooseViewHolder extends RecyclerView.ViewHolder {

        private ImageView gameImage, stateImage;
        private TextView title;


        public ChooseViewHolder(View view) {
            super(view);

            gameImage = view.findViewById(R.id.gameImg);
            title = view.findViewById(R.id.titleTxt);
            stateImage = view.findViewById(R.id.stateImg);
        }

        public ImageView getGameImage() {
            return gameImage;
        }

        public TextView getTitle() {
            return title;
        }

        public ImageView getStateImage() {
            return stateImage;
        }
    }
}
