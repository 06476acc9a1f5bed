/*
 * Shows the learning dashboard for one app id as a scrollable column of topic rows built by
 * DashboardBuilder. onViewCreated wires the scroll view, the builder and pull-to-refresh, onStart
 * registers on EventBus, and onResume posts a type 101 DownloadEvent for this app id, which
 * onMessageEvent turns into loadTopics. The builder then calls onTopicChanged for each row and
 * onGenerationEnd at the end, where extra rows are trimmed and closeProgress chooses between the
 * list, the no-content view and the download wait layout. dataState, topics and pendingAppIds are
 * shared across these callbacks.
 */
package app.dashboard2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dashboard3.BaseSignInActivity;
import app.db.course.CourseSyncTask;
import app.progress.DashboardBuilder;
import app.progress.LevelStates;
import app.progress.QuestionLoadTask;
import app.progress.SubscriptionManager;
import app.sync.SyncManager;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.DownloadManager;

import app.events.CourseEvent;
import dashboard.DashboardListParcel;
import model.DashboardTopic;
import app.events.DownloadEvent;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.Application;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import model.WordListParcel;

public class DashboardFragment extends Fragment implements DashboardBuilder.DashboardListener {

    public NestedScrollView scrollView;
    /**
     * Created in setupScrollView; loadTopics needs it to be set already.
     */
    public DashboardBuilder presenter;
    /**
     * Set in onViewCreated only for app id 2 on a start that is not the first. It is handed to
     * presenter.showAd once row 5 arrives and is then cleared, so the ad is shown at most once per
     * view.
     */
    public SceneHintController pendingTopicData;
    /**
     * Started in onViewCreated and stopped in onGenerationEnd, so it times the span from view
     * creation to the end of generation.
     */
    public Trace dashboardTrace;
    /**
     * Holds one child row per entry of topics, in the same order; pendingScrollIndex is used as an
     * index into both.
     */
    public LinearLayout scrollContainer;
    /**
     * Topic rows reported by the builder, indexed by absolute position: onTopicChanged replaces or
     * appends entries and onGenerationEnd trims the list to the generated count.
     */
    public final ArrayList<DashboardTopic> topics = new ArrayList<>();
    /**
     * -1 means no row is waiting to be opened. Otherwise it holds the index of the last opened
     * topic, and it is cleared once that row is handled.
     */
    public int pendingScrollIndex = -1;
    /**
     * Language id at the last loadTopics; reloadIfNeeded compares it with the current language to
     * detect a change. 16 is only the starting value.
     */
    public int levelKey = 16;
    /**
     * Defaults to 2 and is replaced by the AppID argument in onViewCreated. It picks the game
     * activity, the scroll view tag and which events this fragment handles.
     */
    public int appId = 2;
    /**
     * Whether the current language is subscribed, refreshed in onViewCreated and loadTopics. The
     * retry listener and the dialog callback also read it.
     */
    public boolean syncEnabled;
    /**
     * Only saved and restored with the instance state here.
     */
    public boolean dialogShown = true;
    public int orientation;
    public View rootView;

    /**
     * Created on the first pull-to-refresh and reused for later ones.
     */
    public SyncManager downloader;

    public final int
        STATE_IDLE = 0,
        STATE_RUNNING = 1,
        STATE_DONE = 2;

    /**
     * Stays IDLE until loadTopics sets RUNNING and onGenerationEnd sets DONE; closeProgress and
     * reloadIfNeeded set it back to IDLE. onMessageEvent and onResume read it to decide whether to
     * load, restart or wait.
     */
    public int dataState = STATE_IDLE;

