package com.norvotix.widgets.graphGoal;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.goal.GoalDay;
import app.goal.GoalGraphAdapter;

/**
 * The week of the daily goal graph: one bar per day (GoalGraphAdapter), the days sharing the
 * graph's width.
 */
public class GoalGraphView extends RecyclerView {

    public GoalGraphView(Context context) {
        this(context, null);
    }

    public GoalGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setGoalDays(final ArrayList<GoalDay> days) {
        if (getWidth() == 0) {
            // Not measured yet: the bars are set once the graph has its width.
            post(new Runnable() {
                @Override
                public void run() {
                    if (getWidth() > 0) {
                        setGoalDays(days);
                    }
                }
            });
            return;
        }
        int itemWidth = days.isEmpty() ? getWidth() : getWidth() / days.size();
        setAdapter(new GoalGraphAdapter(getContext(), days, itemWidth));
    }
}
