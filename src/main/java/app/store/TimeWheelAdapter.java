/*
 * Feeds a vertical list used as one picker wheel: rows are plain centred TextViews sized to a
 * third of the wheel's height. Each row comes from an int pair {value, flag}, and the flag alone
 * decides the larger selected style. The caller owns the list and its flags and must notify the
 * adapter after changing them. Taps report only the row position.
 */
package app.store;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One wheel (hours or minutes) of the reminder time. Each row is {value, flag}; flag 1 marks the
 * chosen value, drawn larger and in the selected colour. Three rows fill the wheel, so the chosen
 * row sits in the middle once the picker snaps the row above it to the top. A tap reports the row.
 */
public class TimeWheelAdapter extends RecyclerView.Adapter<TimeWheelAdapter.TimeHolder>
{
    public Context context;
    public RecyclerView recyclerView;
    public ArrayList<int[]> items;
    public OnItemSelectedListener listener;

    public TimeWheelAdapter(Context context, RecyclerView recyclerView, ArrayList<int[]> items)
    {
        this.context = context;
        this.recyclerView = recyclerView;
        this.items = items;
    }

    @Override
    public TimeHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        // Reads the height from the wheel's layout params, not its measured size. MATCH_PARENT or
        // WRAP_CONTENT are negative, and those cases, like missing params, fall to the 50 dp row.
        int wheelHeight = recyclerView.getLayoutParams() != null ? recyclerView.getLayoutParams().height : 0;
        // Example: params height 300 px gives 100 px rows. A height of 0 or less gives 50 dp,
        // which is 100 px at density 2.
        int rowHeight = wheelHeight > 0 ? wheelHeight / 3 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        return new TimeHolder(text);
    }

    @Override
    public void onBindViewHolder(final TimeHolder holder, int position)
    {
        int[] item = items.get(position);
        boolean selected = item[1] == 1;
        // Two-digit zero padding: value 7 shows "07" and 23 shows "23". Locale.US keeps the digits
        // ASCII whatever the device language.
        holder.text.setText(String.format(Locale.US, "%02d", item[0]));
        // Every bind sets both the size and the colour, so a recycled row that was selected before
        // loses its larger style.
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? 26 : 18);
        holder.text.setTextColor(ContextCompat.getColor(context, selected ? R.color.text_type_0_color : R.color.text_type_3_color));
        // Re-registered on each bind; the position is read when the tap happens, and a row being
        // removed (NO_POSITION) is ignored.
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                {
                    listener.onItemSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        this.listener = listener;
    }

    public interface OnItemSelectedListener
    {
        void onItemSelected(int position);
    }

    public static class TimeHolder extends RecyclerView.ViewHolder
    {
        public TextView text;

        public TimeHolder(TextView text)
        {
            super(text);
            this.text = text;
        }
    }
}
