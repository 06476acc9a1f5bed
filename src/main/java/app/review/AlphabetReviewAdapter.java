/*
 * Shows alphabet letters as a checkable list. Each row shows the letter in both cases, a title
 * built from the upper-case letter, and a check box set from the item's checked flag. Tapping a
 * row flips only the on-screen check box, then reports the row's adapter position to the listener
 * registered through setItemClickListener, which lives in a lazily created holder. The item
 * objects are never changed here, so keeping the checked state in the list is left to that
 * listener.
 */
package app.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import model.AlphabetItem;

import java.util.ArrayList;

import app.util.ClickHelper;

public class AlphabetReviewAdapter extends RecyclerView.Adapter<AlphabetReviewAdapter.AlphabetViewHolder> {

    public final Context context;
    public LayoutInflater inflater;

    public ArrayList<AlphabetItem> items;

    public AlphabetReviewAdapter(Context context, ArrayList<AlphabetItem> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        items = list;
    }

    @NonNull
    @Override
    public AlphabetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        return new AlphabetViewHolder(inflater.inflate(R.layout.alphabet_abc_review_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final AlphabetViewHolder holder, int position) {

        View itemView = holder.itemView;
        // Reads the item by the holder's current adapter position rather than by the position
        // argument.
        final AlphabetItem alphabetItem = items.get(holder.getAdapterPosition());
        // Joins the two case forms, so an item with A and a shows "Aa".
        final String letter = alphabetItem.getUpperCaseLetter() + alphabetItem.getLowerCaseLetter();
        holder.letterLogo.setText(letter);
        holder.title.setText(context.getResources().getString(R.string.review_alphabet_rules_item_title, alphabetItem.getUpperCaseLetter()));
        holder.checkBox.setChecked(alphabetItem.isChecked());

        ClickHelper alphabetHelper = new ClickHelper(itemView, true);
        alphabetHelper.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Only the check box view is toggled; the item's checked flag keeps the value it
                // was bound with until the listener updates it.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                // No callback fires until setItemClickListener or ensureListenerHolder has created
                // the holder.
                if (listenerHolder != null) {
                    listenerHolder.getListener().onItemClick(holder.getAdapterPosition());
                }
                return false;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the same value, the list size, for every position, so all rows share one view
        // type.
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AlphabetListenerHolder listenerHolder;

    public interface AlphabetItemClickListener {
        boolean onItemClick(int index);
    }

    public static class AlphabetListenerHolder {
        public AlphabetItemClickListener listener;
        public AlphabetItemClickListener getListener() {
            return listener;
        }
        public AlphabetItemClickListener setListener(AlphabetItemClickListener listener) {
            this.listener = listener;
            return this.listener;
        }

    }

    public final AlphabetListenerHolder ensureListenerHolder(){
        // Creates the holder on the first call and returns that same instance afterwards.
        return listenerHolder == null ? listenerHolder = new AlphabetListenerHolder() : listenerHolder;
    }

    public void setItemClickListener(AlphabetItemClickListener listener) {
        ensureListenerHolder().setListener(listener);
    }

    public static class AlphabetViewHolder extends RecyclerView.ViewHolder {

        public TextView letterLogo;
        public TextView title;
        public CheckBox checkBox;

        public AlphabetViewHolder(@NonNull View itemView) {
            super(itemView);
            letterLogo = itemView.findViewById(R.id.letterLogoTxt);
            title = itemView.findViewById(R.id.titleTxt);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

}
