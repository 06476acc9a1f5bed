/*
 * Shows answer options as tappable letter keys in a RecyclerView. Each row inflates
 * alphabet_letter_item and takes its text and active flag from the AnswerOption at that position.
 * Taps go to the LetterClickListener set through setClickListener, and lowerCase fixes the case
 * for the adapter's whole lifetime.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Locale;

import app.model.AnswerOption;

/**
 * The keys of the listen-and-write rules game, in small letters or capitals.
 */
public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.ViewHolder> {

    /**
     * Receives the tapped row view and its current adapter position, which indexes into letters.
     */
    public interface LetterClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom letter;

        public ViewHolder(View itemView) {
            super(itemView);
            letter = itemView.findViewById(R.id.letter_text);
        }
    }

    public final Context context;
    public final ArrayList<AnswerOption> letters;
    public final boolean lowerCase;
    public LetterClickListener listener;

    /**
     * The list is kept by reference, so changes the caller makes to it show only after the usual
     * notify calls on this adapter.
     */
    public LetterAdapter(Context context, ArrayList<AnswerOption> letters, boolean lowerCase) {
        this.context = context;
        this.letters = letters;
        this.lowerCase = lowerCase;
    }

    public void setClickListener(LetterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_letter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String text = letters.get(position).getText();
        // The stored text is recased on each bind with the default locale, so "a" shows as "A"
        // when lowerCase is false.
        holder.letter.setText(lowerCase ? text.toLowerCase(Locale.getDefault()) : text.toUpperCase(Locale.getDefault()));
        // Inactive options stay clickable; only their alpha drops to 0.4.
        holder.itemView.setAlpha(letters.get(position).isActive() ? 1.0f : 0.4f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so a row moved
                // since binding still reports its current index; NO_POSITION, during a pending
                // removal or change, drops the tap.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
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