    /**
     * Deduplicated ids from type 102 events, or null when none have arrived. postPendingEvents
     * sends them, and loadTopics passes them to the builder and then drops them.
     */
    public ArrayList<Integer> pendingAppIds;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_fragment_learn, container, false);
    }

    /**
     * Finds the position in topics of the last opened topic stored for levelKey and appId by
     * linear scan, returning the first match. It returns -1 when there is no context, no stored
     * topic (-1), an empty list or no match. For example, a stored id 42 that is the third entry
     * yields 2.
     */
    public final int getCurrentTopicIndex() {
        if(getContext() != null) {
            int topicId = AppPreferences.getLastOpenedTopic(getContext(), levelKey, appId);
            if(topicId != -1 && !topics.isEmpty()) {
                for (int i = 0; i < topics.size(); i++) {
                    if (topicId == topics.get(i).getTopicId()) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Pull-to-refresh starts a SyncManager sync for the current language and this app id. The
     * spinner is turned off at once, so the gesture itself leaves no running indicator.
     */
    public final void setupSwipeRefresh(View view) {
        if (view != null) {
            SwipeRefreshLayout swipeLayout = view.findViewById(R.id.swipeLayoutDashboard);
            if (swipeLayout != null) {
                swipeLayout.setColorSchemeResources(R.color.words_toolbar_background_color);
                swipeLayout.setRefreshing(false);

                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        if (getContext() != null) {
                            swipeLayout.setRefreshing(false);

                            // Skipped while the application reports a sync in progress, so a
                            // second pull does not start an overlapping sync. The cast assumes the
                            // host activity is a BaseSignInActivity.
                            if (!((Application) ((BaseSignInActivity) getContext()).getApplication()).isSyncInProgress()) {
                                int languageId = AppUtils.getLanguageId2(getContext());
                                // Marks the sync status for this language and app as false before
                                // the new sync starts.
                                AppPreferences.setSynchronizationStatus(getContext(), languageId, appId, false);

                                if (downloader == null)
                                    downloader = new SyncManager();

                                downloader.setCallbackListener(new SyncManager.SyncListener() {
                                    @Override
                                    public boolean onSyncStarted(int courseId, int appId) {

                                        StringBuilder logBuilder = new StringBuilder();
                                        logBuilder.append("1").append(" Course: ").append(courseId).append(" AppID: ").append(appId).append(" onStartDownload");

                                        return false;
                                    }

                                    @Override
                                    public boolean onSyncProgress(int courseId, int appId) {
                                        StringBuilder logBuilder = new StringBuilder();
                                        logBuilder.append("1").append(" Course: ").append(courseId).append(" AppID: ").append(appId).append(" onStartUpload");
                                        return false;
                                    }

                                    @Override
                                    public boolean onSyncFinished(int courseId, int appId) {
                                        StringBuilder logBuilder = new StringBuilder();
                                        logBuilder.append("1").append(" Course: ").append(courseId).append(" AppID: ").append(appId).append(" onDownloaded");

                                        return false;
                                    }

                                    @Override
                                    public boolean onSyncUpdated(int courseId, int appId, boolean needUpdated) {

                                        if (getContext() != null) {
                                            StringBuilder logBuilder = new StringBuilder();
                                            logBuilder.append("1").append(" Course: ").append(courseId).append(" AppID: ").append(appId).append(" onUploaded ").append(needUpdated);

                                            if (needUpdated)
                                                EventBus.getDefault().post(new CourseEvent(4, appId, false));
                                            else {
                                                AppPreferences.clearDashTabApp(getContext(), DashboardFragment.this.appId);
                                                EventBus.getDefault().post(new DownloadEvent(DashboardFragment.this.appId, 101));
                                            }
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onSyncCompleted(int courseId, int appId) {
                                        if (getContext() != null) {
                                            StringBuilder logBuilder = new StringBuilder();
                                            logBuilder.append("onEndSuccessfully ").append(languageId).append(" ").append(appId);
                                            new CourseSyncTask(getContext()).startTask();
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onSyncCancelled(int courseId, int appId) {
                                        StringBuilder logBuilder = new StringBuilder();
                                        logBuilder.append("1").append(" Course: ").append(courseId).append(" AppID: ").append(appId).append(" onCancel");
                                        // appId is passed as the app id that reloadIfNeeded
                                        // checks.
                                        reloadIfNeeded(appId);
                                        return false;
                                    }
                                });

                                // Uses the language id read above and this fragment's app id.
                                downloader.startSync(getContext(), languageId, appId, 1);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds the scroll view and the row container and tags the scroll view as scroll_view_<appId>,
     * for example scroll_view_2. It hides the container until closeProgress reveals it and creates
     * the DashboardBuilder that fills it. It must run after appId is taken from the arguments,
     * since both the tag and the builder use it.
     */
    public final void setupScrollView(View view) {
        if (getContext() != null && view != null) {
            scrollView = view.findViewById(R.id.scrollView);
            scrollContainer = view.findViewById(R.id.scrollContainer);
            scrollView.setSmoothScrollingEnabled(true);
            scrollView.setTag("scroll_view_" + appId);
            scrollContainer.setVisibility(View.INVISIBLE);
            presenter = new DashboardBuilder(getContext(), AppUtils.getLanguageId2(getContext()), appId, scrollView, scrollContainer);
        }
    }

    /**
     * True when subtopicId is the id of the first subtopic of the first section of the topic with this topicId.
     * Throws if that topic has no sections or subtopics.
     */
    public final boolean isFirstRuleDone(int topicId, int subtopicId) {
        for (int j = 0; j < topics.size(); j++) {
            if (topics.get(j).getTopicId() == topicId) {
                if (topics.get(j).getSections().get(0).getSubtopics().get(0).getSubtopicId() == subtopicId)
                    return true;
            }
        }
        return false;
    }

    /**
     * Opens the game screen for one subtopic and waits for its result with request code 777. The
     * word id list for the game is queried here through QuestionLoadTask, using the language,
     * current index, unlocked level ids, topic, subtopic and user settings.
     */
    public final void startGame(int gameTypeFlag, String topicName, String name, int topicId, int subtopicId, boolean ruleTutorial, int index) {

        if (getContext() != null) {
            // appId 1 opens AbcActivity, or RulesActivity when gameTypeFlag is 2. Every other appId opens
            // wpActivity.
            Class activity = AbcActivity.class;
            if (appId == 1) {
                if (gameTypeFlag == 2)
                    activity = RulesActivity.class;
            } else activity = wpActivity.class;

            Intent intent = new Intent(getContext(), activity);
            Bundle bundle = new Bundle();
            bundle.putInt("gameTypeFlag", gameTypeFlag);
            bundle.putInt("reviewAppID", appId);
            bundle.putInt("TopicID", topicId);
            bundle.putInt("SubtopicID", subtopicId);
            bundle.putString("TopicTitleGame", topicName);
            bundle.putString("SubtopicTitleGame", name);
            bundle.putParcelable("listWordsID", new WordListParcel(new QuestionLoadTask(getContext(), gameTypeFlag, AppUtils.getLanguageId2(getContext()), AppUtils.getCurrentIndex(getContext()), new LevelStates(getContext()).getUnlockedLevelIds(appId), topicId, subtopicId, AppPreferences.getSettingsForCurrentUser(getContext())).queryAll(appId)));

            // Apps other than 1 also get the row index and a parcel of the whole topic list; app 1
            // instead gets the first-rule and tutorial flags below.
            if (appId != 1) {
                bundle.putInt("topicPosition", index);   //position to scroll on dashboard
                bundle.putParcelable("wpDashboardListData", new DashboardListParcel(topics));
            }

            if (appId == 1) {
                bundle.putBoolean("firstRule", isFirstRuleDone(topicId, subtopicId));
                bundle.putBoolean("tutorialAlphabet", ruleTutorial);
            }

            intent.putExtras(bundle);
            ((MainActivity) getContext()).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            startActivityForResult(intent, 777);
        }
    }

    /**
     * Fades in the sync animation over 450 ms, but only when it is INVISIBLE, so repeated calls do
     * not restart it. When getSdkVersionValue returns 0 it hides the animation instead.
     */
    public final void showSyncLoading() {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(appId).append(" ");
        if (getContext() != null && rootView != null) {

            if (AppUtils.getSdkVersionValue(getContext()) != 0) {
                LottieAnimationView lottie = rootView.findViewById(R.id.syncLoadingView);
                if (lottie != null && lottie.getVisibility() == View.INVISIBLE) {
                    lottie.setAnimation("synchronization.json");
                    lottie.playAnimation();
                    lottie.setVisibility(View.VISIBLE);
                    lottie.animate().alpha(1f).setDuration(450).start();
                }
            } else hideSyncLoading();
        }
    }

    /**
     * Shows the loading animation (only if it is INVISIBLE) and hides the row container, the
     * no-content view and the wait layout, leaving only the animation visible. closeProgress
     * reverses this.
     */
    public final void showLoading() {
        if (rootView != null) {
            LottieAnimationView lottie = rootView.findViewById(R.id.progressLottie);
            if (lottie != null && lottie.getVisibility() == View.INVISIBLE) {
                lottie.setAnimation("pizza_loading.json");
                lottie.playAnimation();
                lottie.setVisibility(View.VISIBLE);
                lottie.animate().alpha(1f).setDuration(650).start();
            }
            if(scrollContainer != null) scrollContainer.setVisibility(View.INVISIBLE);
            LinearLayout linearLayout = rootView.findViewById(R.id.no_content);
            if (linearLayout != null)
                linearLayout.setVisibility(View.INVISIBLE);

            View extra = rootView.findViewById(R.id.dashboard_wait_layout);
            if (extra != null)
                extra.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the sync animation at once and plays a 450 ms fade-out on it. When that fade ends, the
     * Lottie playback is cancelled so it stops running while hidden.
     */
    public final void hideSyncLoading() {
        if (getContext() != null && rootView != null) {
            LottieAnimationView lottie = rootView.findViewById(R.id.syncLoadingView);
            if (lottie != null && lottie.getVisibility() == View.VISIBLE) {
                lottie.setVisibility(View.INVISIBLE);
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(450);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                lottie.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lottie.cancelAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Starts a dashboard generation: it marks RUNNING, refreshes syncEnabled and levelKey from the
     * current language, and calls the builder, whose results come back through onTopicChanged and
     * onGenerationEnd. It needs presenter, so setupScrollView must have run.
     */
    public final void loadTopics() {
        if (getContext() != null && rootView != null) {
            dataState = STATE_RUNNING;
            syncEnabled = SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext()));
            levelKey = AppUtils.getLanguageId2(getContext());

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("start ").append(levelKey);
            // For app 1, when the language's default level status is not 2, closeProgress runs
            // before generation and shows the wait or no-content layout instead of waiting for the
            // rows.
            if (appId == 1 && new LevelStates(getContext()).getDefaultStatus(levelKey, syncEnabled) != 2) {
                closeProgress(appId);
            }

            logBuilder = new StringBuilder();
            logBuilder.append("execute ").append(levelKey).append(" ").append(appId);
            presenter.setListener(this);
            // existing topics and pending ids are handed over so the builder can reuse them
            presenter.generateDashboard(!topics.isEmpty() ? new ArrayList<>(topics) : null,
                    !topics.isEmpty() && pendingAppIds != null ? new ArrayList<>(pendingAppIds) : null);
            // Pending ids are cleared even when topics was empty and they were not passed on, so
            // in that case they are dropped.
            pendingAppIds = null;
        }
    }

    /**
     * CALL BACK DASHBOARD BUILDER
     */
    @Override
    public void onGenerationEnd(int addedCount) {

        // Ends a generation that produced addedCount rows: it marks this app as loaded, sets DONE,
        // removes container children and topics beyond addedCount, then lets closeProgress choose
        // what to show. For example, 12 children with addedCount 9 removes the 3 views from index
        // 9. With addedCount 0 every child view is removed, but topics is left as it is.
        if (getContext() != null) {
            AppPreferences.setDashTabApp(getContext(), appId);
            dataState = STATE_DONE;
            if(scrollContainer != null && scrollContainer.getChildCount() > addedCount) {
                scrollContainer.removeViews(addedCount, scrollContainer.getChildCount() - addedCount);
            }
            if(addedCount > 0 && topics.size() > addedCount) topics.subList(addedCount, topics.size()).clear();
            closeProgress(appId);
        }

        // The trace is stopped even when the fragment has no context.
        if (dashboardTrace != null) dashboardTrace.stop();
    }

    /**
     * Ignores every argument except topicIndex and starts the rule tutorial (flag 2) for the first
     * subtopic of the first section of the topic at position 2. For this to work, topics must hold
     * at least three entries with sections and subtopics.
     */
    @Override
    public void onTopicOpened(int courseCode, int isReview, int askWhoukNow, int topicIndex) {
        startGame(2, "", "", topics.get(2).getTopicId(), topics.get(2).getSections().get(0).getSubtopics().get(0).getSubtopicId(), true, topicIndex);
    }

    /**
     * Called by the builder for each row. A position inside the list replaces that entry and any
     * other position appends, so absPos 7 with 5 entries lands at index 5. It also fixes the row's
     * progress totals, may auto-open the last opened topic, may close the loading animation early
     * and may show the pending ad.
     */
    @Override
    public void onTopicChanged(int eventCode, int absPos, DashboardTopic topic) {
        if (topics.size() > absPos) topics.set(absPos, topic);
        else topics.add(topic);

        // The target row is looked up once, on the first call after it was cleared.
        if (pendingScrollIndex == -1) pendingScrollIndex = getCurrentTopicIndex();

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("lvnrerlevfdgvfe").append(appId);
        logBuilder = new StringBuilder();
        logBuilder.append(pendingScrollIndex).append(" ").append(absPos).append(" ").append(eventCode);
        // Each total is the offset plus its value: offset 10 with first 5 and second 8 gives
        // totals 15 and 18.
        if (absPos < topics.size()) {
            if (topics.get(absPos).getProgress() != null) {
                float top = topics.get(absPos).getProgress().getOffset();
                float right = top + topics.get(absPos).getProgress().getFirstValue();
                float bottom = top + topics.get(absPos).getProgress().getSecondValue();
                topics.get(absPos).getProgress().setFirstTotal(right);
                topics.get(absPos).getProgress().setSecondTotal(bottom);
                topics.get(absPos).getProgress().setOffset(top);
            }
        }

        // By operator precedence, the eventCode test binds only to the third case. The three cases
        // are: row 5 arrives while the target is below 5; the row right after the target arrives;
        // or the target row itself arrives with event code 3 for app 1, or 4 for other apps. In
        // every case the target must be within the current child count. A target of -1 makes
        // getChildAt return null, so nothing is tapped.
        if (((absPos == 5 && pendingScrollIndex < 5) || (absPos > 5 && pendingScrollIndex == absPos - 1) ||
                (pendingScrollIndex == absPos) && eventCode == (appId == 1 ? 3 : 4)) && scrollContainer != null && pendingScrollIndex < scrollContainer.getChildCount()) {

            View rowView = scrollContainer.getChildAt(pendingScrollIndex);
            if (!topic.isLocked() && rowView != null && topic.getTopicId() != -145) {
                final View reviewButton = rowView.findViewById(R.id.topicBackContainer);
                if (reviewButton != null) {
                    ExpandableRelativeLayout extra = rowView.findViewById(R.id.expendableRelative);

                    // An already expanded row is not tapped again.
                    if (extra == null || !extra.isExpanded()) {
                        // simulate a tap on the topic row
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                reviewButton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
                                reviewButton.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
                            }
                        };
                        handler.postDelayed(r, 200);
                    }

                    // Cleared even when no tap was sent because the row was already expanded, so
                    // each target is handled once.
                    pendingScrollIndex = -1;
                }
            }
        }

        // For apps other than 1, the loading animation is closed as soon as row 4 or a later row
        // arrives, before the generation ends.
        if (appId != 1 && absPos >= 4) {
            LottieAnimationView lottie = rootView.findViewById(R.id.progressLottie);
            if (lottie != null && lottie.getVisibility() == View.VISIBLE) {
                closeProgress(appId);
            }
        }

        // Row 5 of app 2 triggers the ad prepared in onViewCreated; the pending data is cleared
        // only when presenter exists.
        if (appId == 2 && absPos == 5) {
            if(pendingTopicData != null) {
                if(presenter != null) {
                    presenter.showAd(pendingTopicData);
                    pendingTopicData = null;
                }
            }
        }
    }

    /**
     * Chooses the game type. For app 1, the first subtopic or a special course gives flag 1 and
     * any other subtopic gives 2; every other app gives 8. For app 1's first subtopic only the
     * first half of the name is shown, so a name of length 9 keeps its first 4 characters.
     * subtopicIndex is passed as the index used for topicPosition.
     */
    @Override
    public void onSubitemClicked(int courseId_, int languageIndex_, String topicName, int topicId, int subtopicIndex, String subtopicName, int subtopicId) {
        if (getContext() != null) {
            int gameTypeFlag = appId == 1 ? (subtopicIndex == 0 || AppUtils.isSpecialCourse(getContext()) ? 1 : 2) : 8;
            startGame(gameTypeFlag, topicName, (appId == 1 && subtopicIndex == 0) ? subtopicName.substring(0, subtopicName.length() / 2) : subtopicName, topicId, subtopicId, false, subtopicIndex);
        }
    }

    /**
     * A login request switches the screen to the loading state.
     */
    @Override
    public void onLoginRequired() {
        showLoading();
    }

    /**
     * Only records the new orientation; nothing else in this class reads it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Unregisters from EventBus, pairing with the registration in onStart, and stops the builder's
     * generation and challenge refresh together with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("onDestroy ").append(appId);
        EventBus.getDefault().unregister(this);

        if(presenter != null) presenter.cancelGeneration();
        if(presenter != null) presenter.stopChallengeRefresh();
    }

    /**
     * Handles DownloadEvents for this app id on the main thread. Type 101 is a load request, acted
     * on only while the learn menu item is selected. When DONE, it reloads only if the dash-tab
     * flag was cleared; when IDLE, it shows loading and loads; when RUNNING, it cancels the
     * current generation and restarts if the flag is unset. Types 102 and 103 collect and send
     * pending ids, 104 and 105 show and hide the sync animation, and 106 scrolls app 2 to the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {

        if (event != null && getContext() != null) {
            if (event.getAppId() == appId) {
                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append(event.getAppId()).append(" ").append(event.getType()).append(" ").append(dataState).append(" ").append(AppPreferences.isDashTabApp(getContext(), appId));

                switch (event.getType()) {
                    case 101:
                        // The cast assumes the host is MainActivity.
                        if(((MainActivity) getContext()).selectedMenuId == R.id.dash_menu_learn) {
                            if (dataState == STATE_DONE) {
                                if (!AppPreferences.isDashTabApp(getContext(), appId)) {
                                    logBuilder = new StringBuilder();
                                    logBuilder.append("oiehrueivrev").append(appId);
                                    loadTopics();
                                }
                            } else if (dataState == STATE_IDLE) {
                                logBuilder = new StringBuilder();
                                logBuilder.append("oiehrueivrev").append(appId);
                                showLoading();
                                loadTopics();
                            }else if(presenter != null && !AppPreferences.isDashTabApp(getContext(), appId)) {
                                logBuilder = new StringBuilder();
                                logBuilder.append("oiehrueivrev").append(appId);
                                presenter.cancelGeneration();
                                loadTopics();
                            }
                        }
                        break;
                    case 102:
                        // App 1 uses the event's item id directly; other apps map it through
                        // getTopicIdForPresentation first.
                        addPendingId(appId == 1 ? event.getItemId() : AppUtils.getTopicIdForPresentation(getContext(), appId, event.getItemId()));
                        break;
                    case 103:
                        postPendingEvents();
                        break;
                    case 104:
                        showSyncLoading();
                        break;
                    case 105:
                        hideSyncLoading();
                        break;
                    case 106:
                        if (event.getAppId() == 2 && scrollContainer != null) {
                            NestedScrollView scrollView = DashboardFragment.this.scrollView;
                            if(scrollView != null) scrollView.scrollTo(0, 0);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Adds an id once, creating the list on first use, and notifies MainActivity only when the id
     * is new. Adding 5 twice stores one entry and notifies once.
     */
    public final void addPendingId(int id) {
        if (pendingAppIds == null) pendingAppIds = new ArrayList<Integer>();
        if (!pendingAppIds.contains(id)) {
            pendingAppIds.add(id);
            if (getContext() instanceof MainActivity)
                ((MainActivity) getContext()).notifyPendingUpdates();
        }
    }

    /**
     * Runs only when no topics are loaded and one of these holds: the language differs from
     * levelKey, appId_ is 2 or 3, or appId_ is 1 and isNotPurchased is false. It then sets this
     * fragment's state to IDLE and posts a type 101 event for app id 3 whatever appId_ was, so
     * only the fragment for app 3 handles it.
     */
    public final void reloadIfNeeded(int appId_) {
        if (getContext() != null && topics.isEmpty() && (levelKey != AppUtils.getLanguageId2(getContext()) ||
                appId_ == 2 || appId_ == 3 || (appId_ == 1 && !AppUtils.isNotPurchased(getContext())))) {
            dataState = STATE_IDLE;
            EventBus.getDefault().post(new DownloadEvent(3, 101));
        }
    }

    /**
     * Posts a copy of the pending ids, so later additions do not change the posted event. The list
     * itself is kept until loadTopics clears it.
     */
    public final void postPendingEvents() {
        if (pendingAppIds != null && !pendingAppIds.isEmpty()) {
            EventBus.getDefault().post(new CourseEvent(4, appId, false, new ArrayList<Integer>(pendingAppIds)));
        }
    }

    /**
     * Requests a load through its own type 101 event when no generation is running and either the
     * dash-tab flag is unset or the row container is still hidden; otherwise it resends the
     * pending ids. Going through the event applies the learn-menu check in onMessageEvent. It
     * reads scrollContainer, so setupScrollView must have run.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(getContext() != null) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(dataState).append(" ").append(scrollContainer.getVisibility()).append(" ").append(AppPreferences.isDashTabApp(getContext(), appId));

            if ((!AppPreferences.isDashTabApp(getContext(), appId) && dataState != STATE_RUNNING) ||
                    (scrollContainer.getVisibility() == View.INVISIBLE && dataState != STATE_RUNNING))
                EventBus.getDefault().post(new DownloadEvent(appId, 101));
            else postPendingEvents();

            if(presenter != null) presenter.updateChallengeButton();

            logBuilder = new StringBuilder();
            logBuilder.append(dataState).append(" ");
        }
    }

    /**
     * dataState and dialogShown are restored in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dialogState", dialogShown);
        outState.putInt("dashDataState", dataState);
    }

    /**
     * onStart can run again while the view still exists, so the isRegistered check avoids
     * registering twice, which EventBus rejects with an exception.
     */
    @Override
    public void onStart() {
        super.onStart();

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("onStart ").append(appId);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Sets rootView first because the loading and progress methods need it, then reads appId from
     * the arguments before the trace, the scroll view tag and the builder use it. It restores
     * saved state, prepares the pending ad for app 2, and shows the sync animation if a sync is
     * already running when the view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        if (getContext() != null) {

            boolean startFirstGeneration = AppPreferences.isDashFirstStart(getContext(), appId);

            if (getArguments() != null) {
                appId = getArguments().getInt("AppID", 2);
            }

            dashboardTrace = FirebasePerformance.getInstance().newTrace("Dashboard:" + DownloadManager.getAppName(appId));
            dashboardTrace.start();

            if (savedInstanceState != null) {
                dialogShown = savedInstanceState.getBoolean("dialogState", true);
                dataState = savedInstanceState.getInt("dashDataState", STATE_IDLE);
            }

            syncEnabled = SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext()));

            if (!startFirstGeneration) {
                int currentTopic = AppUtils.getStoredIndex(getContext());
                if (currentTopic == appId && appId == 2) {
                    pendingTopicData = new SceneHintController();
                }
            }

            setupScrollView(view);
            setupSwipeRefresh(view);

            Application application = (Application) ((BaseSignInActivity) getContext()).getApplication();

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(application.isSyncInProgress()).append(" ");
            if (AppUtils.getSdkVersionValue(getContext()) != 0 && application.isSyncInProgress())
                showSyncLoading();

            LinearLayout linearLayout = view.findViewById(R.id.no_content);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.INVISIBLE);
            }

            if (savedInstanceState != null) {
                dataState = savedInstanceState.getInt("dashDataState");
            }
        }
    }

    /**
     * Each call in this class passes the fragment's appId as option_. It hides the loading
     * animation, resets the no-content text and then shows either the row list, the no-content
     * view or the download wait layout.
     */
    public final void closeProgress(int option_) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("closeProgress ").append(option_);
        if (getActivity() != null && !getActivity().isFinishing() && getContext() != null && rootView != null) {
            LottieAnimationView lottie = rootView.findViewById(R.id.progressLottie);
            if (lottie != null && lottie.getVisibility() == View.VISIBLE) {
                lottie.setVisibility(View.INVISIBLE);
                lottie.animate().alpha(0f).setDuration(650).start();
            }

            LinearLayout linearLayout = rootView.findViewById(R.id.no_content);
            if (linearLayout != null) {
                TextView error = linearLayout.findViewById(R.id.no_content_text_view);
                if (error != null) {
                    error.setText(getResources().getString(R.string.app_no_content_text));
                }
            }

            LevelStates levelStates = new LevelStates(getContext());
            int languageId = AppUtils.getLanguageId2(getContext());
            View waitLayout = rootView.findViewById(R.id.dashboard_wait_layout);
            if (waitLayout != null) {

                TextView waitTextOne = waitLayout.findViewById(R.id.wait_text_one);
                waitTextOne.setText(getResources().getString(R.string.downloading_wait_message_1));
                TextView waitTextTwo = waitLayout.findViewById(R.id.wait_text_two);
                waitTextTwo.setText(getResources().getString(R.string.downloading_wait_message_2));
                int status = levelStates.getDefaultStatus(languageId, syncEnabled);

                // wait is false only for option 1 with the language available and a default status
                // of 3 or 5. haveResources checks the descriptor for options 2 and 3 and is true
                // for any other option.
                final boolean wait = !(option_ == 1 && AppUtils.isLanguageAvailable(getContext(), languageId) && (status == 3 || status == 5));
                final boolean haveResources = option_ == 2 || option_ == 3 ? AppUtils.hasDescriptor(getContext(), option_, languageId) : true;

                // The list is shown when rows exist and either app 1 has wait true, or another app
                // has its resources. Example: app 1 with the language available and status 3 gives
                // wait false, so the list stays hidden and the wait layout is shown.
                if (!topics.isEmpty() && ((appId != 1 && haveResources) || (appId == 1 && wait))) {
                    if (linearLayout != null) {
                        linearLayout.setVisibility(View.INVISIBLE);
                    }

                    waitLayout.setVisibility(View.GONE);
                    if(scrollContainer != null) scrollContainer.setVisibility(View.VISIBLE);

                } else {

                    if(scrollContainer != null) scrollContainer.setVisibility(View.INVISIBLE);
                    // The no-content view is shown when wait holds, unless status is 5 with the
                    // language available. That case and every case where wait is false fall
                    // through to the download wait layout.
                    if (wait && !(status == 5 && AppUtils.isLanguageAvailable(getContext(), languageId))) {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.INVISIBLE);
                        }

                        // Set back to IDLE so a later type 101 event loads the dashboard again.
                        dataState = STATE_IDLE;
                        waitLayout.setVisibility(View.VISIBLE);

                        // For language 4 this gives the tags 1_4_1_1_bar and 1_4_1_1_text.
                        String tag = "1" + "_" + languageId + "_" + 1 + "_" + 1;
                        ImageView retryImage = rootView.findViewById(R.id.wait_download_retry_image);
                        ProgressBar progressBar = rootView.findViewById(R.id.wait_progress_download);
                        progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.download_background_2));
                        retryImage.setVisibility(View.GONE);

                        progressBar.setTag(tag + "_bar");
                        TextView percent = rootView.findViewById(R.id.wait_downloading_progress);
                        percent.setTag(tag + "_text");
                        // Status is read again after the widgets are reset.
                        status = levelStates.getDefaultStatus(languageId, syncEnabled);

                        // Status 5 puts the bar in retry mode: retry text, zero progress, the
                        // error drawable, the retry icon, and a click listener that starts the
                        // download again.
                        if (status == 5) {
                            percent.setText(R.string.downloading_wait_retry_button);
                            progressBar.setProgress(0);
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.download_background_2_error));
                            retryImage.setVisibility(View.VISIBLE);
                            progressBar.setOnClickListener(new DownloadRetryClickListener(DashboardFragment.this, levelStates, languageId, percent, progressBar, retryImage));
                        }
                    }
                }
            }
        }
    }
}
