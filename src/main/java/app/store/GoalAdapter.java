/*
 * Binds a list of goal items to radio-style rows and passes taps back through a listener. The
 * caller builds the list and sets the listener; the adapter only reads each item's icon, title,
 * description and selected flag when a row is bound. The adapter changes no item itself, so after
 * a tap the caller must update the items and notify the adapter for the radio buttons to move.
 */
package app.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.goals.GoalItem;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.viewholder.MoreItemHolder;

/**
 * The daily-goal rows of the goal picker, drawn like the More menu's radio rows: icon, title, the
 * goal's minutes and a radio button checked on the selected goal. A tap reports the goal and its
 * row; the caller stores it and updates the flags.
 */
public class GoalAdapter extends RecyclerView.Adapter<MoreItemHolder>
{
    public Context context;
    public ArrayList<GoalItem> items;
    public LayoutInflater inflater;
    public OnGoalClickListener listener;

    public GoalAdapter(Context context, ArrayList<GoalItem> items)
    {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public MoreItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // getItemViewType is not overridden, so viewType is always 0 here and every row uses the
        // same layout.
        return new MoreItemHolder(inflater.inflate(R.layout.more_item_type_languages, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(final MoreItemHolder holder, int position)
    {
        // Reads through the holder's current adapter position rather than the position argument;
        // both match during a normal bind.
        final GoalItem item = items.get(holder.getAdapterPosition());
        holder.getIconView().setImageResource(item.getIconRes());
        holder.getTitleView().setText(item.getTitle());
        holder.getSubtitleView().setText(item.getDescription());
        holder.getRadioButton().setChecked(item.isSelected());
        // Runs after setImageResource so the tint applies to the drawable just set, not to the one
        // the recycled row held before.
        AppUtils.tintDrawableForTheme(context, holder.getIconView().getDrawable());
        // Only the last row hides its divider: with 3 goals, rows 0 and 1 show it and row 2 does
        // not. INVISIBLE keeps the divider's space, so every row stays the same height.
        holder.getDividerView().setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        new ClickHelper(holder.itemView, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v)
            {
                // The position is read at tap time, so a row moved after binding still reports its
                // current goal, and a row being removed (NO_POSITION) reports nothing.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                {
                    listener.onGoalClick(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void setOnGoalClickListener(OnGoalClickListener listener)
    {
        this.listener = listener;
    }

    public interface OnGoalClickListener
    {
        void onGoalClick(GoalItem goal, int position);
    }
}
