/*
 * Shows LetterChoice entries as letter buttons in a RecyclerView and reports taps by adapter
 * position. The caller keeps the list and maps each reported position back to its choice. Every
 * tap with a valid position is passed on, since no enabled state is checked here.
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

import alphabet.model.LetterChoice;

/**
 * The letters to choose a word's first letter from.
 */
public class LetterChoiceAdapter extends RecyclerView.Adapter<LetterChoiceAdapter.ViewHolder> {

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
     * Held by reference; the caller notifies the adapter after changing it.
     */
    public final ArrayList<LetterChoice> choices;
    public OnItemClickListener listener;

    public LetterChoiceAdapter(Context context, ArrayList<LetterChoice> choices) {
        this.context = context;
        this.choices = choices;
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
        // Only the letter text is bound, and the container keeps its inflated look.
        holder.letter.setText(String.valueOf(choices.get(position).getLetter()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than bind time, so it still matches
                // after items move.
                int pos = holder.getAdapterPosition();
                // The tap is dropped when no listener is set or the holder is being removed.
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return choices.size();
    }
}
