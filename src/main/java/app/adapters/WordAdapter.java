/*
 * Binds AnswerOption words as chips. Each row inflates the same alphabet_word_item layout as
 * RulesAdapter, shows the option's text and dims inactive options. Taps go to the
 * WordClickListener with the row's current position.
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

import app.model.AnswerOption;

/**
 * The word chips of a rules game. A used chip is dimmed; taps reach the listener with the chip's
 * view (word_btn) and position.
 */
public class WordAdapter extends RecyclerView.Adapter<WordAdapter.ViewHolder> {

    public interface WordClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.word_txt);
        }
    }

    public final Context context;
    public final ArrayList<AnswerOption> words;
    /**
     * May stay null; taps are then ignored rather than failing.
     */
    public WordClickListener listener;

    public WordAdapter(Context context, ArrayList<AnswerOption> words) {
        this.context = context;
        this.words = words;
    }

    public void setClickListener(WordClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_word_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.text.setText(words.get(position).getText());
        // Alpha is set on every bind in both branches, so a recycled row that was dimmed goes back
        // to 1.0 for an active option.
        holder.itemView.setAlpha(words.get(position).isActive() ? 1.0f : 0.4f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time so the index matches words even after items move; NO_POSITION
                // during a pending change drops the tap.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return words.size();
    }
}
