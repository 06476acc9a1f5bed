/*
 * Lists review subtopics and lets the user pick exactly one of them, keeping the picked index
 * across recreation of the fragment. onViewCreated reads the app id and an optional preloaded
 * result from the arguments, restores selectedIndex, sets the no-content text according to
 * hasUnlearnedItems and calls loadBatteryItems; onResume calls it again. loadBatteryItems runs a
 * ListLoadTask, replaces subtopicItems, marks the item at selectedIndex (or the first one) as
 * selected, then setupBatteryList rebuilds the adapter. The adapter's click handler keeps one item
 * selected and keeps selectedIndex in step with it.
 */
package app.review2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.review.BatteryReviewAdapter;
import app.model4.NavigationEvent;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import org.greenrobot.eventbus.EventBus;
import model.ReviewResult;
import com.google.firebase.perf.FirebasePerformance;
import app.progress.SubscriptionManager;
import app.review3.ListLoadTask;

import app.util.AppUtils;
import app.util.ClickHelper;

public class BatteryReviewFragment extends ReviewTimeFragment {
    public Context activityContext;
    public View rootView3;

    /**
     * Defaults to 2 and is replaced by the "AppID" argument; it picks the table in
     * hasUnlearnedItems and is passed to the adapter, startSubtopicReview and the load task.
     */
    public int appId2 = 2;
    /**
     * Position of the chosen subtopic, saved under "selectedItem" and reapplied when a load result
     * arrives.
     */
    public int selectedIndex = 0;

    /**
     * Counts rows of the progress table for the current language where isKnow is not 1 and
     * activityState is not 0, and returns true when that count is above zero. appId2 2 reads
     * progressWords; any other value reads progressPhrases.
     */
    public final boolean hasUnlearnedItems() {
        BaseDatabase uDB = LanguageUserDatabase.getUserInstance(activityContext);
        String tableName = "progressWords";

        if (appId2 == 2) {
            tableName = "progressWords";
        } else {
            tableName = "progressPhrases";
        }

        int languageID = AppUtils.getLanguageId2(activityContext);

        String query = "Select count() from " + tableName + " where languageID = " + languageID + " and isKnow != 1 and activityState != 0";
        Cursor sqlQueryCursor = uDB.rawQuery(query);

        boolean canShowText = false;

        // A null cursor or one with no rows gives false; the cursor is closed whenever it is not
        // null.
        if (sqlQueryCursor != null) {
            if (sqlQueryCursor.getCount() > 0) {
                sqlQueryCursor.moveToFirst();

                // count() yields a single row whose first column holds the count.
                if (sqlQueryCursor.getInt(0) > 0) {
                    canShowText = true;
                } else {
                    canShowText = false;
                }
            }

            sqlQueryCursor.close();
        }

        return canShowText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_battery_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the load after recreation selects the same subtopic again.
        outState.putInt("selectedItem", selectedIndex);
    }

    public final void setupBatteryList() {
        TextView txt_msg_top = (TextViewCustom) rootView3.findViewById(R.id.msgTopTxt);
        if (txt_msg_top != null) {
            // The top message is hidden while there are no subtopics; a tap on it opens the
            // inherited items-per-review popup.
            txt_msg_top.setVisibility(subtopicItems.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            new ClickHelper(txt_msg_top, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    showItemsPerReviewPopup();
                    return false;
                }
            });
        }

