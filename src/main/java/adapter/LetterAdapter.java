/*
 * Binds a list of AdapterLetter items to letter buttons in a RecyclerView. Each bound button shows
 * its item's letter, carries its position as a tag, and is dimmed when the item is disabled. A tap
 * reaches the OnItemClickListener only for an enabled item at a valid position. The list belongs
 * to the caller, so the caller changes items and notifies the adapter to update the look.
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

import model.AdapterLetter;

/**
 * The letter buttons for filling the gaps of a row. Each button is tagged with its position; a
 * used button takes no taps.
 */
public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.ViewHolder> {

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
     * Held by reference; the caller's changes appear after a notify call.
     */
    public final ArrayList<AdapterLetter> letters;
    public OnItemClickListener listener;

    public LetterAdapter(Context context, ArrayList<AdapterLetter> letters) {
        this.context = context;
        this.letters = letters;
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
        AdapterLetter item = letters.get(position);
        holder.letter.setText(String.valueOf(item.getLetter()));
        // The tag records the position at bind time and is only refreshed by a rebind. The click
        // handler reads the current position instead.
        holder.container.setTag(position);
        // Disabled items draw at 40% opacity but stay clickable; the check in onClick is what
        // blocks their taps.
        holder.container.setAlpha(item.isEnabled() ? 1.0f : 0.4f);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder may have moved since
                // binding. It is NO_POSITION while the item is being removed.
                int pos = holder.getAdapterPosition();
                // Enabled state is read again at tap time, so an item disabled after binding takes
                // no taps even before it is rebound.
                if (listener != null && pos != RecyclerView.NO_POSITION && letters.get(pos).isEnabled()) {
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return letters.size();
    }
}
