package app.viewholder;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

/**
 * Row 2 of the Progress tab: the frame the daily goal graph fragment is added to.
 */
public class DailyGoalHolder extends RecyclerView.ViewHolder {

    public final FrameLayout dailyGoalFrame;

    public DailyGoalHolder(View itemView) {
        super(itemView);
        dailyGoalFrame = itemView.findViewById(R.id.dailyGoalFrame);
    }

    public FrameLayout getDailyGoalFrame() {
        return dailyGoalFrame;
    }
}
