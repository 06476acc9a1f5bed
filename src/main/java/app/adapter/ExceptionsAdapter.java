/*
 * Lists RuleItem exceptions, adding each item's transcription between slashes when it has one. The
 * row at activePosition is highlighted, and row taps go to an optional listener. The owner moves
 * the highlight with setActivePosition, which rebinds every row so at most one row stays
 * highlighted.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.RuleItem;

/**
 * The exceptions to a rule, each word with its transcription; a tap plays the word. The word
 * playing (the active position, -1 for none) is shown on the right colour.
 */
public class ExceptionsAdapter extends RecyclerView.Adapter<ExceptionsAdapter.ViewHolder> {

    public interface OnItemClickListener {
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
    public final ArrayList<RuleItem> exceptions;
    public OnItemClickListener listener;
    /**
     * -1 matches no position, so no row is highlighted.
     */
    public int activePosition = -1;

    public ExceptionsAdapter(Context context, ArrayList<RuleItem> exceptions) {
        this.context = context;
        this.exceptions = exceptions;
    }

    public void setActivePosition(int position) {
        activePosition = position;
        // A full rebind is used because both the old and the new highlighted row change
        // background.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_word_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        RuleItem item = exceptions.get(position);
        String transcription = item.getTranscription();
        // Example: text "femme" with transcription "fam" shows "femme  /fam/"; an empty
        // transcription shows the word alone.
        holder.text.setText(transcription.isEmpty() ? item.getText() : item.getText() + "  /" + transcription + "/");
        // The background is set on every bind, in both cases, because a recycled view still
        // carries the background it had before.
        holder.itemView.setBackgroundResource(position == activePosition ? R.drawable.rectangle_background_true : R.drawable.alphabet_rectangle_buttons_bg);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than taken from bind, since
                // rows can move after binding. NO_POSITION, given while the list is changing, is
                // ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return exceptions.size();
    }
}
