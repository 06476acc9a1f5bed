/*
 * Shows a list of ReviewTime entries in a RecyclerView, one inflated row per entry with an icon, a
 * title, a formatted item count and a radio button that mirrors the entry's selected flag. Row
 * taps are routed through a lazily created CallbackHolder to the ItemCallback given to
 * setCallback; while no holder exists, taps are ignored.
 */
package app.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.util.ClickHelper;
import model.ReviewTime;

import java.util.ArrayList;

/**
 * RecyclerView adapter that lists review time entries.
 * Each row shows an icon, a title, an item count and a radio selection state;
 * mode 2 shows word counts, other modes phrase counts.
 */
public class ReviewTimeAdapter extends RecyclerView.Adapter<ReviewTimeAdapter.ReviewTimeViewHolder>
{
    public final Context context;
    /**
     * Stored as the caller's list reference, not a copy; rows read it by position on every bind,
     * so counts and bindings follow whatever the list holds at that moment.
     */
    public ArrayList<ReviewTime> items;
    /**
     * Null until getSelectionHolder or setCallback creates it; the click handler checks it before
     * dispatching.
     */
    public CallbackHolder selectionHolder;
    public LayoutInflater inflater;
    public int mode;

    public ReviewTimeAdapter(Context context, int type, ArrayList<ReviewTime> items)
    {
        this.context = context;
        this.mode = type;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ReviewTimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate a single review time row
        View view = inflater.inflate(R.layout.review_time_item, parent, false);
        return new ReviewTimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ReviewTimeViewHolder holder, int position)
    {
        View root = holder.itemView;

        // The count text is the size of the entry's item list turned into a string. For example,
        // an entry with 5 items in mode 2 formats the words resource with "5".
        ReviewTime currentItem = items.get(position);

        ImageView imageView = root.findViewById(R.id.imageCalendar);
        TextView titleTxt = (TextViewCustom) root.findViewById(R.id.titleTxt);
        TextView countTxt = (TextViewCustom) root.findViewById(R.id.countTxt);
        RelativeLayout container = root.findViewById(R.id.timeContainer);
        RadioButton checkbox = root.findViewById(R.id.timeRadioButton);
        // mode 2 counts words, any other mode counts phrases
        String count = mode == 2 ? context.getResources().getString(R.string.review_time_words_item, String.valueOf(currentItem.getItems().size())) : context.getResources().getString(R.string.review_time_phrase_item, String.valueOf(currentItem.getItems().size()));

        imageView.setBackground(androidx.core.content.ContextCompat.getDrawable(context, items.get(position).getIconRes()));
        titleTxt.setText(String.valueOf(currentItem.getTitle()));
        countTxt.setText(count);

        checkbox.setChecked(currentItem.isSelected());

        // A ClickHelper is attached on each bind. The position is read at tap time via
        // getAbsoluteAdapterPosition, not captured from the bind, so it matches the row's current
        // place even after the list has shifted.
        new ClickHelper(container, true).attach(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v) {
                if (selectionHolder != null) {
                    CallbackHolder.getCallback(selectionHolder).onItemClick(holder.getAbsoluteAdapterPosition());
                }
                return false;
            }
        });
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.size();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public static class ReviewTimeViewHolder extends RecyclerView.ViewHolder
    {
        public ReviewTimeViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Creates the holder once and returns the same instance afterwards, so setCallback and the
     * bind-time check work on one shared object.
     */
    public final CallbackHolder getSelectionHolder()
    {
        if (selectionHolder != null) return selectionHolder;
        selectionHolder = new CallbackHolder();
        return selectionHolder;
    }

    public void setCallback(ItemCallback callback)
    {
        // Goes through getSelectionHolder so a holder exists before the callback is stored.
        CallbackHolder.setCallback(getSelectionHolder(), callback);
    }

    public interface ItemCallback
    {
        boolean onItemClick(int position);
    }

    public static class CallbackHolder
    {
        public ItemCallback callback;

        public static ItemCallback getCallback(CallbackHolder inst)
        {
            return inst.callback;
        }

        /**
         * Assigns the callback and returns it; a later call overwrites the earlier one.
         */
        public static ItemCallback setCallback(CallbackHolder inst, ItemCallback callback)
        {
            return inst.callback = callback;
        }
    }
}
