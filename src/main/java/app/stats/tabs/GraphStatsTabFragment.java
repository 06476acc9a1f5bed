/*
 * Shows one performance graph for an app and a stats field, loading its points only when the tab
 * is both laid out and visible. loadData hides the description and plays a loading animation, then
 * either builds recent days at once for non-subscribers or runs an asynchronous StatsLoadTask
 * whose listener feeds the results back. Both routes end in showGraph, which hands the points to
 * the GraphView, then stops the animation and writes the best result text for the app. graphView
 * stays null until a graph is shown, which keeps repeated visibility calls from loading again.
 */
package app.stats.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;
import com.norvotix.widgets.graphPerformance.GraphView;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import com.google.firebase.perf.FirebasePerformance;

import app.chart.GraphPoint;

import app.stats.StatsLoadTask;

import app.util.AppUtils;

public class GraphStatsTabFragment extends Fragment
{


    public GraphView graphView;
    /**
     * statsField falls back to 5 both here and when the arguments lack a "field" entry.
     */
    public int appId, statsField = 5;
    public View rootView;
    public Context context;

    public boolean menuVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View v;

        v = inflater.inflate(R.layout.graph_stats_tab_layout, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Trace graphStatsTabTrace = FirebasePerformance.startTrace("graphStatsTab");
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        // Cleared so the new view loads its own graph instead of being skipped by loadData.
        graphView = null;
        this.context = getContext();

        if (getArguments() != null)
        {
            this.appId = getArguments().getInt("AppID");
            this.statsField = getArguments().getInt("field", 5);
        }

        // Handles the tab becoming visible before its view existed, when loadData returned early
        // on a null rootView.
        if (menuVisible)
        {
            loadData();
        }
        graphStatsTabTrace.stop();
    }

    @Override
    public void setMenuVisibility(final boolean visible)
    {
        super.setMenuVisibility(visible);

        new StringBuilder().append(appId).append(" graphStatsTab: ").append(visible);

        menuVisible = visible;

        if (visible)
        {
            loadData();
        }
    }

    /**
     * Returns the largest primary and secondary values, both starting from zero, so a null or
     * empty list or all-negative values give {0, 0}; points (3, 7) and (5, 2) give {5, 7}.
     */
    public final float[] computeMaxValues(ArrayList<GraphPoint> m_aPoints)
    {
        float[] maxValues = new float[2];

        if (m_aPoints != null)
        {
            for (GraphPoint p : m_aPoints)
            {
                maxValues[0] = Math.max(p.primaryValue, maxValues[0]);
                maxValues[1] = Math.max(p.secondaryValue, maxValues[1]);
            }
        }

        return maxValues;
    }

    public final void showGraph(ArrayList<GraphPoint> m_aPoints)
    {
        if (rootView != null)
        {
            // Setting graphView here is what stops later loadData calls from loading again for
            // this view.
            graphView = rootView.findViewById(R.id.graphView);

            LinearLayout controllerLayout = rootView.findViewById(R.id.controllerContainer);

            graphView.setGraphData(appId, m_aPoints, controllerLayout, statsField);

            showBestResult(m_aPoints);
        }
    }

    /**
     * Called only from showGraph after its rootView check, so rootView is set here.
     */
    public final void showBestResult(ArrayList<GraphPoint> m_aPoints)
    {
        LottieAnimationView fullScreenAnimation = rootView.findViewById(R.id.loadingLottie);
        if (fullScreenAnimation != null)
        {
            if (fullScreenAnimation.isAnimating())
            {
                fullScreenAnimation.cancelAnimation();
            }

            fullScreenAnimation.setVisibility(View.GONE);
        }

        LinearLayout descriptionContainer = rootView.findViewById(R.id.descriptionContainer);

        TextView itemsTxt = rootView.findViewById(R.id.itemsTxt);

        descriptionContainer.setVisibility(View.VISIBLE);

        // Only the primary maximum is shown, cast to int so 12.9 displays as 12, inside a coloured
        // font tag that AppUtils.toSpanned turns into styled text.
        float[] maxValues = computeMaxValues(m_aPoints);

        // An appId outside 0 to 3 leaves the text view as it was while the container is still made
        // visible.
        switch (appId)
        {
            case 0:
            {
                itemsTxt.setText(AppUtils.toSpanned(context.getResources().getString(R.string.stats_best_result_letters, "<font color=#F4A61F>" + (int) maxValues[0] + "</font>")));
                break;
            }
            case 1:
            {
                itemsTxt.setText(AppUtils.toSpanned(context.getResources().getString(R.string.stats_best_result_rules, "<font color=#F4A61F>" + (int) maxValues[0] + "</font>")));
                break;
            }
            case 2:
            {
                itemsTxt.setText(AppUtils.toSpanned(context.getResources().getString(R.string.stats_best_result_words, "<font color=#F4A61F>" + (int) maxValues[0] + "</font>")));
                break;
            }
            case 3:
            {
                itemsTxt.setText(AppUtils.toSpanned(context.getResources().getString(R.string.stats_best_result_phrases, "<font color=#F4A61F>" + (int) maxValues[0] + "</font>")));
                break;
            }
        }
    }

    public final void loadData()
    {
        // A null graphView means no graph has been shown in the current view yet. With the async path it stays null
        // until results arrive, so becoming visible again before then starts another load.
        if ((rootView != null) && (graphView == null))
        {
            LinearLayout descriptionContainer = rootView.findViewById(R.id.descriptionContainer);

            // INVISIBLE rather than GONE keeps the container's space in the layout while loading.
            descriptionContainer.setVisibility(View.INVISIBLE);

            LottieAnimationView fullScreenAnimation = rootView.findViewById(R.id.loadingLottie);
            if (fullScreenAnimation != null)
            {
                fullScreenAnimation.setAnimation("pizza_loading.json");
                fullScreenAnimation.playAnimation();
            }

            // Without a subscription the graph is built on this thread from
            // StatsLoadTask.buildRecentDays and shown at once, with no appId or statsField passed
            // to the task.
            if (!AppUtils.isSubscribed(context))
            {
                StatsLoadTask statsLoadTask = new StatsLoadTask(context);

                showGraph(statsLoadTask.buildRecentDays());
            }
            else
            {
                // The listener is set before execute so the results reach applyResult, which calls
                // showGraph.
                StatsLoadTask statsLoadTask = new StatsLoadTask(context, appId, statsField);

                statsLoadTask.setListener(new StatsLoadTask.OnResultListener()
                {
                    @Override
                    public void onResultsReady(ArrayList<GraphPoint> results)
                    {
                        new StringBuilder().append("onResult AppID: ").append(getAppId(GraphStatsTabFragment.this)).append(", field: ").append(getStatsField(GraphStatsTabFragment.this));

                        applyResult(GraphStatsTabFragment.this, results);
                    }
                });
                statsLoadTask.execute();
            }
        }
    }

    public static int getAppId(final GraphStatsTabFragment graphStatsTabFragment)
    {
        return graphStatsTabFragment.appId;
    }

    public static int getStatsField(final GraphStatsTabFragment graphStatsTabFragment)
    {
        return graphStatsTabFragment.statsField;
    }

    /**
     * Static helper that the anonymous listener uses to pass results to this fragment's showGraph.
     */
    public static void applyResult(GraphStatsTabFragment graphStatsTabFragment, ArrayList<GraphPoint> results)
    {
        graphStatsTabFragment.showGraph(results);
    }
}
