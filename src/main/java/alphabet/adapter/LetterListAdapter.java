/*
 * Displays AlphabetLetter entries as read-only letter tiles in a RecyclerView. Each bound tile
 * shows its letter on the "true" background, and no click handling is attached. The list belongs
 * to the caller, so newly filed letters appear after the caller notifies the adapter.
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

import alphabet.model.AlphabetLetter;

/**
 * The letters already filed under vowels or consonants.
 */
public class LetterListAdapter extends RecyclerView.Adapter<LetterListAdapter.ViewHolder> {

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
     * Held by reference; the adapter only reads it.
     */
    public final ArrayList<AlphabetLetter> letters;

    public LetterListAdapter(Context context, ArrayList<AlphabetLetter> letters) {
        this.context = context;
        this.letters = letters;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_letter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.letter.setText(String.valueOf(letters.get(position).getLetter()));
        // Every tile gets the same background, set again on each bind, so recycled tiles all look
        // alike.
        holder.container.setBackgroundResource(R.drawable.rectangle_background_true);
    }

    @Override
    public int getItemCount() {
        // An empty list shows no tiles.
        return letters.size();
    }
}
