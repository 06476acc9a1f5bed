/*
 * Shows one row per LevelInfo group, with the group's title and a nested vertical list of its
 * levels. The language id, course type and hasProgress flag are passed unchanged to the
 * LevelsInGroupAdapter built for each bound row.
 */
package app.levels.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import model.LevelInfo;

/**
 * The level groups of one course and type (LevelsFromCourseFragment): each row is the group's
 * title over its levels (LevelsInGroupAdapter). hasProgress is the premium flag the level rows
 * decide availability and downloads with.
 */
public class LevelsAdapter extends RecyclerView.Adapter<LevelsAdapter.GroupViewHolder> {

    public final FragmentActivity activity;
    public final Integer languageId;
    public final ArrayList<LevelInfo> groups;
    public final Integer courseType;
    /**
     * Not final, so setHasProgress can change it. Rows already on screen keep their old level
     * adapter until they are bound again, for example after notifyDataSetChanged.
     */
    public boolean hasProgress;
    public final LayoutInflater inflater;

    public LevelsAdapter(FragmentActivity activity, Integer languageId, ArrayList<LevelInfo> groups, Integer courseType, boolean hasProgress) {
        this.activity = activity;
        this.languageId = languageId;
        this.groups = groups;
        this.courseType = courseType;
        this.hasProgress = hasProgress;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setHasProgress(boolean hasProgress) {
        this.hasProgress = hasProgress;
    }

    @Override
    public int getItemCount() {
        // A null group list gives no rows, so onBindViewHolder never reads from it.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(inflater.inflate(R.layout.levels_group_list_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        LevelInfo group = groups.get(position);
        holder.title.setText(group.getTitle());
        // A new level adapter on every bind, so a changed premium flag reaches the level rows.
        holder.levels.setAdapter(new LevelsInGroupAdapter(activity, languageId, group, courseType, hasProgress));
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom title;
        public final RecyclerView levels;

        public GroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.levels_group_title);
            levels = itemView.findViewById(R.id.levels_group_recycle_view);
            // The layout manager is set once per holder, at creation, and kept when the holder is
            // rebound with a new adapter.
            levels.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            // With nested scrolling off, the inner list does not scroll on its own and the outer
            // group list scrolls as one.
            levels.setNestedScrollingEnabled(false);
        }
    }
}
