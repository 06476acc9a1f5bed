/*
 * Lays the days out as a horizontal list and hands them to a GoalGraphAdapter with a width per
 * day, which needs the view's own width. Until the view is measured the days wait in pendingDays
 * and are set again from a posted runnable or from onSizeChanged, whichever finds a width first.
 */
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

    /**
     * Days waiting for a width; null once they are set.
     */
    private ArrayList<GoalDay> pendingDays;

    public GoalGraphView(Context context) {
        this(context, null);
    }

    public GoalGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && pendingDays != null) {
            final ArrayList<GoalDay> days = pendingDays;
            post(new Runnable() {
                @Override
                public void run() {
                    // Skips the retry if a newer setGoalDays call replaced the pending days in the
                    // meantime.
                    if (pendingDays == days && getWidth() > 0) {
                        setGoalDays(days);
                    }
                }
            });
        }
    }

    public void setGoalDays(final ArrayList<GoalDay> days) {
        if (getWidth() == 0) {
            // Not measured yet: the bars are set once the graph has its width.
            pendingDays = days;
            post(new Runnable() {
                @Override
                public void run() {
                    if (getWidth() > 0 && pendingDays == days) {
                        setGoalDays(days);
                    }
                }
            });
            return;
        }
        pendingDays = null;
        // Integer share per day: a width of 705 and 7 days give 100 px each. With no days, the
        // single width is the whole view.
        int itemWidth = days.isEmpty() ? getWidth() : getWidth() / days.size();
        setAdapter(new GoalGraphAdapter(getContext(), days, itemWidth));
    }
}
