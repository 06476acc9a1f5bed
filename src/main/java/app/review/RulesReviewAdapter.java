/*
 * Presents review rules as checkable rows whose image, title, count text and check state come
 * straight from each item. Tapping a row container toggles the on-screen check box and passes the
 * row's adapter position to a listener kept in a lazily created holder, without changing the item
 * itself. Each position gets its own view type, so a holder is only reused for a row at the same
 * position.
 */
package app.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import model.ReviewItem;

import java.util.ArrayList;

import app.util.ClickHelper;

public class RulesReviewAdapter extends RecyclerView.Adapter<RulesReviewAdapter.RulesViewHolder> {

    public LayoutInflater inflater;

    public ArrayList<ReviewItem> items;

    public RulesReviewAdapter(Context context, ArrayList<ReviewItem> list) {
        inflater = LayoutInflater.from(context);
        items = list;
    }

    @NonNull
    @Override
    public RulesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        return new RulesViewHolder(inflater.inflate(R.layout.review_rules_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RulesViewHolder holder, int position) {
        View itemView = holder.itemView;
        // Looks the item up by the holder's current adapter position, not by the position
        // argument.
        final ReviewItem reviewItem = items.get(holder.getAdapterPosition());
        final RelativeLayout container = itemView.findViewById(R.id.rulesContainer);
        final ImageView image = itemView.findViewById(R.id.imageRule);
        final TextViewCustom title = itemView.findViewById(R.id.titleTxt);
        final TextViewCustom count = itemView.findViewById(R.id.countTxt);
        final CheckBox checkBox = itemView.findViewById(R.id.rulesCheckBox);
        image.setImageResource(reviewItem.getImageRes());
        checkBox.setChecked(reviewItem.isChecked());
        title.setText(reviewItem.getTitle());
        count.setText(reviewItem.getCountText());

        ClickHelper alphabetHelper = new ClickHelper(container, true);
        alphabetHelper.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Flips only the displayed check box; the item's checked flag keeps the value it
                // was bound with.
                checkBox.toggle();
                // No callback happens until setItemClickListener or ensureListenerHolder has
                // created the holder.
                if (listenerHolder != null) {
                    listenerHolder.getListener().onItemClick(holder.getAdapterPosition());
                }
                return false;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the type gives every row its own view type, so holders are
        // inflated per position instead of being shared across rows.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public RulesListenerHolder listenerHolder;

    public interface RulesItemClickListener {
        boolean onItemClick(int index);
    }

    public static class RulesListenerHolder {
        public RulesItemClickListener listener;
        public RulesItemClickListener getListener() {
            return listener;
        }
        public RulesItemClickListener setListener(RulesItemClickListener listener) {
            this.listener = listener;
            return this.listener;
        }

    }

    public final RulesListenerHolder ensureListenerHolder(){
        // Lazily creates the holder and hands back the same one on each later call.
        return listenerHolder == null ? listenerHolder = new RulesListenerHolder() : listenerHolder;
    }

    public void setItemClickListener(RulesItemClickListener listener) {
        ensureListenerHolder().setListener(listener);
    }

    public static class RulesViewHolder extends RecyclerView.ViewHolder {

        /**
         * Keeps no view references; views are found again on every bind.
         */
        public RulesViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
