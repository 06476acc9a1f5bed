/*
 * Binds ListenItem tiles for a RecyclerView grid. Binding shows each item's letter and picks its
 * background from the enabled flag. A tap reaches the OnItemClickListener only when the item at
 * the tap-time position is still enabled. The list belongs to the caller, so marking a tile found
 * means changing the item and notifying the adapter.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import model.ListenItem;

/**
 * The tiles of the listen-and-find grid. A tile already found shows as found and takes no taps.
 */
public class ListenAdapter extends RecyclerView.Adapter<ListenAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextViewCustom letter;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.letter_container);
            letter = itemView.findViewById(R.id.letter_text);
        }
    }

    public final Context context;
    /**
     * Held by reference; the adapter never copies or changes it.
     */
    public final ArrayList<ListenItem> items;
    public OnItemClickListener listener;

    public ListenAdapter(Context context, ArrayList<ListenItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_letter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ListenItem item = items.get(position);
        holder.letter.setText(String.valueOf(item.getLetter()));
        // Enabled tiles get the button background, and found (disabled) tiles get the "true"
        // background.
        holder.container.setBackgroundResource(item.isEnabled() ? R.drawable.alphabet_rectangle_buttons_bg : R.drawable.rectangle_background_true);
        holder.container.setClickable(item.isEnabled());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, since the holder may have moved after binding.
                int pos = holder.getAdapterPosition();
                // The item's current state decides here, so a tile found after binding ignores
                // taps even before it is rebound.
                if (listener != null && pos != RecyclerView.NO_POSITION && items.get(pos).isEnabled()) {
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
