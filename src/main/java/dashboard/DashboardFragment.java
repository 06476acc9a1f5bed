/*
 * Hosts the dashboard pager and drives the background loading and progress syncing behind its
 * tabs. onViewCreated builds the page id list and calls initPager, which attaches a page listener,
 * adapter and tab header and then calls refreshState to choose between loading cards locally and
 * handing off to a Tracker. Card loads, review loads and level stats run as AsyncTasks whose
 * listeners clear cached tab data and post DownloadEvent(tab, 101) so that tab redraws.
 * CourseEvent messages, received while registered on the EventBus between onStart and
 * onDestroyView, re-trigger these loads. The context field is set in onCreateView, and every
 * method here reads it.
 */
package dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.dashboard.AppFragmentAdapter;
import app.dashboard3.BaseSignInActivity;
import app.db.course.CourseSyncTask;
import app.model4.NavigationEvent;
import app.progress.CardLoadTask;
import app.progress.LevelStatsTask;
import app.progress.StreakTask;
import app.progress.SubscriptionManager;
import app.sync.ProgressSync;
import app.sync.Tracker;
import app.tabs.DashTabsHeader;
import app.util.AppPreferences;
import util.AppUtils;

import app.events.CourseEvent;
import app.events.DownloadEvent;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.CustomToolbar;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import app.model.LessonItem;
import data.LevelResult;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends Fragment {
    public CustomToolbar toolbar;
    /**
     * Holds the CourseSyncTask started by initBilling; its callback sets this back to null so a
     * later initBilling call can start a new one.
     */
    public CourseSyncTask billing;
    /**
     * loadTask loads cards for tab 2 and reviewTask loads cards for tab 3; each is replaced on
     * every load after cancelling the previous one if it has not finished.
     */
    public CardLoadTask loadTask, reviewTask;
    /**
     * Tab ids shown by the pager, in page order: 1, 2, 3 when purchased, otherwise 2, 3.
     */
    public ArrayList<Integer> pageIds = new ArrayList<>();

    /**
     * Stays true until refreshState has run once; onResume only posts a redraw of the stored tab
     * after that.
     */
    public boolean dataPending = true;
    public View rootView;
    public Context context;
    /**
     * Subscription state recorded in onViewCreated; onResume compares against it to detect a
     * change.
     */
    public boolean premium;
    public LevelStatsTask syncTask;
    /**
     * Kept so initPager can detach the previous listener before adding a new one, since the pager
     * may be rebuilt several times.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Loads tab 2 cards and chains further work from the listener. Signed in with refresh false,
     * the load is followed by syncProgress; signed out with refresh true, it chains to
     * loadReview(null), which itself ends in syncProgress. Signed in with refresh true, or signed
     * out with refresh false, the chain stops after the tab 2 redraw.
     */
    public final void loadCards(final int languageId, ArrayList<Integer> lessons, final boolean refresh) {
        // A running or pending task is cancelled before it is replaced.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new CardLoadTask(context, lessons);
        loadTask.setListener(new CardLoadTask.CardLoadListener() {
            @Override
            public void onLoaded(ArrayList<LessonItem> allCards) {
                AppPreferences.clearDashTabApp(context, 2);
                EventBus.getDefault().post(new DownloadEvent(2, 101));

                // The host activity must be a BaseSignInActivity, or this cast throws
                // ClassCastException.
                if (((BaseSignInActivity) context).isUserSignedIn()) {
                    if (!refresh) {
                        syncProgress();
                    }
                } else {
                    if (refresh) {
                        loadReview(null);
                    }
                }
            }
        });
        loadTask.execute(languageId, 2);
    }

    /**
     * Computes level statistics and pushes course progress; nothing runs on the first application
     * startup. A new LevelStatsTask is only created when the current one is absent or not in the
     * RUNNING state.
     */
    public final void syncProgress() {
        if (AppPreferences.isFirstApplicationStartup(context)) {
            return;
        }

        final int languageId = AppUtils.getLanguageId2(context);
        String words = AppUtils.formatNumber(context, 2);
        String phrases = AppUtils.formatNumber(context, 3);

        if (syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING) {
            syncTask = new LevelStatsTask(context, words, phrases);
            syncTask.setResultListener(new LevelStatsTask.ResultListener() {
                @Override
                public void onResult(LevelResult result) {
                    // When no offer can be shown, the result is dropped: nothing is saved,
                    // uploaded or redrawn.
                    if (!AppUtils.canShowOffer(context)) {
                        return;
                    }

                    // For courses 1 to 3 in turn, progress is saved locally with the network time
                    // and then uploaded; course 1 reports a single value while courses 2 and 3 use
                    // the first element of their arrays.
                    ProgressSync tracker = new Tracker();
                    tracker.saveTotalProgress(context, languageId, 1, result.getCourseOneProgress(), AppUtils.getNetworkTime());
                    tracker.uploadCourseProgress(context, languageId, 1, result.getCourseOneProgress());

                    tracker.saveTotalProgress(context, languageId, 2, result.getCourseTwoProgress()[0], AppUtils.getNetworkTime());
                    tracker.uploadCourseProgress(context, languageId, 2, result.getCourseTwoProgress()[0]);

                    tracker.saveTotalProgress(context, languageId, 3, result.getCourseThreeProgress()[0], AppUtils.getNetworkTime());
                    tracker.uploadCourseProgress(context, languageId, 3, result.getCourseThreeProgress()[0]);

                    // After the three courses, the daily upload is started, all three tabs are
                    // redrawn, and the streak task runs with false.
                    tracker.startDailyUpload(context, languageId);

                    EventBus.getDefault().post(new DownloadEvent(1, 101));
                    EventBus.getDefault().post(new DownloadEvent(2, 101));
                    EventBus.getDefault().post(new DownloadEvent(3, 101));

                    new StreakTask(context).execute(false);
                }
            });

            syncTask.execute(languageId);
        }

    }

    /**
     * Called from onDestroyView. The three card and stats tasks are cancelled in any state other
     * than FINISHED, including PENDING, while the billing task is only cancelled while RUNNING.
     */
    public final void cancelTasks() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        if (reviewTask != null && reviewTask.getStatus() != AsyncTask.Status.FINISHED) {
            reviewTask.cancel(true);
        }

        if (syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
            syncTask.cancel(true);
        }

        if (billing != null && billing.getStatus() == AsyncTask.Status.RUNNING) {
            billing.cancel(true);
        }
    }

    /**
     * Starts the billing sync, then either loads cards locally or resets sync flags and delegates
     * to a Tracker. dataPending is cleared on both paths, so onResume begins posting redraws
     * afterwards.
     */
    public final void refreshState() {
        initBilling();

        final int languageId = AppUtils.getLanguageId2(context);
        // Debug text, built but not logged
        new StringBuilder().append("1. ").append(AppUtils.getSdkVersionValue(context)).append(" ")
                .append(((BaseSignInActivity) getContext()).isUserSignedIn()).append(" ")
                .append(AppPreferences.isFirstApplicationStartup(context));

        // Signed-out users, or an SDK value of 0, take the local path: loadCards with refresh
        // true, which then chains to the review load and progress sync.
        if (!((BaseSignInActivity) context).isUserSignedIn() || AppUtils.getSdkVersionValue(context) == 0) {
            loadCards(languageId, null, true);
        } else {
            // Example: signed in on a later startup, the sync status of courses 1 to 3 is set to
            // false and checkNewUser runs; on the first startup runCourseSync runs with this
            // stored index instead.
            final int courseState = AppUtils.getStoredIndex(context);

            AppPreferences.setSynchronizationStatus(context, languageId, 1, false);
            AppPreferences.setSynchronizationStatus(context, languageId, 2, false);
            AppPreferences.setSynchronizationStatus(context, languageId, 3, false);

            if (AppPreferences.isFirstApplicationStartup(context)) {
                Tracker tracker = new Tracker();
                tracker.runCourseSync(context, courseState, 2, 2);
            } else {
                Tracker tracker = new Tracker();
                tracker.checkNewUser(context, false, 2);
            }
        }

        dataPending = false;
    }

    /**
     * Binds the pager in the given view and finishes with refreshState. A null view, or a layout
     * without the pager id, leaves the pager unbound and skips refreshState.
     */
    public final void initPager(View v) {
        if (v == null) {
            return;
        }

        try {
            toolbar = v.findViewById(R.id.basePagerDashboard);
            AppFragmentAdapter adapter = new AppFragmentAdapter(((MainActivity) context).getSupportFragmentManager(), pageIds);

            if (toolbar != null) {
                // A limit of 2 keeps every page in memory when there are three tabs.
                toolbar.setOffscreenPageLimit(2);

                ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Debug text, built but not logged
                        new StringBuilder().append("onPageSelected: ").append(position);
                        // Without a purchase, tab 1 is absent, so positions map to tabs one higher
                        // than in learn mode.
                        if (AppUtils.isNotPurchased(context)) {
                            selectReviewMode(position);
                        } else {
                            selectLearnMode(position);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Debug text, built but not logged
                        new StringBuilder().append("challenge: onStateChanged: ").append(state).append(" app: ")
                                .append(AppUtils.getStoredIndex(context));
                        // State 0 is the ViewPager idle state, so the navigation event is posted
                        // once a swipe settles, and only while the stored index is 2 and the learn
                        // menu is selected.
                        if (state == 0 && AppUtils.getStoredIndex(context) == 2) {
                            if (getContext() instanceof MainActivity && ((MainActivity) getContext()).selectedMenuId == R.id.dash_menu_learn) {
                                EventBus.getDefault().post(new NavigationEvent(35));
                            }
                        }
                    }
                };
                // Removing the old listener first stops callbacks from firing once per earlier
                // initPager call.
                if (pageChangeListener != null) {
                    toolbar.removeOnPageChangeListener(pageChangeListener);
                }
                pageChangeListener = onPageChangeListener;
                toolbar.addOnPageChangeListener(onPageChangeListener);
                toolbar.setAdapter(adapter);
                // The header is built over the same pager and id list the adapter received.
                new DashTabsHeader((MainActivity) context, toolbar, pageIds);

                refreshState();
            }

        } catch (IllegalStateException e) {
            // Debug text, built but not logged
            new StringBuilder().append("IllegalStateException: ").append(e.getMessage());
            // On IllegalStateException, every tab except the stored one is redrawn after a
            // staggered delay of page × 500 ms. Example: stored index 2 posts tab 1 at 500 ms and
            // tab 3 at 1500 ms. The getActivity check at run time skips posts once the fragment is
            // detached.
            if (context != null) {
                for (int page = 1; page < 4; page++) {
                    if (page != AppUtils.getStoredIndex(context)) {
                        final int pageNumber = page;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    EventBus.getDefault().post(new DownloadEvent(pageNumber, 101));
                                }
                            }
                        }, page * 500);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Pager positions 0 to 2 map to tabs 1 to 3; the tab is recorded as selected and redrawn, and
     * any other position is ignored.
     */
    public final void selectLearnMode(int position) {
        switch (position) {
            case 0:
                AppUtils.setLanguageSelected(context, 1);
                EventBus.getDefault().post(new DownloadEvent(1, 101));
                break;
            case 1:
                AppUtils.setLanguageSelected(context, 2);
                EventBus.getDefault().post(new DownloadEvent(2, 101));
                break;
            case 2:
                AppUtils.setLanguageSelected(context, 3);
                EventBus.getDefault().post(new DownloadEvent(3, 101));
                break;
        }
    }

    /**
     * Positions 0 and 1 map to tabs 2 and 3; other positions are ignored.
     */
    public final void selectReviewMode(int position) {
        switch (position) {
            case 0:
                AppUtils.setLanguageSelected(context, 2);
                EventBus.getDefault().post(new DownloadEvent(2, 101));
                break;
            case 1:
                AppUtils.setLanguageSelected(context, 3);
                EventBus.getDefault().post(new DownloadEvent(3, 101));
                break;
        }
    }

    /**
     * Loads tab 3 cards for the given lessons, possibly null, and on completion clears the tab 3
     * cache, redraws it and always runs syncProgress.
     */
    public final void loadReview(ArrayList<Integer> lessonList) {
        int languageId = AppUtils.getLanguageId2(context);

        if (reviewTask != null && reviewTask.getStatus() != AsyncTask.Status.FINISHED) {
            reviewTask.cancel(true);
        }

        reviewTask = new CardLoadTask(context, lessonList);
        reviewTask.setListener(new CardLoadTask.CardLoadListener() {
            @Override
            public void onLoaded(ArrayList<LessonItem> allCards) {
                AppPreferences.clearDashTabApp(context, 3);
                EventBus.getDefault().post(new DownloadEvent(3, 101));

                syncProgress();
            }
        });
        reviewTask.execute(languageId, 3);
    }

    /**
     * Same branch test as refreshState, but without the billing start, the first-startup check or
     * the dataPending change; the signed-in path always runs runCourseSync.
     */
    public final void reloadLearn() {
        int languageId = AppUtils.getLanguageId2(context);

        if (!((BaseSignInActivity) context).isUserSignedIn() || AppUtils.getSdkVersionValue(context) == 0) {
            loadCards(languageId, null, true);
        } else {
            AppPreferences.setSynchronizationStatus(context, languageId, 1, false);
            AppPreferences.setSynchronizationStatus(context, languageId, 2, false);
            AppPreferences.setSynchronizationStatus(context, languageId, 3, false);
            Tracker tracker = new Tracker();
            tracker.runCourseSync(context, AppUtils.getStoredIndex(context), 2, 2);
        }
    }

    /**
     * Does nothing until the pager is bound. Rebuilds the id list and compares its size with the
     * previous one: example, a purchase takes it from 2 to 3, so the whole pager is rebuilt
     * through initPager (which also reruns refreshState); an unchanged size only rebuilds the tab
     * header.
     */
    public final void refreshToolbar() {
        if (toolbar != null) {
            int lastSize = 0;
            if (pageIds != null) {
                lastSize = pageIds.size();
            }

            initPageIds();

            if (lastSize != pageIds.size()) {
                initPager(rootView);
            } else {
                new DashTabsHeader((MainActivity) context, toolbar, pageIds);
            }
            // Debug text, built but not logged
            new StringBuilder().append("initLayoutsToolbar: ").append(lastSize).append(" ").append(pageIds.size()).append(" ");
        }
    }

    /**
     * Clears the list in place and refills it, so tab 1 is present only when the purchase check
     * passes.
     */
    public final void initPageIds() {
        if (pageIds != null) {
            pageIds.clear();
        }

        if (!AppUtils.isNotPurchased(context)) {
            pageIds.add(1);
        }
        pageIds.add(2);
        pageIds.add(3);
    }

    /**
     * At most one billing sync is started at a time; if its callback never fires, billing stays
     * set and later calls start nothing.
     */
    public final void initBilling() {
        if (billing == null) {
            billing = new CourseSyncTask(context);
            billing.setCallback(new CourseSyncTask.SyncListener() {
                @Override
                public void onResult(boolean success) {
                    billing = null;
                }
            });
            billing.startTask();
        }
    }

    /**
     * Resets every tab's cached data, redraws all three and reloads the learn data. Unless the
     * review menu is selected, the toolbar and header are rebuilt after 150 ms.
     */
    public final void reloadAll() {
        AppPreferences.resetDashTabs(context);

        EventBus.getDefault().post(new DownloadEvent(1, 101));
        EventBus.getDefault().post(new DownloadEvent(2, 101));
        EventBus.getDefault().post(new DownloadEvent(3, 101));

        reloadLearn();

        if (((MainActivity) context).selectedMenuId != R.id.dash_menu_review) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshToolbar();
                    new DashTabsHeader((MainActivity) context, toolbar, pageIds);
                }
            }, 150);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toolbar refresh is deferred by 150 ms and skipped while the review menu is selected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (((MainActivity) context).selectedMenuId != R.id.dash_menu_review) {
                    refreshToolbar();
                }
            }
        }, 150);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_fragment_base_learn, container, false);
        // Every method that reads context depends on this assignment happening before it runs.
        context = getActivity();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops new events from starting loads while the running tasks are
        // being cancelled.
        EventBus.getDefault().unregister(this);
        cancelTasks();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The trace measures page id setup, pager binding, the resulting refreshState and the
        // subscription check.
        Trace t = FirebasePerformance.startTrace("DashboardFragment");
        super.onViewCreated(view, savedInstanceState);

        initPageIds();
        initPager(view);

        // Baseline for the comparison in onResume.
        premium = SubscriptionManager.getInstance(context).isSubscribedTo(AppUtils.getLanguageId2(context));

        t.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CourseEvent event) {
        if (event == null) {
            return;
        }
        // Debug text, built but not logged
        new StringBuilder().append("DashboardEventBus: ").append(event.getAction()).append(" ").append(event.getApp());
        switch (event.getAction()) {
            case 1:
                reloadAll();
                initBilling();
                break;
            case 3:
                AppPreferences.resetDashTabs(context);
                EventBus.getDefault().post(new DownloadEvent(1, 101));
                EventBus.getDefault().post(new DownloadEvent(2, 101));
                EventBus.getDefault().post(new DownloadEvent(3, 101));
                break;
            case 2:
                AppPreferences.clearDashTabApp(context, 1);
                EventBus.getDefault().post(new DownloadEvent(1, 101));
                break;
            case 4:
                initBilling();
                // Example: CourseEvent(4, 2, true) reloads tab 2 cards with refresh true, using
                // the event's item ids as the lessons.
                if (event.getApp() == 2) {
                    loadCards(AppUtils.getLanguageId2(context), event.getItemIds(), event.isRefresh());
                }
                if (event.getApp() == 3) {
                    loadReview(event.getItemIds());
                }
                if (event.getApp() == 1) {
                    AppPreferences.clearDashTabApp(context, 1);
                    EventBus.getDefault().post(new DownloadEvent(1, 101));
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After 150 ms, while the learn menu is selected, the toolbar is refreshed and, when the
        // stored index is 2, the navigation event is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() instanceof MainActivity && ((MainActivity) getContext()).selectedMenuId == R.id.dash_menu_learn) {
                    refreshToolbar();

                    if (AppUtils.getStoredIndex(context) == 2) {
                        EventBus.getDefault().post(new NavigationEvent(35));
                    }
                }
            }
        }, 150);

        boolean isPremium = SubscriptionManager.getInstance(context).isSubscribedTo(AppUtils.getLanguageId2(context));
        // Example: a subscription bought while the fragment was paused flips premium from false to
        // true, and the CourseEvent(4, stored index, true) posted here comes back to
        // onMessageEvent and reloads that tab. With no change, only the stored tab is redrawn, and
        // only after refreshState has run.
        if (premium != isPremium) {
            premium = isPremium;
            EventBus.getDefault().post(new CourseEvent(4, AppUtils.getStoredIndex(context), true));
        } else {
            if (!dataPending) {
                EventBus.getDefault().post(new DownloadEvent(AppUtils.getStoredIndex(context), 101));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check prevents double registration when onStart runs again without onDestroyView in
        // between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

}
