package performance;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import model.DayItem;

/**
 * The streak calendar: one column of itemWidth per day, its icon above its label; today's label
 * is bold. showLabels false leaves the labels out.
 */
public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.DayHolder> {

    public static class DayHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView label;

        public DayHolder(LinearLayout itemView, ImageView icon, TextView label) {
            super(itemView);
            this.icon = icon;
            this.label = label;
        }
    }

    public final Context context;
    public final ArrayList<DayItem> days;
    public final int itemWidth;
    public final boolean showLabels;

    public CalendarAdapter(Context context, ArrayList<DayItem> days, int itemWidth, boolean showLabels) {
        this.context = context;
        this.days = days != null ? days : new ArrayList<DayItem>();
        this.itemWidth = itemWidth;
        this.showLabels = showLabels;
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setLayoutParams(new RecyclerView.LayoutParams(itemWidth > 0 ? itemWidth : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int size = itemWidth > 0 ? itemWidth * 3 / 4 : ViewGroup.LayoutParams.WRAP_CONTENT;
        ImageView icon = new ImageView(context);
        column.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        column.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new DayHolder(column, icon, label);
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        DayItem day = days.get(position);
        if (day.getIconRes() != 0) {
            holder.icon.setImageResource(day.getIconRes());
        }
        holder.label.setText(showLabels ? day.getLabel() : "");
        holder.label.setTypeface(null, day.isToday() ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
