/*
 * Holds the views of one bar-graph item, looked up once by id from the inflated item layout.
 * GoalGraphAdapter then sets the item's width, tint, label, end-line visibility and bar height on
 * these fields at each bind, without searching the view tree again.
 */
package app.goal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

public class GoalBarViewHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout parentContainer, itemContainer;
    public View barView;
    public TextView dayText;
    public ImageView endLine;

    public GoalBarViewHolder(View itemView) {
        super(itemView);
        parentContainer = itemView.findViewById(R.id.parentContainer);
        itemContainer = itemView.findViewById(R.id.itemContainer);
        barView = itemView.findViewById(R.id.barView);
        dayText = itemView.findViewById(R.id.dayTxt);
        endLine = itemView.findViewById(R.id.endLine);
    }
}
