/*
 * Shows a list of alphabet items that the user ticks on and off for review, with a select-all
 * checkbox whose drawable follows whether none, some or all items are selected. onViewCreated
 * stores the context and root view, shows the progress state and calls loadAlphabet, and onResume
 * calls loadAlphabet again. loadAlphabet either reuses the inherited selectedItems list or starts
 * a ListLoadTask that fills it, and then setupSelectAll binds the RecyclerView adapter and the
 * checkbox to that same list. Each selection change ends in updateCountMessage, which recounts the
 * selected items, sets the count text and shows a hint while the list holds fewer than three
 * items. rootView2 and activityContext are set in onViewCreated and must be set before any other
 * method here runs.
 */
package app.review2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.review.AlphabetReviewAdapter;
import androidx.core.content.ContextCompat;
import app.model4.NavigationEvent;
import org.greenrobot.eventbus.EventBus;
import model.ReviewResult;
import com.google.firebase.perf.FirebasePerformance;
import app.progress.SubscriptionManager;
import app.review3.ListLoadTask;
import app.util.ClickHelper;

import java.util.ArrayList;

public class AlphabetReviewFragment extends ReviewTimeFragment {
    /**
     * Set from getActivity() in onViewCreated and used for the adapter, the drawables, the
     * subscription lookup and the load task.
     */
    public Context activityContext;
    /**
     * Root view stored in onViewCreated; every view lookup in this class goes through it.
     */
    public View rootView2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_alphabet_fragment, container, false);
    }

    /**
     * Builds a new adapter on each call over the current selectedItems list, so each call replaces
     * the one before and item clicks change the very objects the adapter displays.
     */
    public final void setupSelectAll() {
        View btnSaveReviewSettings = rootView2.findViewById(R.id.selectAllBtn);
        final CheckBox checkBox = rootView2.findViewById(R.id.checkBox);
        final RecyclerView recyclerView = rootView2.findViewById(R.id.alphabetRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        final AlphabetReviewAdapter adapter = new AlphabetReviewAdapter(activityContext, selectedItems);

        // With no list, no adapter is attached and no item listener is set, but the checkbox and
        // select-all button below are still wired.
        if (selectedItems != null) {
            recyclerView.setAdapter(adapter);
            adapter.setItemClickListener(new AlphabetReviewAdapter.AlphabetItemClickListener() {
                @Override
                public boolean onItemClick(int itemPosition) {
                    if (selectedItems != null) {
                        // Flips only the clicked item and counts the selected items in the same
                        // pass; with 5 items, 2 selected, a click on unselected position 3 gives
                        // counter 3.
                        int counter = 0;
                        for (int i = 0; i < selectedItems.size(); i++) {
                            if (i == itemPosition) {
                                selectedItems.get(i).setSelected(!selectedItems.get(i).isSelected());
                            }

                            counter += selectedItems.get(i).isSelected() ? 1 : 0;
                        }
                        new StringBuilder().append(counter).append(" ");

                        // Maps the count to a state code: 0 when none are selected, 2 when all
                        // are, 1 otherwise; counter 3 of 5 gives 1 and the partial drawable.
                        checkBox.setButtonDrawable(ContextCompat.getDrawable(activityContext, getCheckDrawableRes(counter == 0 ? 0 : counter == selectedItems.size() ? 2 : 1)));
                        // Any selection at all leaves the box checked, so a partial selection also
                        // reads as checked.
                        checkBox.setChecked(counter > 0);
                        startWordsReview(activityContext);
                        updateCountMessage();
                    }


                    return false;
                }
            });
        }

        // The initial checkbox state uses the same count-to-state mapping as the item click
        // handler.
        int selectedCount = 0;
        if (selectedItems != null) {
            for (int i = 0; i < selectedItems.size(); i++) {
                selectedCount += selectedItems.get(i).isSelected() ? 1 : 0;
            }
        }

        checkBox.setButtonDrawable(ContextCompat.getDrawable(activityContext, getCheckDrawableRes(selectedCount == 0 ? 0 : selectedCount == selectedItems.size() ? 2 : 1)));
        checkBox.setChecked(selectedCount > 0);
        new ClickHelper(btnSaveReviewSettings, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The drawable is picked from the state before the toggle: a checked box is about
                // to clear, giving code 0, and an unchecked one is about to fill, giving 2.
                checkBox.setButtonDrawable(ContextCompat.getDrawable(activityContext, getCheckDrawableRes(checkBox.isChecked() ? 0 : 2)));
                checkBox.setChecked(!checkBox.isChecked());
                if (selectedItems != null) {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        // Every item takes the new checked state, so a tap while some items are
                        // selected (box checked) clears them all.
                        selectedItems.get(i).setSelected(checkBox.isChecked());
                    }
                    // The items changed outside the adapter, so it has to be told to redraw them
                    // all.
                    adapter.notifyDataSetChanged();
                    updateCountMessage();
                }

                return false;
            }
        });
    }

    public final void loadAlphabet() {
        final LinearLayout wordsListLayout = rootView2.findViewById(R.id.alphabetViewsContainer);

        // A list already held is reused without loading; only a null or empty list starts a load.
        if (selectedItems == null || selectedItems.isEmpty()) {
            // Cancels the earlier task so that its result cannot arrive after, and overwrite, the
            // one from the new task.
            if (wordsLoadTask != null)
                wordsLoadTask.cancel(true);

            wordsLoadTask = new ListLoadTask(activityContext, SubscriptionManager.getInstance(activityContext).isSubscribedTo(userId));
            wordsLoadTask.setResultListener(new ListLoadTask.ResultListener() {
                @Override
                public void onResult(ReviewResult result) {
                    // A non-empty result replaces selectedItems and runs the same view steps as
                    // the cached branch below; a null or empty result stores an empty list
                    // instead, hides the list and passes View.VISIBLE as the third argument of
                    // showProgress.
                    if (result != null && !result.getAlphabetItems().isEmpty()) {
                        selectedItems = result.getAlphabetItems();

                        showProgress(rootView2, View.INVISIBLE, View.INVISIBLE);
                        startWordsReview(activityContext);
                        wordsListLayout.setVisibility(View.VISIBLE);
                        setupSelectAll();
                    } else {
                        selectedItems = new ArrayList<>();

                        wordsListLayout.setVisibility(View.INVISIBLE);
                        showProgress(rootView2, View.INVISIBLE, View.VISIBLE);
                    }

                    updateCountMessage();
                }
            });

            // Passes userId, appId (set to 1 in onViewCreated) and 1 to the task.
            wordsLoadTask.execute(userId, this.appId, 1);
        } else {
            // The cached path shows the list and rebuilds the adapter at once, with no task.
            showProgress(rootView2, View.INVISIBLE, View.INVISIBLE);
            startWordsReview(activityContext);
            wordsListLayout.setVisibility(View.VISIBLE);
            setupSelectAll();
        }
    }

    /**
     * Counts the selected items, skipping the count for a null or empty list, so zero is passed on
     * in those cases.
     */
    public final void updateCountMessage() {
        int selectedCount = 0;
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (int i = 0; i < selectedItems.size(); i++) {
                selectedCount += selectedItems.get(i).isSelected() ? 1 : 0;
            }
        }

        // Passes the count with the item string resource to the inherited setCountText.
        setCountText(selectedCount, R.string.review_alphabet_abc_item);

        TextViewCustom msgTopTxt = rootView2.findViewById(R.id.msgTopTxt);

        if (msgTopTxt != null) {
            // Uses the list's size, not the selected count: the hint shows while fewer than 3
            // items exist, matching the "3" put into its text in onViewCreated.
            msgTopTxt.setVisibility(selectedItems.size() < 3 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new NavigationEvent(6));
        loadAlphabet();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of Back is consumed; the key-down and every other key return
                    // false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    // 0 = nothing selected, 1 = some selected, 2 = all selected
    public final int getCheckDrawableRes(int count) {
        // Codes 0 and 2 share one drawable, so only the checked flag set beside it tells them
        // apart; any other value falls back to that same drawable.
        switch (count) {
            case 0:
            case 2:
                return R.drawable.check_box_review_drawable;

            case 1:
                return R.drawable.check_box_review_not_all_drawable;

            default:
                return R.drawable.check_box_review_drawable;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace spans view setup, including starting the load, but not the arrival of its
        // result.
        Trace trace_alphabetFragment = FirebasePerformance.startTrace("alphabetFragment");
        super.onViewCreated(view, savedInstanceState);

        this.activityContext = getActivity();
        this.rootView2 = view;
        // appId is fixed at 1 here, before loadAlphabet passes it to the task.
        this.appId = 1;

        final TextViewCustom txt_msg_top = view.findViewById(R.id.msgTopTxt);
        final TextView txt_title = view.findViewById(R.id.titleTxt);

        // The hint is filled with "3" and kept hidden until updateCountMessage decides from the
        // list's size.
        txt_msg_top.setTextHtml(getResources().getString(R.string.rev_msg_top_a, "3"));
        txt_msg_top.setVisibility(View.GONE);
        txt_title.setText(getResources().getString(R.string.review_abc_title));

        RelativeLayout back_btn = view.findViewById(R.id.backBtn);
        new ClickHelper(back_btn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                onBackPressed();
                return false;
            }
        });

        final LinearLayout wordsListLayout = rootView2.findViewById(R.id.alphabetViewsContainer);
        // The list stays hidden until loadAlphabet has items to show.
        wordsListLayout.setVisibility(View.INVISIBLE);

        TextViewCustom noContentMessage = rootView2.findViewById(R.id.noContentMessage);
        if (noContentMessage != null)
            noContentMessage.setTextHtml(activityContext.getResources().getString(R.string.review_no_content_message_abc, "3"));

        // Shows the first progress state, starts the load and sets the count at once from whatever
        // selectedItems holds at this point.
        showProgress(rootView2, View.VISIBLE, View.INVISIBLE);
        loadAlphabet();
        updateCountMessage();

        trace_alphabetFragment.stop();
    }
}
