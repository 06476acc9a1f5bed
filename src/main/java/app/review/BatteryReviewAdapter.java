/*
 * Lists batteries as checkable rows. Each row shows the battery's name, a count of its entries
 * worded for words or phrases according to the type passed in, and an image chosen by the
 * battery's level. Views are looked up on each bind because the holder keeps no references.
 * Tapping the row container toggles the check box on screen and reports the row's absolute adapter
 * position to the listener kept in a lazily created holder; the item's own checked flag is left
 * untouched.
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

import model.BatteryItem;

import java.util.ArrayList;

import app.util.ClickHelper;
import androidx.core.content.ContextCompat;

public class BatteryReviewAdapter extends RecyclerView.Adapter<BatteryReviewAdapter.BatteryViewHolder> {

    public final Context context;
    public LayoutInflater inflater;
    /**
     * Selects the count wording: 2 uses the words string, and every other value uses the phrase
     * string.
     */
    public int type;

    public ArrayList<BatteryItem> items;

    public BatteryReviewAdapter(Context context, int type, ArrayList<BatteryItem> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.type = type;
        items = list;
    }

    @NonNull
    @Override
    public BatteryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        return new BatteryViewHolder(inflater.inflate(R.layout.review_battery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final BatteryViewHolder holder, final int position) {
        View itemView = holder.itemView;
        final BatteryItem batteryItem = items.get(position);
        RelativeLayout container = itemView.findViewById(R.id.batteryContainer);
        TextViewCustom name = itemView.findViewById(R.id.titleTxt);
        TextViewCustom wordsCount = itemView.findViewById(R.id.countTxt);
        CheckBox checkBox = itemView.findViewById(R.id.batteryCheckBox);

        String word = "";
        // The count is the size of the battery's item list, passed as a string, so a battery
        // holding 12 entries gets "12" formatted into the chosen resource.
        if (type == 2) {
            word = context.getResources().getString(R.string.review_battery_words_item, String.valueOf(batteryItem.getItems().size()));
        } else {
            word = context.getResources().getString(R.string.review_battery_phrase_item, String.valueOf(batteryItem.getItems().size()));
        }
        // Final copy so the click callback below can reach the check box.
        final CheckBox finalCheckBox = checkBox;
        name.setText(String.valueOf(batteryItem.getName()));
        wordsCount.setText(word);
        checkBox.setChecked(batteryItem.isChecked());
        // The click target is the row's container view rather than the whole item view.
        ClickHelper alphabetHelper = new ClickHelper(container, true);
        alphabetHelper.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                finalCheckBox.toggle();
                // The listener is only called once setItemClickListener or ensureListenerHolder
                // has created the holder.
                if (listenerHolder != null) {
                    // Uses the holder's position at click time, not the position captured when the
                    // row was bound.
                    listenerHolder.getListener().onItemClick(holder.getAbsoluteAdapterPosition());
                }
                return false;
            }
        });
        ImageView image = itemView.findViewById(R.id.battery);
        // Only levels 3 to 6 set a background. Any other level clears the image's background.
        switch (batteryItem.getLevel()) {
            case 3:
                image.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_battery_level_1));
                break;
            case 4:
                image.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_battery_level_2));
                break;
            case 5:
                image.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_battery_level_3));
                break;
            case 6:
                image.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_battery_discharged));
                break;
            default:
                image.setBackground(null);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the list size as its type, so all rows share one view type.
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public BatteryListenerHolder listenerHolder;

    public interface BatteryItemClickListener {
        boolean onItemClick(int index);
    }

    public static class BatteryListenerHolder {
        public BatteryItemClickListener listener;
        public BatteryItemClickListener getListener() {
            return listener;
        }
        public BatteryItemClickListener setListener(BatteryItemClickListener listener) {
            this.listener = listener;
            return this.listener;
        }

    }

    public final BatteryListenerHolder ensureListenerHolder(){
        // Creates the holder on first use and returns that same instance on later calls.
        return listenerHolder == null ? listenerHolder = new BatteryListenerHolder() : listenerHolder;
    }

    public void setItemClickListener(BatteryItemClickListener listener) {
        ensureListenerHolder().setListener(listener);
    }

    public static class BatteryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds no view references; onBindViewHolder finds its views again on each bind.
         */
        public BatteryViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
