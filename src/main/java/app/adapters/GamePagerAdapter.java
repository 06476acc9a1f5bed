/*
 * Shows the text of each GameItem on its own page inflated from alphabet_word_item, in the order
 * of the list passed to the constructor. The list is stored rather than copied, so the count
 * follows its current size, and changes appear once the adapter is notified.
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

import model.GameItem;

/**
 * The words to sort into rule or exception, one page each.
 */
public class GamePagerAdapter extends RecyclerView.Adapter<GamePagerAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.word_txt);
        }
    }

    public final Context context;
    public final ArrayList<GameItem> items;

    public GamePagerAdapter(Context context, ArrayList<GameItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_word_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only the item's text is bound; the page shows nothing else from the GameItem.
        holder.text.setText(items.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
