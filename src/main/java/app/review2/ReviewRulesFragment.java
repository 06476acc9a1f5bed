/*
 * Lists review items loaded by a ListLoadTask, lets the user toggle each one, and shows the summed
 * count of the selected items. loadItems refills the shared items list with fresh results,
 * carrying each selection over by id from the previous list through isItemSelected, then rebuilds
 * the RecyclerView and the total. Each toggle recomputes selectedLabels from the selected ids and
 * passes them to startSelectedReview. Loading starts in onViewCreated and runs again in onResume,
 * and each new load cancels the pending one.
 */
package app.review2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.model4.NavigationEvent;
import app.progress.SubscriptionManager;
import app.review.RulesReviewAdapter;
import app.review3.ListLoadTask;
import model.ReviewItem;
import model.ReviewResult;
import app.util.ClickHelper;

import java.util.ArrayList;
import java.util.List;

public class ReviewRulesFragment extends ReviewTimeFragment {

    public Context activityContext;
    public View rootView4;
    /**
     * String ids of the selected items, recomputed after each load and each toggle.
     */
    public String[] selectedLabels;
    /**
     * Cleared and refilled in place rather than replaced, and read by the adapter, the click
     * handler and the total.
     */
    public ArrayList<ReviewItem> items = new ArrayList<ReviewItem>();

    /**
     * Collects the ids of selected items in list order as strings; the array is empty when nothing
     * is selected.
     */
    public final String[] getSelectedItemLabels() {
        List<String> labels = new ArrayList<String>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                labels.add(String.valueOf(items.get(i).getId()));
            }
        }

        String[] labelsArray = new String[labels.size()];
        labelsArray = labels.toArray(labelsArray);

        return labelsArray;
    }

    public final void setupRecycler() {
        // With no items the recycler is left as it was; otherwise a new adapter is built on every
        // call.
        if (!items.isEmpty()) {
            RecyclerView recycler = rootView4.findViewById(R.id.alphabetReviewRecycler);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
            recycler.setLayoutManager(layoutManager);

            final RulesReviewAdapter adapter = new RulesReviewAdapter(activityContext, items);
            recycler.setAdapter(adapter);
            adapter.setItemClickListener(new RulesReviewAdapter.RulesItemClickListener() {
                @Override
                public boolean onItemClick(int position) {
                    if (items != null) {
                        // Toggles only the item at the clicked position; a position outside the
                        // list toggles nothing, but the labels, the review start and the total
                        // still run.
                        for (int i = 0; i < items.size(); i++) {
                            if (i == position) {
                                items.get(i).setSelected(!items.get(i).isSelected());
                                break;
                            }
                        }

                        selectedLabels = getSelectedItemLabels();
                        startSelectedReview(activityContext, selectedLabels);
                        updateTotal();
                    }
                    return false;
                }
            });
        }
    }

    public final void loadItems() {
        if (wordsLoadTask != null) {
            wordsLoadTask.cancel(true);
        }

        // The subscription state for userId is read once, when the task is created.
        wordsLoadTask = new ListLoadTask(activityContext, SubscriptionManager.getInstance(activityContext).isSubscribedTo(userId));
        wordsLoadTask.setResultListener(new ListLoadTask.ResultListener() {
            @Override
            public void onResult(ReviewResult result) {
                if (result != null && result.getItems() != null && !result.getItems().isEmpty()) {
                    ArrayList<ReviewItem> renumerated = new ArrayList<>(result.getItems());

                    for (int i = 0; i < renumerated.size(); i++) {
                        // isItemSelected runs before items is cleared, so it reads the previous
                        // list: an item stays selected only if one with the same id was selected
                        // before, and on the first load everything starts unselected.
                        renumerated.get(i).setSelected(isItemSelected(renumerated.get(i).getId()));
                    }

                    items.clear();
                    items.addAll(renumerated);
                    showProgress(rootView4, View.INVISIBLE, View.INVISIBLE);
                    selectedLabels = getSelectedItemLabels();
                } else {
                    items.clear();
                    showProgress(rootView4, View.INVISIBLE, View.VISIBLE);
                }

                setupRecycler();
                updateTotal();
            }
        });
        // Sends userId, appId (fixed at 1 in onViewCreated) and 2 as the task's parameters.
        wordsLoadTask.execute(new Integer[]{userId, appId, 2});
    }

    public final void updateTotal() {
        int count = 0;

        if (items != null && !items.isEmpty()) {
            for (ReviewItem wordsReviewGroup : items) {
                if (wordsReviewGroup.isSelected()) {
                    // Sums getCount over selected items, so selected items with counts 4 and 7
                    // show 11; an empty list shows 0.
                    count += wordsReviewGroup.getCount();
                }
            }
        }
        setCountText(count, R.string.review_alphabet_rules_item);
    }

    public final boolean isItemSelected(int id) {
        // Besides the lookup, each call starts a selected review with the current selectedLabels
        // and shows the rules container hidden in onViewCreated, and loadItems calls it once per
        // loaded item.
        startSelectedReview(activityContext, selectedLabels);

        ((LinearLayout) rootView4.findViewById(R.id.containerRulesList)).setVisibility(View.VISIBLE);

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return items.get(i).isSelected();
            }
        }

        // An id not found in the current list counts as unselected.
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_rules_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(6));
        loadItems();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is acted on only at key release and then consumed; the key-down event
                    // is passed on.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A Firebase Performance trace times this setup and stops at the end of the method, after
        // the load has been started.
        Trace myTrace = com.google.firebase.perf.FirebasePerformance.startTrace("rulesFragment");

        super.onViewCreated(view, savedInstanceState);

        activityContext = getActivity();
        rootView4 = view;
        // Set to 1 here, replacing whatever the base fragment held, before loadItems sends it.
        appId = 1;

        TextView txtTitle = view.findViewById(R.id.titleTxt);
        txtTitle.setText(getResources().getString(R.string.review_rules_title));

        RelativeLayout backBtn = view.findViewById(R.id.backBtn);
        new ClickHelper(backBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                onBackPressed();
                return false;
            }
        });

        ((LinearLayout) view.findViewById(R.id.containerRulesList)).setVisibility(View.INVISIBLE);

        TextViewCustom txtNoContent = rootView4.findViewById(R.id.noContentMessage);
        if (txtNoContent != null) {
            txtNoContent.setText(activityContext.getResources().getString(R.string.review_no_content_message_rules));
        }

        showProgress(rootView4, View.VISIBLE, View.INVISIBLE);
        loadItems();
        // The total reflects the current list, which is empty on first creation, so the label
        // shows 0 until the load's listener recomputes it.
        updateTotal();

        myTrace.stop();
    }
}
