/*
 * Binds a list of DayItem values to fixed-width columns in a RecyclerView. Each bind takes a new
 * or recycled holder, forces its width to itemWidth, and fills the icon and the name from the
 * DayItem at that position. Only the holder's two views are kept between binds, so the days list
 * is read again on every bind.
 */
package performance;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import model.DayItem;

/**
 * The week strip of the streak (Progress tab and the streak end screens): one column per day, all
 * itemWidth wide, with the day's icon (active, missed, upcoming) over its short name; with
 * markToday the name of today is bold.
 */
public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.DayViewHolder> {

    public final Context context;
    public final ArrayList<DayItem> days;
    public final int itemWidth;
    public final boolean markToday;

    public CalendarAdapter(Context context, ArrayList<DayItem> days, int itemWidth, boolean markToday) {
        this.context = context;
        this.days = days;
        this.itemWidth = itemWidth;
        this.markToday = markToday;
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty strip instead of failing.
        return days == null ? 0 : days.size();
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row RecyclerView layout params,
        // which the cast in onBindViewHolder depends on.
        return new DayViewHolder(LayoutInflater.from(context).inflate(R.layout.calendar_day_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        DayItem day = days.get(position);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // The width from the layout file is replaced, so every column is exactly itemWidth pixels.
        params.width = itemWidth;
        holder.itemView.setLayoutParams(params);
        holder.icon.setImageResource(day.getIcon());
        holder.name.setText(day.getDayName());
        // NORMAL is set explicitly because a recycled holder may still be bold from the day it
        // showed before.
        holder.name.setTypeface(null, markToday && day.isToday() ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static class DayViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;

        public DayViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.calendarDayImg);
            name = itemView.findViewById(R.id.calendarDayTxt);
        }
    }
}