        final RecyclerView recyclerView = rootView3.findViewById(R.id.battery_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        // A new adapter over the current subtopicItems is built on every call, including after a
        // failed load.
        final BatteryReviewAdapter adapter = new BatteryReviewAdapter(activityContext, appId2, subtopicItems);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new BatteryReviewAdapter.BatteryItemClickListener() {
            @Override
            public boolean onItemClick(int itemPosition) {
                // Single selection: every item is cleared except the clicked one, and
                // selectedIndex follows it; a click on position 2 of 4 leaves only item 2
                // selected.
                for (int i = 0; i < subtopicItems.size(); i++) {
                    subtopicItems.get(i).setSelected(i == itemPosition);
                    if (i == itemPosition) {
                        selectedIndex = i;
                    }
                }

                adapter.notifyDataSetChanged();
                updateSubtopicCount();

                return false;
            }
        });
    }

    public final void loadBatteryItems() {
        // Cancels any earlier task so an older result cannot replace the newer one.
        if (wordsLoadTask != null)
            wordsLoadTask.cancel(true);

        wordsLoadTask = new ListLoadTask(activityContext, SubscriptionManager.getInstance(activityContext).isSubscribedTo(userId));
        wordsLoadTask.setResultListener(new ListLoadTask.ResultListener() {
            @Override
            public void onResult(ReviewResult result) {
                // Only a non-null, non-empty list counts as a result; anything else takes the
                // clearing branch.
                if (result != null && result.getSubtopicItems() != null && !result.getSubtopicItems().isEmpty()) {
                    subtopicItems = result.getSubtopicItems();

                    showProgress(rootView3, View.INVISIBLE, subtopicItems.isEmpty() ? View.VISIBLE : View.INVISIBLE);

                    if (subtopicItems != null && !subtopicItems.isEmpty()) {
                        // If the saved index is past the end of the new list, the first item is
                        // selected instead; with selectedIndex 5 and 3 items, item 0 is selected
                        // and selectedIndex itself stays 5.
                        if (subtopicItems.size() > selectedIndex) {
                            subtopicItems.get(selectedIndex).setSelected(true);
                        } else
                            subtopicItems.get(0).setSelected(true);
                    }

                    startSubtopicReview(activityContext, appId2);
                } else {
                    // Empties the list in place, so the adapter built below shows no rows.
                    subtopicItems.clear();

                    showProgress(rootView3, View.INVISIBLE, View.VISIBLE);
                }

                // Both branches end by rebuilding the list and updating the count.
                setupBatteryList();
                updateSubtopicCount();
            }
        });

        // Passes userId, appId2 and 7 to the task.
        wordsLoadTask.execute(userId, appId2, 7);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new NavigationEvent(6));
        loadBatteryItems();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back here goes to the inherited handleBackPress.
                        handleBackPress();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace_batteryFragment = FirebasePerformance.startTrace("batteryFragment");
        super.onViewCreated(view, savedInstanceState);

        this.activityContext = getActivity();
        this.rootView3 = view;

        if (getArguments() != null) {
            // A missing "AppID" leaves 2.
            appId2 = getArguments().getInt("AppID", 2);

            // Subtopics from a "resultWP" argument are used until a load result replaces them.
            ReviewResult resultWP = (ReviewResult) getArguments().getSerializable("resultWP");
            if (resultWP != null && resultWP.getSubtopicItems() != null) {
                subtopicItems = resultWP.getSubtopicItems();
            }
        }

        if (savedInstanceState != null) {
            // Restored before loadBatteryItems runs, so the first result reselects the saved
            // position.
            selectedIndex = savedInstanceState.getInt("selectedItem", 0);
        }
        TextView txt_title_des = view.findViewById(R.id.titleTxt);
        txt_title_des.setText(getResources().getString(R.string.review_words_battery_title));

        RelativeLayout back_btn = view.findViewById(R.id.backBtn);
        new ClickHelper(back_btn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                handleBackPress();
                return false;
            }
        });


        TextView noContentMessage = (TextViewCustom) rootView3.findViewById(R.id.noContentMessage);
        // The text depends on a database check: the battery-specific message when unlearned items
        // exist, the general one otherwise.
        if (noContentMessage != null)
            noContentMessage.setText(activityContext.getResources().getString(hasUnlearnedItems() ? R.string.review_no_content_message_battery : R.string.review_no_content_message));


        // Shows the first progress state, starts the load and updates the count with whatever
        // subtopicItems holds at this point.
        showProgress(rootView3, View.VISIBLE, View.INVISIBLE);
        loadBatteryItems();
        updateSubtopicCount();

        trace_batteryFragment.stop();
    }
}
