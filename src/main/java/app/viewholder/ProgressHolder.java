/*
 * Holds the views of one RecyclerView row so an adapter can bind them without searching the view
 * tree again: each view is found by id once, in the constructor, and kept in a public final field
 * that its getter also returns.
 */
package app.viewholder;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.StatsColorToolBar;
import com.norvotix.widgets.circleProgress.CircleProgressView;

/**
 * Row 1 of the Progress tab (performance_progress): the progress circle, the app tabs and the
 * statistics pager under them.
 */
public class ProgressHolder extends RecyclerView.ViewHolder {

    public final View lockedContainer;
    public final CircleProgressView circleProgress;
    public final View infoProgressBtn;
    public final LinearLayout tabContainer;
    public final StatsColorToolBar graphViewPager;

    /**
     * findViewById gives null for an id that the inflated layout lacks, so a field here is null
     * when itemView comes from another layout.
     */
    public ProgressHolder(View itemView) {
        super(itemView);
        lockedContainer = itemView.findViewById(R.id.lockedContainer);
        circleProgress = itemView.findViewById(R.id.circleProgress);
        infoProgressBtn = itemView.findViewById(R.id.infoProgressBtn);
        tabContainer = itemView.findViewById(R.id.tabContainer);
        graphViewPager = itemView.findViewById(R.id.graphViewPager);
    }

    public View getLockedContainer() {
        return lockedContainer;
    }

    public CircleProgressView getCircleProgress() {
        return circleProgress;
    }

    public View getInfoProgressBtn() {
        return infoProgressBtn;
    }

    public LinearLayout getTabContainer() {
        return tabContainer;
    }

    public StatsColorToolBar getGraphViewPager() {
        return graphViewPager;
    }
}
