/*
 * Holds one row made of up to three subtopic cells. Each cell is wrapped in its own
 * SubtopicViewHolder only if the row's layout contains that cell's parent layout. A getter
 * therefore returns null for a cell that layout lacks.
 */
package app.ui.holder;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

public class SubtopicGroupViewHolder extends RecyclerView.ViewHolder {
    public SubtopicViewHolder first, second, third;

    public SubtopicGroupViewHolder(View itemView) {
        super(itemView);
        // Each lookup searches this row's views only. The wrapped holder then finds its child
        // views within that one cell.
        RelativeLayout parent = itemView.findViewById(R.id.layoutParentOne);
        if (parent != null) {
            first = new SubtopicViewHolder(parent);
        }

        parent = itemView.findViewById(R.id.layoutParentTwo);
        if (parent != null) {
            second = new SubtopicViewHolder(parent);
        }

        parent = itemView.findViewById(R.id.layoutParentThree);
        if (parent != null) {
            third = new SubtopicViewHolder(parent);
        }
    }

    public SubtopicViewHolder getFirst() {
        return first;
    }

    public SubtopicViewHolder getThird() {
        return third;
    }

    public SubtopicViewHolder getSecond() {
        return second;
    }
}
