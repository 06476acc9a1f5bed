/*
 * The review list fragment, built on state inherited from ReviewTimeFragment: subtopicId, appId,
 * userId, topicLevels and wordsLoadTask. Each resume posts a navigation event and starts a
 * ListLoadTask. Its result replaces topicLevels, starts the topic review when it is non-empty, and
 * rebuilds the list with a TopicReviewAdapter. The adapter's check callbacks keep each topic's
 * state in line with its subtopics and refresh the count after every change.
 */
package app.review2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.model4.NavigationEvent;
import app.progress.SubscriptionManager;
import app.review.TopicReviewAdapter;
import app.review3.ListLoadTask;
import app.util.ClickHelper;
import model.ProgressItem;
import model.ReviewResult;

/**
 * Review of the words or phrases still being learned (subtopic 4), answered wrongly (5), learned
 * (6) or with an article (8): their topics and subtopics, to check and review together. A topic
 * is checked (1), partly checked (2) or not (0) after its subtopics.
 */
public class ChallengeWordStore extends ReviewTimeFragment {
    /**
     * Captured in onViewCreated; both the load task and the adapter use it later.
     */
    public Context activityContext;
    /**
     * Kept so the asynchronous result can find views after onViewCreated has returned.
     */
    public View rootView4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_time_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activityContext = getActivity();
        rootView4 = view;

        TextView title = view.findViewById(R.id.titleTxt);
        title.setText(getResources().getString(getTitleRes(subtopicId)));

        // Shows the first indicator before loading; the result hides it and shows the second only
        // when no lessons come back.
        showProgress(rootView4, View.VISIBLE, View.INVISIBLE);
        // Runs before any load, with whatever topicLevels holds at that point.
        updateTopicCount();
    }

    /**
     * Uses the same mapping as ChallengeResultDialog.getDescriptionRes, so the title and
     * description always match.
     */
    public static int getTitleRes(int subtopicId) {
        switch (subtopicId) {
            case 5:
                return R.string.review_words_subtopic_mistakes;
            case 6:
                return R.string.review_words_subtopic_learned;
            case 8:
                return R.string.review_words_subtopic_articles;
            default:
                return R.string.review_words_subtopic_learning;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume posts NavigationEvent(6) on the default EventBus.
        EventBus.getDefault().post(new NavigationEvent(6));
        // Loading on resume shows fresh data each time the fragment returns.
        loadLessons();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBackPress();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Loads the topics again on every call; an earlier load is cancelled first.
     */
    public final void loadLessons() {
        if (wordsLoadTask != null) {
            // A cancelled task never delivers its result, so a stale load cannot overwrite a newer
            // one.
            wordsLoadTask.cancel(true);
        }
        // The subscription state is read at load time and passed to the task.
        wordsLoadTask = new ListLoadTask(activityContext, SubscriptionManager.getInstance(activityContext).isSubscribedTo(userId));
        wordsLoadTask.setResultListener(new ListLoadTask.ResultListener() {
            @Override
            public void onResult(ReviewResult result) {
                // A null, lessonless or empty result leaves topicLevels as an empty list rather
                // than null.
                if (result != null && result.getLessons() != null && !result.getLessons().isEmpty()) {
                    topicLevels = result.getLessons();
                    showProgress(rootView4, View.INVISIBLE, View.INVISIBLE);
                    // The topic review starts only when lessons were found.
                    startTopicReview(activityContext, appId, subtopicId);
                } else {
                    topicLevels = new ArrayList<>();
                    showProgress(rootView4, View.INVISIBLE, View.VISIBLE);
                }
                // The adapter is rebuilt on every result, so the rows reflect the current items in
                // topicLevels.
                setupTopicList();
                updateTopicCount();
            }
        });
        // The argument order is user id, app id, subtopic id.
        wordsLoadTask.execute(userId, appId, subtopicId);
    }

    public final void setupTopicList() {
        RecyclerView recycler = rootView4.findViewById(R.id.time_tecycler);
        recycler.setLayoutManager(new LinearLayoutManager(activityContext));
        final TopicReviewAdapter adapter = new TopicReviewAdapter(activityContext, appId, topicLevels);
        recycler.setAdapter(adapter);
        adapter.setItemClickListener(new TopicReviewAdapter.TopicItemListener() {
            @Override
            public boolean onTopicExpand(int topicIndex, boolean isExpandOpen) {
                // Expansion is bounds-checked; the check callbacks below index topicLevels
                // directly.
                if (topicIndex >= 0 && topicIndex < topicLevels.size()) {
                    topicLevels.get(topicIndex).setExpanded(isExpandOpen);
                }
                return false;
            }

            @Override
            public boolean onSubitemCheck(int topicIndex, int subitemIndex, int status) {
                ProgressItem topic = topicLevels.get(topicIndex);
                // The child changes first so that getTopicState sees it; then the topic's row and
                // the count are refreshed.
                topic.getChildren().get(subitemIndex).setState(status);
                topic.setState(getTopicState(topic));
                adapter.notifyItemChanged(topicIndex);
                updateTopicCount();
                return false;
            }

            @Override
            public boolean onSubitemClick(int topicIndex, int status) {
                ProgressItem topic = topicLevels.get(topicIndex);
                // Giving every child the same status keeps getTopicState consistent: all 1 gives
                // 1, and all 0 gives 0.
                topic.setState(status);
                for (ProgressItem child : topic.getChildren()) {
                    child.setState(status);
                }
                adapter.notifyItemChanged(topicIndex);
                updateTopicCount();
                return false;
            }
        });
    }

    /**
     * 1 when every subtopic is checked, 0 when none is, 2 otherwise.
     */
    public static int getTopicState(ProgressItem topic) {
        // Only state 1 counts; a child in state 2 is not checked. With 3 children and 2 checked
        // the result is 2, and with no children it is 0.
        int checked = 0;
        for (ProgressItem child : topic.getChildren()) {
            if (child.getState() == 1) {
                checked++;
            }
        }
        return checked == 0 ? 0 : checked == topic.getChildren().size() ? 1 : 2;
    }
}
