/*
 * Shows a single-choice list of review groups taken from ReviewResult.getTimes, plus the count for
 * the chosen group. onViewCreated can seed levelGroups from a serialized ReviewResult argument and
 * restores the chosen index. onResume then runs loadTimes, which replaces levelGroups with fresh
 * results, reselects the stored index and rebuilds the list through setupTimeView. selectedIndex
 * is the state this class keeps across recreation.
 */
package app.review2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import app.model4.NavigationEvent;
import app.progress.SubscriptionManager;
import app.review.ReviewTimeAdapter;
import app.review3.ListLoadTask;
import model.ReviewResult;
import app.util.ClickHelper;

public class ReviewTimeFragment2 extends ReviewTimeFragment {

    public Context activityContext;
    public View rootView5;
    /**
     * Index of the chosen group, saved under "selectedItem" and restored in onViewCreated; it can
     * be larger than a newly loaded list.
     */
    public int selectedIndex = 0;

    public final void setupTimeView() {
        TextView txtMessageTop = rootView5.findViewById(R.id.msgTopTxt);
        if (txtMessageTop != null) {
            txtMessageTop.setVisibility(View.VISIBLE);
            // The final visibility depends only on levelGroups: the message is hidden when there
            // are no groups.
            txtMessageTop.setVisibility(levelGroups.isEmpty() ? View.GONE : View.VISIBLE);

            new ClickHelper(txtMessageTop, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    showItemsPerReviewPopup();
                    return false;
                }
            });
        }

        RecyclerView recycler = rootView5.findViewById(R.id.time_tecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
        recycler.setLayoutManager(layoutManager);

        final ReviewTimeAdapter adapter = new ReviewTimeAdapter(activityContext, appId, levelGroups);
        recycler.setAdapter(adapter);
        adapter.setCallback(new ReviewTimeAdapter.ItemCallback() {
            @Override
            public boolean onItemClick(int position) {
                for (int i = 0; i < levelGroups.size(); i++) {
                    // Keeps exactly one group selected: clicking 2 in a list of 4 marks only index
                    // 2, unmarks the rest and sets selectedIndex to 2.
                    levelGroups.get(i).setSelected(i == position);
                    if (i == position) {
                        selectedIndex = i;
                    }
                }
                // The whole list is redrawn because two rows can change state, and then the count
                // is refreshed.
                adapter.notifyDataSetChanged();
                updateLevelCount();
                return false;
            }
        });
    }

    public final void loadTimes() {
        if (wordsLoadTask != null) {
            wordsLoadTask.cancel(true);
        }
        wordsLoadTask = new ListLoadTask(activityContext, SubscriptionManager.getInstance(activityContext).isSubscribedTo(userId));

        wordsLoadTask.setResultListener(new ListLoadTask.ResultListener() {
            @Override
            public void onResult(ReviewResult result) {
                if (result != null && result.getTimes() != null && !result.getTimes().isEmpty()) {
                    showProgress(rootView5, View.INVISIBLE, View.INVISIBLE);

                    // The list object is replaced by the loaded one rather than filled in place.
                    levelGroups = result.getTimes();

                    if (levelGroups != null && !levelGroups.isEmpty()) {
                        // Reselects the remembered index when it fits and otherwise the first
                        // group; index 5 in a list of 3 selects index 0, while selectedIndex
                        // itself stays 5.
                        if (levelGroups.size() > selectedIndex) {
                            levelGroups.get(selectedIndex).setSelected(true);
                        } else {
                            levelGroups.get(0).setSelected(true);
                        }
                    }
                    startLevelReview(activityContext, appId);
                } else {
                    levelGroups.clear();
                    showProgress(rootView5, View.INVISIBLE, View.VISIBLE);
                }
                setupTimeView();
                updateLevelCount();
            }
        });
        // Same request shape as the rules list, but with 3 as the third value.
        wordsLoadTask.execute(new Integer[]{userId, appId, 3});
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_time_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets a recreated fragment select the same group again after its next load.
        outState.putInt("selectedItem", selectedIndex);
    }

    @Override
    public void onResume() {
        super.onResume();

        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(6));
        loadTimes();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back is acted on at key release, passed to handleBackPress and consumed.
                        handleBackPress();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Trace myTrace = com.google.firebase.perf.FirebasePerformance.startTrace("timeFragment");

        super.onViewCreated(view, savedInstanceState);

        activityContext = getActivity();
        rootView5 = view;

        if (getArguments() != null) {
            // Groups passed in the arguments let updateLevelCount work before the first load
            // finishes; a missing result or one with no times leaves levelGroups unchanged.
            ReviewResult resultWP = (ReviewResult) getArguments().getSerializable("resultWP");
            if (resultWP != null) {
                if (resultWP.getTimes() != null) {
                    levelGroups = resultWP.getTimes();
                }
            }
        }

        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("selectedItem", 0);
        }

        showProgress(rootView5, View.VISIBLE, View.INVISIBLE);
        updateLevelCount();

        myTrace.stop();
    }
}
