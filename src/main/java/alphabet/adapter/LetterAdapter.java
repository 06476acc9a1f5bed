/*
 * Binds MediaItem letters to buttons in a RecyclerView. Each adapter shows either every letter's
 * upper-case form or the form from getLetterD. The list belongs to the caller and is held by
 * reference. A tap reports the position read at tap time to the OnLetterClickListener.
 */
package alphabet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.MediaItem;

/**
 * The letters to choose from for a word's gap, in capitals or small letters.
 */
public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.ViewHolder> {

    public interface OnLetterClickListener {
        void onLetterClick(View view, int position);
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
    public final ArrayList<MediaItem> letters;
    /**
     * Fixed at construction, so showing the other case needs a new adapter.
     */
    public final boolean upperCase;
    public OnLetterClickListener listener;

    public LetterAdapter(Context context, ArrayList<MediaItem> letters, boolean upperCase) {
        this.context = context;
        this.letters = letters;
        this.upperCase = upperCase;
    }

    public void setOnLetterClickListener(OnLetterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_letter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MediaItem item = letters.get(position);
        holder.letter.setText(String.valueOf(upperCase ? item.getUpperCase() : item.getLetterD()));
        // The listener sits on the whole item view, and no letter is disabled here: every tap with
        // a valid position is reported.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder may have moved since
                // binding.
                int pos = holder.getAdapterPosition();
                // The tap is dropped when no listener is set or the holder has no adapter
                // position.
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onLetterClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return letters.size();
    }
}
