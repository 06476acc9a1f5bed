/*
 * Builds a scrolling dashboard of learning topics for one course and binds it into a LinearLayout
 * one topic at a time: letter levels (appType 1) come from the Media table, and word or phrase
 * topics come from Topics, Groups and Subtopics. generateDashboard settles the topic order, then
 * GenerateTask queries the databases off the main thread and turns each ordered id into a
 * DashboardTopic with rows of subitems and progress, dropping ids that produce nothing. Back on
 * the main thread, bindTopicAt compares each new topic with the previous build, inflates or reuses
 * a view and, through a bind callback, moves on to the next topic until onGenerationEnd is
 * reported. Taps on a topic expand or collapse it with scroll and height animations. Taps on a
 * subitem open a locked or more-subtopics dialog, or are passed to the DashboardListener.
 */
package app.progress;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import app.anim.HeightAnimation;
import app.challenge.ChallengeProgressManager;
import app.model4.GameSettings;
import app.model4.NavigationEvent;
import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.dialog.SimpleDialog;
import app.ui.holder.TopicViewHolder;
import app.widget.ExpandStateListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.obteno.MediaQueries;
import model.DashboardTopic;
import model.ItemModel;
import model.ItemRow;
import model.ProgressValues;
import app.notifications.OfferController;
import app.dashboard.ItemRowBuilder;
import app.tutorial.AdRequest;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.circleProgressDownloader.CircleProgressBar;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Expected call order: build with the five-argument constructor so views and an inflater exist,
 * call setListener, then call generateDashboard whenever the data may have changed.
 * cancelGeneration and stopChallengeRefresh are for teardown. The older topic list passed to
 * generateDashboard lets a rebuild keep expansion state and animate progress from the previous
 * values.
 */
public class DashboardBuilder {

    /**
     * Picks the data source everywhere: 1 reads AlphabetDatabase Media rows, 2 reads
     * WordsDatabase, and any other value reads PhrasesDatabase.
     */
    private final int appType;
    /**
     * Reloaded on every generateDashboard. When getAppId() is 1, the topic and subtopic queries
     * add an Adult != 1 filter.
     */
    GameSettings userSettings;
    /**
     * Back container of the first subitem in the first words topic, recorded while auto-expanding.
     * showAd uses it as the anchor view.
     */
    private View expandedTopicView;
    /**
     * Full default order of topic ids from loadTopicOrder, including the -145 tutorial and -147
     * footer markers. GenerateTask removes ids that built no topic, so getTopicPosition and
     * indexOfTopic see only the surviving ids.
     */
    private ArrayList<Integer> topicOrder;
    private final WeakReference<Context> contextRef;
    private WeakReference<NestedScrollView> scrollViewRef;
    private WeakReference<LinearLayout> containerRef;
    private WeakReference<LayoutInflater> inflaterRef;
    private ProgressTask courseLoader;
    /**
     * Topics built by the latest GenerateTask. After generation, index i here matches index i of
     * orderedIds, because ids without a topic are removed from orderedIds.
     */
    private ArrayList<DashboardTopic> currentTopics = new ArrayList<>();
    /**
     * Set to topicOrder.size() only when the default order is in use. The expand and collapse
     * listeners compare topic indices against it to find the last topics.
     */
    private int visibleCount = 0;
    /**
     * Title text size captured at the last subitem tap. It is handed to ItemRowBuilder when a
     * topic is auto-expanded on a rebuild.
     */
    private float lastTextSize = 0;
    /**
     * Holds the app-animations preference; when true, progress rings animate over 800 ms instead
     * of jumping to their values.
     */
    private boolean isLargeScreen;
    /**
     * True when generateDashboard got no caller-supplied id order, so the default topicOrder is
     * being used.
     */
    private boolean useDefaultOrder = false;
    /**
     * Action bar height plus status bar height in pixels, subtracted when working out scroll
     * distances and collapse sizes.
     */
    private int headerOffset;
    /**
     * Item view of the first words topic. updateChallengeButton looks up its challenge button,
     * icon and timer text inside it.
     */
    private View challengeView;
    private ListenerHolder listenerHolder;
    /**
     * Ids to build this run, either a copy of topicOrder or the caller's list. Ids that yield no
     * topic are removed from it during generation.
     */
    private ArrayList<Integer> orderedIds;
    /**
     * Last scroll offset worth restoring; onScrollChanged ignores a sudden jump to 0 so a rebuild
     * can scroll back.
     */
    private int scrollY;
    /**
     * Course currently being built. It is refreshed from AppUtils.getLanguageId2 when
     * generateDashboard detects a course change.
     */
    private int languageId;
    private GenerateTask generateTask;
    /**
     * Lets a finished bind continue the chain; generateDashboard clears it so a callback from an
     * earlier chain does not advance before the new chain binds a changed topic.
     */
    private boolean continueAfterBind;
    /**
     * Topics from the previous build. They give old progress, expansion and subitems to reuse, and
     * let isTopicChanged skip rebinding unchanged topics.
     */
    private ArrayList<DashboardTopic> topics;
    private AsyncLayoutInflater viewInflater;
    /**
     * Settings app id seen at the last generation, or -1 before the first. A different value
     * forces a fresh order.
     */
    private int lastVersion = -1;
    /**
     * Display height in pixels; it stays 0 when the context is not an Activity.
     */
    private int screenHeight;
    /**
     * Whether an offer is active for the user. Together with hasAccess it hides the store button.
     */
    private boolean isSubscribed;
    /**
     * Subscription state for languageId captured at the last generation. It drives locking, button
     * states and the more-subtopics behaviour.
     */
    private boolean hasAccess;
    /**
     * Course whose dashboard finished binding. Tap handlers compare it with the current course id
     * and ask for login when they differ.
     */
    private int selectedLanguageId;
    /**
     * Pending minute refresh of the challenge timer; updateChallengeButton replaces it each time
     * it runs.
     */
    private Runnable refreshRunnable;
    private Handler handler;

    /**
     * Data-only setup: no scroll view, container or inflater is kept, so bindViewForType returns
     * at once for an instance built this way.
     */
    public DashboardBuilder(Context context, int appIndex) {
        contextRef = new WeakReference<>(context);
        appType = appIndex;
        selectedLanguageId = languageId = AppUtils.getLanguageId2(context);
        courseLoader = new ProgressTask(context, languageId);
        courseLoader.init(context, languageId);
        isLargeScreen = AppPreferences.isAppAnimationsEnabled(context);
        userSettings = AppPreferences.getSettingsForCurrentUser(context);
        hasAccess = SubscriptionManager.getInstance(context).isSubscribedTo(languageId);
    }

    /**
     * Full setup for binding into the given container. Both views are held weakly, so the builder
     * does not keep them alive.
     */
    public DashboardBuilder(Context context, int languageId, int appIndex, NestedScrollView scrollView, LinearLayout container) {
        contextRef = new WeakReference<>(context);

        this.languageId = languageId;
        selectedLanguageId = languageId;
        appType = appIndex;

        this.scrollViewRef = new WeakReference<>(scrollView);
        this.containerRef = new WeakReference<>(container);
        this.inflaterRef = new WeakReference<>((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        viewInflater = new AsyncLayoutInflater(context);
        isLargeScreen = AppPreferences.isAppAnimationsEnabled(context);

        // ================== paddings ==================
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen height is only read through an Activity's window manager; for other contexts it
        // stays 0, which scales collapse sizes and scroll durations down.
        if (context instanceof Activity) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            screenHeight = metrics.heightPixels;
        }
        // Reads the theme's action bar size in pixels and adds the status bar height to get the
        // space covered at the top of the screen.
        if (context.getTheme() != null) {
            final TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            int actionBarSize = (int) ta.getDimension(0, 0);
            ta.recycle();
            headerOffset = actionBarSize + getStatusBarHeight();
        }

        // ================== scroll listener ==================
        scrollView.setOnScrollChangeListener(this::onScrollChanged);

        // ================== colors and resources ==================
        alphabetTopicBg = R.drawable.bg_dashboard_topic;
        // All three course types currently share one background drawable and one colour, so
        // getTopicBgRes and getBgColor return the same values for appType 1, 2 and 3.
        wordTopicBg = R.drawable.bg_dashboard_topic;
        phraseTopicBg = R.drawable.bg_dashboard_topic;

        alphabetBgColor = context.getResources().getColor(R.color.words_bg);
        wordBgColor = context.getResources().getColor(R.color.words_bg);
        phraseBgColor = context.getResources().getColor(R.color.words_bg);
    }

    /**
     * Drawable ids for the topic background image, chosen by getTopicBgRes from appType.
     */
    private int alphabetTopicBg;
    private int wordTopicBg;
    private int phraseTopicBg;

    /**
     * Colour values read from resources, chosen by getBgColor for the progress ring background.
     */
    private int alphabetBgColor;
    private int wordBgColor;
    private int phraseBgColor;

    /**
     * Stored in the shared ListenerHolder, so a listener set before or after generation is the one
     * every later callback reaches.
     */
    public void setListener(DashboardListener listener) {
        getListenerHolder().listener = listener;
    }

    // cancels the running or pending generation task
    public void cancelGeneration() {
        // Only a task that has not yet finished is cancelled, and a crash-report key records the
        // course and app type.
        if (generateTask != null && generateTask.getStatus() != AsyncTask.Status.FINISHED) {
            FirebaseCrashlytics.getInstance().setCustomKey("jrenioregtrekv", "destroy generate dashboard " + languageId + " " + appType);
            generateTask.cancel(true);
        }
    }

    /**
     * Starts a rebuild. orderedTopics is the previous build, used to keep state, and
     * initOrderedIds is a custom order; either may be null.
     */
    public void generateDashboard(ArrayList<DashboardTopic> orderedTopics, ArrayList<Integer> initOrderedIds) {
        if (generateTask != null)
            generateTask.cancel(true);

        // Subscription is checked against the current course id, which may differ from languageId
        // if the user switched courses.
        boolean isOpenCurrentApp = SubscriptionManager.getInstance(contextRef.get()).isSubscribedTo(AppUtils.getLanguageId2(contextRef.get()));

        userSettings = AppPreferences.getSettingsForCurrentUser(contextRef.get());
        // A change in access, course or settings app id makes old ids and topics useless:
        // topicOrder is cleared, the course id refreshed and both arguments dropped, so the
        // default order is rebuilt and no old state is reused.
        if (isOpenCurrentApp != hasAccess || AppUtils.getLanguageId2(contextRef.get()) != languageId || (lastVersion != -1 && lastVersion != userSettings.getAppId())) {
            topicOrder = null;
            languageId = AppUtils.getLanguageId2(contextRef.get());

            orderedTopics = null;
            initOrderedIds = null;
        }
        // Recorded after the comparison above, so the next call compares against this run's app
        // id.
        lastVersion = userSettings.getAppId();
        topics = orderedTopics;
        // Default order is in use only when no id list was supplied or the one supplied was
        // dropped above.
        this.useDefaultOrder = initOrderedIds == null;
        // loadTopicOrder may query the database here on the calling thread when topicOrder is
        // empty.
        this.orderedIds = loadTopicOrder(initOrderedIds);
        hasAccess = isOpenCurrentApp;

        // A fresh progress task is made for the possibly changed course id.
        courseLoader = new ProgressTask(contextRef.get(), languageId);
        courseLoader.init(contextRef.get(), languageId);

        isSubscribed = new OfferController(contextRef.get()).isOfferActiveForUser();

        FirebaseCrashlytics.getInstance().setCustomKey("jrenioregtrekv", "start generate dashboard course: " + languageId + ", app:" + appType);

        // Cleared before the new task starts; bindTopicAt sets it again once the new chain binds a
        // changed topic.
        continueAfterBind = false;
        generateTask = new GenerateTask(this);
        generateTask.execute();
    }

    /**
     * Records the scroll offset for later restoration. A jump to 0 from beyond 300 keeps the
     * stored value, so rebuilding views does not lose it: old 450 and new 0 keep 450, while old
     * 200 and new 0 store 0.
     */
    private void onScrollChanged(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        this.scrollY = scrollY == 0 && oldScrollY > 300 ? this.scrollY : scrollY;
    }

    /**
     * Static with a weak reference, so a running task does not keep the builder alive; every step
     * re-reads the reference and stops building when it is gone.
     */
    public static class GenerateTask extends AsyncTask<Void, Void, ArrayList<DashboardTopic>> {
        private final WeakReference<DashboardBuilder> dashboardRef;

        /**
         * Holds the builder only weakly, so work after the builder is collected is skipped.
         */
        public GenerateTask(DashboardBuilder dashboard) {
            this.dashboardRef = new WeakReference<>(dashboard);
        }

        /**
         * Runs on the main thread, so clearing currentTopics cannot race with a bind chain reading
         * it.
         */
        @Override
        public void onPreExecute() {
            if (dashboardRef.get() != null)
                dashboardRef.get().currentTopics.clear();

            super.onPreExecute();
        }

        /**
         * Builds one DashboardTopic per ordered id, in order. Ids that produce nothing are removed
         * from orderedIds and topicOrder, so the returned list and orderedIds stay index-aligned.
         */
        @Override
        public ArrayList<DashboardTopic> doInBackground(Void... voids) {
            ArrayList<DashboardTopic> topics = new ArrayList<>();
            // A collected builder, missing ids or missing context gives an empty list, which
            // onPostExecute ignores.
            if (dashboardRef.get() == null) return topics;
            if (dashboardRef.get().orderedIds == null || dashboardRef.get().contextRef.get() == null) return topics;
            // Iterates over a copy because the loop removes entries from orderedIds itself.
            ArrayList<Integer> copyOrderedIds = new ArrayList<>(dashboardRef.get().orderedIds);
            for (int i = 0; i < copyOrderedIds.size(); i++) {
                FirebaseCrashlytics.getInstance().setCustomKey("klejmrvelrvev", "t: " + copyOrderedIds.get(i));
                final int topicId = copyOrderedIds.get(i);
                // Position of the id in topicOrder; it is logged here and not otherwise used in
                // the loop.
                final int selectedIndex = dashboardRef.get().indexOfTopic(topicId);
                // Same id in the previous build, used to carry over progress and expansion.
                final DashboardTopic oldTopic = findTopicById(topicId);
                final String styledNumber;
                // When this flag is set, every progress value below is built as zero instead of
                // being read from the database.
                final boolean rewriteProgress = AppPreferences.isNeedToRewriteProgress(dashboardRef.get().contextRef.get());
                if (rewriteProgress)
                    AppPreferences.setFirstStartupDone(dashboardRef.get().contextRef.get());

                // Result is passed to buildWordOrPhraseSubtopics, which splices it into its
                // LevelID in (...) clauses.
                styledNumber = AppUtils.formatNumber(dashboardRef.get().contextRef.get(), dashboardRef.get().appType);

                FirebaseCrashlytics.getInstance().setCustomKey("uhreutrkbkbkgj" + dashboardRef.get().appType, i + " " + topicId + " " + selectedIndex);
                DashboardTopic dashboardTopic;
                // Letter levels: the tutorial marker gets a fixed topic with no rows, the footer
                // marker yields null so it is dropped from the order, and any other id is read
                // from Media.
                if (dashboardRef.get().appType == 1) {

                    // -145 is the tutorial topic, -147 the footer
                    if (topicId == -145) {
                        dashboardTopic = new DashboardTopic(-145, dashboardRef.get().contextRef.get().getString(R.string.tutorial_dashboard_button_name), R.drawable.inapp_icon_small, 0, 0, 0, 0, 0, 0, null, null, false, false);
                    } else if (topicId == -147) {
                        dashboardTopic = null;
                    } else {
                        final BaseDatabase database = AlphabetDatabase.getInstance(dashboardRef.get().contextRef.get());
                        final Resources resources = dashboardRef.get().contextRef.get().getResources();

                        final int subtopicMargin = resources.getColor(R.color.words_margin_max);
                        final int titleColor = resources.getColor(R.color.white);
                        final int subtopicBgColor = resources.getColor(R.color.transparent);
                        final int subtopicInactiveColor = resources.getColor(R.color.alphabet_wave_2);

                        // Reads the single level row for this id; a missing row, closed database
                        // or null cursor gives a null topic and removes the id.
                        String queryAbcLevels = "Select MediaID, InfoS1, InfoN1, InfoN2, ParentMediaID, InfoN3 from Media where LanguageID = " + dashboardRef.get().languageId + " and TypeID = 7 and MediaID = " + topicId;
                        FirebaseCrashlytics.getInstance().setCustomKey("uhreutrkbkbkgj" + dashboardRef.get().appType, queryAbcLevels);
                        Cursor cursorAbc = database.rawQuery(queryAbcLevels);
                        if (cursorAbc != null) {
                            if (database.isOpen() && cursorAbc.getCount() > 0) {
                                cursorAbc.moveToFirst();
                                final int localTopicId = cursorAbc.getInt(0);
                                final String text = cursorAbc.getString(1);
                                // Either all zero or the level's database progress, with the
                                // previous build's active value as the starting point.
                                ProgressValues mainProgressAbc = rewriteProgress ? new ProgressValues(0, 0, 0, 0, 0, 0) : dashboardRef.get().getTopicProgress(dashboardRef.get().contextRef.get(), oldTopic, localTopicId);
                                // Locking depends on the loop index, so a -145 tutorial entry
                                // counts as one position too.
                                final boolean isLocked = isLockedLevel(i);
                                final int iconRes = dashboardRef.get().getTopicIconRes(dashboardRef.get().appType, localTopicId);
                                // Subtopic rows inherit the level lock, so every letter of a
                                // locked level is locked too.
                                ArrayList<ItemRow> rows = dashboardRef.get().buildAlphabetSubtopics(dashboardRef.get().contextRef.get(), database, oldTopic, localTopicId, rewriteProgress, isLocked);
                                FirebaseCrashlytics.getInstance().setCustomKey("jehbrvuiebvueriv", topicId + " , size: " + rows.size() + ", locked: " + isLocked);
                                // Expansion survives the rebuild only when the previous topic with
                                // the same id was expanded.
                                dashboardTopic = new DashboardTopic(localTopicId, text, iconRes, subtopicMargin, titleColor, subtopicBgColor, subtopicInactiveColor, 0, 0, mainProgressAbc, rows, oldTopic != null && oldTopic.isExpanded(), isLocked);
                            } else {
                                dashboardTopic = null;
                            }
                            cursorAbc.close();
                        } else {
                            FirebaseCrashlytics.getInstance().setCustomKey("mroeinvrevr", "alphabet cursor == null");
                            dashboardTopic = null;
                        }
                    }

                } else {
                    // Words or phrases: the footer marker becomes a row-less DashboardTopic(-147)
                    // that is kept, unlike in the letter case.
                    if (topicId != -147) {
                        BaseDatabase db;
                        if (dashboardRef.get().appType == 2)
                            db = WordsDatabase.getInstance(dashboardRef.get().contextRef.get());
                        else
                            db = PhrasesDatabase.getInstance(dashboardRef.get().contextRef.get());

                        // Joins the topic with its title in the current interface language; with
                        // settings app id 1, topics flagged Adult are excluded.
                        String queryTopics = "Select top.TopicID, tr.LanguageTranslation, top.OrderID from (Select TopicID, OrderID from Topics where TopicID = " + topicId + (dashboardRef.get().userSettings.getAppId() == 1 ? " and Adult != 1" : " ") + ") as top Join TopicTranslations as tr on tr.LanguageID = " + AppUtils.getCurrentIndex(dashboardRef.get().contextRef.get()) + " and top.TopicID = tr.TopicID";
                        FirebaseCrashlytics.getInstance().setCustomKey("oeirhioeefdgddfr" + dashboardRef.get().appType, queryTopics);

                        final Resources resources = dashboardRef.get().contextRef.get().getResources();
                        ArrayList<String[]> subTopics = new ArrayList<>();
                        Cursor topicsCursor = db.rawQuery(queryTopics);
                        if (topicsCursor != null) {
                            if (db.isOpen() && topicsCursor.getCount() > 0) {
                                topicsCursor.moveToFirst();
                                while (!topicsCursor.isAfterLast()) {
                                    subTopics.add(new String[]{topicsCursor.getString(0), topicsCursor.getString(1)});
                                    topicsCursor.moveToNext();
                                }
                            }
                            topicsCursor.close();
                        }
                        // dashboardTopic is reset before the loop, so a topic whose subtopic rows
                        // come back empty stays null and its id is removed.
                        if (!subTopics.isEmpty()) {
                            dashboardTopic = null;
                            for (String[] subTopic : subTopics) {
                                final int parsedTopicId = Integer.parseInt(subTopic[0]);
                                final String title = subTopic[1];
                                // build topic subitems
                                ArrayList<ItemRow> items = dashboardRef.get().buildWordOrPhraseSubtopics(dashboardRef.get().contextRef.get(), oldTopic, parsedTopicId, dashboardRef.get().appType, styledNumber, rewriteProgress);

                                // build dashboard topic
                                if (!items.isEmpty()) {
                                    final int subtopicMargin = resources.getColor(R.color.words_margin_max);
                                    final int titleColor = resources.getColor(R.color.white);
                                    final int subtopicBgColor = resources.getColor(R.color.transparent);
                                    final int subtopicInactiveColor = resources.getColor(R.color.words_subtopic_inactive);
                                    final int selectedSubtopicColor = resources.getColor(R.color.words_active);
                                    final int mainProgressColor = resources.getColor(R.color.know_progress_color);
                                    final int iconRes = dashboardRef.get().getTopicIconRes(dashboardRef.get().appType, parsedTopicId);
                                    // Expansion carries over only when the previous topic has this
                                    // exact id and was expanded.
                                    final boolean isExpanded = oldTopic != null && oldTopic.getId() == parsedTopicId && oldTopic.isExpanded();

                                    // Progress is the average over its subitems, or all zeros when
                                    // rewriting.
                                    dashboardTopic = new DashboardTopic(parsedTopicId, title, iconRes, subtopicMargin, titleColor, subtopicBgColor, subtopicInactiveColor, selectedSubtopicColor, mainProgressColor, rewriteProgress ? new ProgressValues(0, 0, 0, 0, 0, 0) : dashboardRef.get().computeAverageProgress(oldTopic, items), items, isExpanded, false);
                                } else {
                                    FirebaseCrashlytics.getInstance().setCustomKey("fmffllf", "subitems == null " + parsedTopicId + " " + dashboardRef.get().appType + " " + title);
                                }
                            }
                        } else {
                            dashboardTopic = null;
                        }
                    } else {
                        // Kept so the footer view is created; bindTopicInfo skips it and
                        // bindTopicItem gives it the bottom margin and store click.
                        dashboardTopic = new DashboardTopic(-147);
                    }
                }

                // A task cancelled by a newer generateDashboard stops here, before it changes the
                // newer run's orderedIds and topicOrder.
                if (isCancelled())
                    return topics;

                // A built topic is appended; a null one removes its id from both orders so later
                // index lookups match the returned list.
                if (dashboardTopic != null) {
                    topics.add(dashboardTopic);
                } else {
                    // Removal only runs for ids that produced null, and indexOf with the boxed id
                    // removes the first entry with that value.
                    if (dashboardRef.get().orderedIds != null) {
                        int removeTopicDel = dashboardRef.get().orderedIds.indexOf(topicId);
                        if (removeTopicDel != -1) {
                            dashboardRef.get().orderedIds.remove(removeTopicDel);
                        }
                    }
                    if (dashboardRef.get().topicOrder != null) {
                        int removeTopicDel = dashboardRef.get().topicOrder.indexOf(topicId);
                        if (removeTopicDel != -1) {
                            dashboardRef.get().topicOrder.remove(removeTopicDel);
                        }
                    }
                }

                // Counts the surviving default order, so a footer removed in the letter case is
                // not counted.
                if (dashboardRef.get().topicOrder != null && !dashboardRef.get().topicOrder.isEmpty() && dashboardRef.get().useDefaultOrder)
                    dashboardRef.get().visibleCount = dashboardRef.get().topicOrder.size();
            }

            return topics;
        }

        /**
         * Linear search of the previous build; returns null when there is no builder, no previous
         * list or no match.
         */
        public final DashboardTopic findTopicById(int topicId) {
            if (dashboardRef.get() == null)
                return null;

            if (dashboardRef.get().topics == null || dashboardRef.get().topics.isEmpty())
                return null;

            for (DashboardTopic topic : dashboardRef.get().topics) {
                if (topic.getId() == topicId) {
                    return topic;
                }
            }
            return null;
        }

        /**
         * Returns true for the loop index from which levels are locked without access: index 10
         * and on for special courses; otherwise index 4 and on, and only when
         * AppUtils.isNeedShowGoogleReview also returns true.
         */
        public final boolean isLockedLevel(int i) {
            boolean isSpecialCourse = AppUtils.isSpecialCourse(dashboardRef.get().contextRef.get());
            return isSpecialCourse ? i >= 10 && !dashboardRef.get().hasAccess : i >= 4 && !dashboardRef.get().hasAccess && AppUtils.isNeedShowGoogleReview(dashboardRef.get().contextRef.get(), dashboardRef.get().languageId);
        }

        /**
         * Starts the sequential bind chain with item 0; each bind's callback binds the next. An
         * empty list binds nothing and no onGenerationEnd is reported.
         */
        @Override
        public void onPostExecute(ArrayList<DashboardTopic> topics) {
            if (dashboardRef.get() != null && !topics.isEmpty()) {
                dashboardRef.get().currentTopics.addAll(topics);
                //show first level
                int currentIndex = dashboardRef.get().orderedIds.get(0);
                int selectedIndex = dashboardRef.get().indexOfTopic(currentIndex);
                int topicPosition = dashboardRef.get().getTopicPosition(currentIndex);
                // Arguments are the layout code from getTopicPosition, the index in topicOrder,
                // batch number 0 and the first topic.
                dashboardRef.get().bindTopicAt(topicPosition, selectedIndex, 0, dashboardRef.get().currentTopics.get(0));
            }
        }
    }

    /**
     * Position of the id in topicOrder, compared with ==, which compares values for Integer
     * objects only in the small cached range.
     */
    public final int indexOfTopic(int topicId) {
        if (topicOrder != null) {
            for (int k = 0; k < topicOrder.size(); k++) {
                if (topicOrder.get(k) == topicId) {
                    return k;
                }
            }
        }

        // An id that is absent, or a null topicOrder, maps to position 0.
        return 0;
    }

    /**
     * Averages each progress kind over all subitems except the -146 more item. For example, two
     * subitems with active 0.2 and 0.6 give an average of 0.4.
     */
    public final ProgressValues computeAverageProgress(DashboardTopic oldTopic, ArrayList<ItemRow> items) {
        final float[] averageProgress = new float[3];
        float totalCount = 0;
        for (ItemRow row : items) {
            for (ItemModel model : row.getModels()) {
                // The more-subtopics item has no progress of its own and would dilute the average.
                if (model.getId() != -146) {
                    averageProgress[0] += model.getProgress().getActiveProgress();
                    averageProgress[1] += model.getProgress().getInactiveProgress();
                    averageProgress[2] += model.getProgress().getKnowProgress();
                    totalCount += 1;
                }
            }
        }
        averageProgress[0] /= totalCount;
        averageProgress[1] /= totalCount;
        averageProgress[2] /= totalCount;

        float active = averageProgress[0];
        float inactive = averageProgress[1];
        float know = averageProgress[2];
        // When a previous topic exists, its values become the starting point and the fresh
        // averages become the second value of each pair, so the ring can animate from old to new.
        if (oldTopic != null) {
            active = oldTopic.getProgress().getActiveProgress();
            inactive = oldTopic.getProgress().getInactiveProgress();
            know = oldTopic.getProgress().getKnowProgress();
        }

        // Arguments go in pairs: starting active and new active, then inactive, then know.
        return new ProgressValues(active, averageProgress[0], inactive, averageProgress[1], know, averageProgress[2]);
    }

    /**
     * Builds topicOrder once per course and returns either the caller's ids unchanged or a copy of
     * topicOrder.
     */
    public final ArrayList<Integer> loadTopicOrder(ArrayList<Integer> ids) {
        // Existing orders are kept, so generateDashboard must null topicOrder to force a reload
        // after a course or settings change.
        if (topicOrder == null || topicOrder.isEmpty()) {
            // build query
            String safeTags = userSettings.getAppId() == 1 ? "where Adult != 1" : " ";
            BaseDatabase db;
            if (appType == 2)
                db = WordsDatabase.getInstance(contextRef.get());
            else if (appType == 1)
                db = AlphabetDatabase.getInstance(contextRef.get());
            else
                db = PhrasesDatabase.getInstance(contextRef.get());

            // Letter levels are children of the course's TypeID 5 Media rows in OrderID order;
            // word and phrase topics come from Topics in OrderID order, filtered on Adult when the
            // settings app id is 1.
            String queryLevels = appType == 1 ? "Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 order by orderID) order by orderID" : "Select TopicID from Topics " + safeTags + " order by OrderID";
            Cursor cursorLevels = db.rawQuery(queryLevels);
            if (cursorLevels != null) {
                if (db.isOpen() && cursorLevels.getCount() > 0) {
                    topicOrder = new ArrayList<>();
                    cursorLevels.moveToFirst();
                    while (!cursorLevels.isAfterLast()) {
                        // the tutorial topic goes in second place
                        if (appType == 1 && cursorLevels.getPosition() == 1 && !AppUtils.isSpecialCourse(contextRef.get()) && cursorLevels.getCount() > 1)
                            topicOrder.add(-145);
                        // For three level ids 11, 12 and 13 in a normal course, the order becomes
                        // 11, -145, 12, 13, and then the footer -147 is added.
                        topicOrder.add(cursorLevels.getInt(0));
                        cursorLevels.moveToNext();
                    }

                    // Footer marker always goes last; for letter levels it is removed again during
                    // generation because it builds no topic.
                    topicOrder.add(-147);
                }
                cursorLevels.close();
            }
        }

        //if ids == null
        if (ids == null && topicOrder != null)
            ids = new ArrayList<>(topicOrder);

        // Returning a copy keeps later removals from orderedIds from changing topicOrder directly.
        return ids;
    }

    /**
     * Groups a level's letters (TypeID 9 Media children) into display rows, with a layout that
     * depends on whether the portrait_only resource is set.
     */
    public ArrayList<ItemRow> buildAlphabetSubtopics(Context context, BaseDatabase db, DashboardTopic oldTopic, int topicId, boolean rewriteProgress, boolean isLocked) {
        ArrayList<ItemRow> tempItems = new ArrayList<>();
        ArrayList<ItemModel> rowModels = new ArrayList<>();
        MediaQueries mediaQueries = new MediaQueries();

        // Letters come in OrderID order; each row gives an id and two text parts.
        String query = "Select MediaID, InfoS1, InfoS2 from Media where LanguageID = " + languageId + " and TypeID = 9 and ParentMediaID = " + topicId + " order by OrderID ASC";
        final int subtopicInactiveColor = context.getResources().getColor(R.color.alphabet_wave_1);
        final int subtopicmActiveColor = context.getResources().getColor(R.color.alphabet_wave_2);

        FirebaseCrashlytics.getInstance().setCustomKey("gfegrdsfsdeger", "Alphabet Subtopic query: " + query);
        ArrayList<String[]> subItems = new ArrayList<>();
        Cursor cursorSubtopic = db.rawQuery(query);
        if (cursorSubtopic != null) {
            if (db.isOpen() && cursorSubtopic.getCount() > 0) {
                cursorSubtopic.moveToFirst();
                while (!cursorSubtopic.isAfterLast()) {
                    subItems.add(new String[]{cursorSubtopic.getString(0), cursorSubtopic.getString(1), cursorSubtopic.getString(2)});
                    cursorSubtopic.moveToNext();
                }
            }
            cursorSubtopic.close();
        }

        if (!subItems.isEmpty()) {
            // Portrait rows alternate two letters, then one letter.
            if (context.getResources().getBoolean(R.bool.portrait_only)) {
                // Letters of the level opened last start at 0 progress, so their rings grow to the
                // stored value.
                int lastTopicShown = AppPreferences.getLastOpenedTopic(context, languageId, appType);
                // Starts with a row of two unless the level has a single letter.
                int wavesCount = 2;
                for (int i = 0; i < subItems.size(); i++) {
                    final int subitemId = Integer.parseInt(subItems.get(i)[0]);
                    final String subitemS1 = subItems.get(i)[1];
                    final String subitemS2 = subItems.get(i)[2];
                    if (subItems.size() == 1)
                        wavesCount = 1;
                    // A second text part is appended to the first; only letters without it get an
                    // HTML subtitle built from their words.
                    final String text = subitemS2 != null ? subitemS1 + subitemS2 : subitemS1;
                    final String subtitle = subitemS2 == null ? mediaQueries.buildWordsHtml(context, subitemId) : "";
                    float targetProgress = rewriteProgress ? 0 : getSubtopicProgress(context, topicId, subitemId);
                    // A letter from the previous build starts from its old active value instead.
                    float progress = lastTopicShown == topicId ? 0 : targetProgress;

                    final ItemModel oldItem = findSubitemById(oldTopic, subitemId);
                    if (oldItem != null)
                        progress = oldItem.getProgress().getActiveProgress();

                    boolean isEmptyText = subtitle == null || subtitle.isEmpty();
                    ProgressValues mainProgressAbc = new ProgressValues(progress, targetProgress);
                    // Empty subtitles make letters beyond index 9 locked without access, on top of
                    // the level lock.
                    boolean successfullyCompletedPart = isItemLocked(isLocked, isEmptyText, i);
                    rowModels.add(new ItemModel(subitemId, text, subtitle, -1, subtopicInactiveColor, subtopicmActiveColor, 0, mainProgressAbc, successfullyCompletedPart));

                    // rows alternate between two items and one item
                    if (rowModels.size() == wavesCount) {
                        // For six letters this gives rows of 2, 1, 2, 1. After a one-letter row,
                        // the width stays 1 when only one letter remains, so no row of two is left
                        // half full: four letters give rows of 2, 1, 1.
                        tempItems.add(new ItemRow(wavesCount, rowModels));
                        rowModels = new ArrayList<>();
                        if (wavesCount == 2) {
                            wavesCount = 1;
                        } else if (subItems.size() - 2 != i) {
                            wavesCount = 2;
                        }
                    }
                }
            } else {
                // Other layouts alternate rows of two and three, each cut to the number of letters
                // left.
                int metaCount = 2;
                // Total letter count, used to cut row widths to what remains.
                final int rowWavesCount = subItems.size();
                for (int i = 0; i < subItems.size(); i++) {
                    final int letterId = Integer.parseInt(subItems.get(i)[0]);
                    String s1 = subItems.get(i)[1];
                    String s2 = subItems.get(i)[2];
                    // A single-letter level gets one row of one.
                    int wavesCount = rowWavesCount == 1 ? 1 : metaCount;
                    final String text = s2 != null ? s1 + s2 : s1;
                    final String subtitle = s2 == null ? mediaQueries.buildWordsHtml(context, letterId) : "";
                    float targetProgress = rewriteProgress ? 0 : getSubtopicProgress(context, topicId, letterId);

                    final ItemModel oldItem = findSubitemById(oldTopic, letterId);
                    // A previous value starts the animation; otherwise the ring starts at its
                    // stored value.
                    float progress = oldItem != null ? oldItem.getProgress().getActiveProgress() : targetProgress;

                    boolean isEmptyText = subtitle == null || subtitle.isEmpty();
                    ProgressValues mainProgressAbc = new ProgressValues(progress, targetProgress);
                    rowModels.add(new ItemModel(letterId, text, subtitle, -1, subtopicInactiveColor, subtopicmActiveColor, 0, mainProgressAbc, isItemLocked(isLocked, isEmptyText, i)));

                    // rows alternate between two items and three items
                    if (rowModels.size() == wavesCount) {
                        tempItems.add(new ItemRow(wavesCount, rowModels));
                        rowModels = new ArrayList<>();

                        if (wavesCount == 2) {
                            // After a row of two, the next width is 3 or the number left. Seven
                            // letters give rows of 2, 3, 2, and six letters give 2, 3, 1.
                            metaCount = rowWavesCount - (i + 1) >= 3 ? 3 : rowWavesCount - (i + 1);
                            continue;
                        } else if (wavesCount == 3) {
                            metaCount = rowWavesCount - (i + 1) >= 2 ? 2 : rowWavesCount - (i + 1);
                            continue;
                        }
                    }
                    // Keeps the current width while a row is still filling; after a one-letter row
                    // it also holds the width at 1.
                    metaCount = wavesCount;
                }
            }
        }

        return tempItems;
    }

    /**
     * Locked when the whole level is locked, or when a letter without a subtitle sits beyond index
     * 9 and there is no access.
     */
    public final boolean isItemLocked(boolean isLocked, boolean isEmptyText, int i) {
        return isLocked || (isEmptyText && i > 9 && !hasAccess);
    }

    /**
     * Sum of stored progress rows for one letter of one level, capped at 1. With no rows or a null
     * cursor the result is 0.
     */
    public final float getSubtopicProgress(Context context, int topicId, int letterId) {
        BaseDatabase userDatabase = LanguageUserDatabase.getUserInstance(context);
        Cursor abcCursor = userDatabase.rawQuery("SELECT SUM(Progress) FROM progressAbc WHERE languageID = " + languageId + " and TopicID = " + topicId + " and SubtopicID = " + letterId);
        float progress = 0;
        if (abcCursor != null) {
            if (userDatabase.isOpen() && abcCursor.getCount() > 0) {
                abcCursor.moveToFirst();
                progress = abcCursor.getFloat(0);
                // Several progress rows can add up beyond 1, so the sum is clamped.
                progress = progress >= 1 ? 1 : progress;
            }
            abcCursor.close();
        }

        return progress;
    }

    /**
     * Builds subtopic rows for one word or phrase topic. index picks the database and queryTopic
     * is spliced into LevelID in (...), so it must be a comma-separated id list valid there.
     */
    public ArrayList<ItemRow> buildWordOrPhraseSubtopics(Context context, DashboardTopic oldTopic, int parentTopicId, int index, String queryTopic, boolean rewriteProgress) {
        final BaseDatabase db;
        String presentationQuery;

        // index 2 reads WordsDatabase; every other value reads PhrasesDatabase.
        if (index == 2)
            db = WordsDatabase.getInstance(context);
        else
            db = PhrasesDatabase.getInstance(context);

        final int languageLocalIndex = AppUtils.getCurrentIndex(context);
        final int currentTypeId = index;

        // Adds the Adult filter on Subtopics when the settings app id is 1.
        String levelsQuery = userSettings.getAppId() == 1 ? "and c.Adult != 1" : " ";
        // When this returns true, the query also has to check translation tables of both
        // languages, which need attaching first.
        boolean isAllCompleted = new LevelStates(context).countCompletedInLanguage(currentTypeId, languageId);
        if (isAllCompleted) {
            String abbreviation = currentTypeId == 2 ? "Words_" : "Phrases_";
            String columnName = currentTypeId == 2 ? "WordID" : "PhraseID";
            String word_or_phrase = currentTypeId == 2 ? ".WordTranslations" : ".PhraseTranslations";

            // Database names are the type prefix followed by the interface-language index or the
            // course id.
            String dbNameLocal = abbreviation + languageLocalIndex;
            String dbName = abbreviation + languageId;

            //attach databases
            db.attachDatabase(context, dbNameLocal);
            // Both databases are attached before the query because it refers to their tables by
            // these names.
            db.attachDatabase(context, dbName);

            // Same as the plain query, with one extra condition: a presentation of this topic's
            // groups must have an id present in both attached translation tables.
            presentationQuery = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + parentTopicId + " and LevelID in (" + queryTopic + ") and (Select " + columnName + " from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + queryTopic + ") and TopicID = " + parentTopicId + ")) and " + columnName + " in (Select " + columnName + " from " + dbNameLocal + word_or_phrase + ") and " + columnName + " in (Select " + columnName + " from " + dbName + word_or_phrase + ")) != 0 group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + languageLocalIndex + " and sub.SubtopicID = tr.SubtopicID Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + levelsQuery + " order by c.OrderID";
        } else {
            // Distinct subtopics of the topic at the given levels, with titles in the interface
            // language, in Subtopics OrderID order.
            presentationQuery = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + parentTopicId + " and LevelID in (" + queryTopic + ") group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + languageLocalIndex + " and sub.SubtopicID = tr.SubtopicID Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + levelsQuery + " order by c.OrderID";
        }

        // get all subitems by parent id
        FirebaseCrashlytics.getInstance().setCustomKey("oeirhioeefdgddfr" + appType, presentationQuery);
        ArrayList<ItemRow> rows = new ArrayList<>();
        ArrayList<ItemModel> rowModels = new ArrayList<>();
        Cursor cursorSubtopics = db.rawQuery(presentationQuery);
        ArrayList<String[]> subitems = new ArrayList<>();
        if (cursorSubtopics != null) {
            if (db.isOpen() && cursorSubtopics.getCount() > 0) {
                cursorSubtopics.moveToFirst();
                while (!cursorSubtopics.isAfterLast()) {
                    subitems.add(new String[]{cursorSubtopics.getString(0), cursorSubtopics.getString(1)});
                    cursorSubtopics.moveToNext();
                }
            }
            cursorSubtopics.close();
        }

        if (!subitems.isEmpty()) {
            // build wave rows
            Resources resources = context.getResources();
            final int progressViewBgColor = resources.getColor(R.color.know_progress_color);
            final int selectedSubtopicColor = resources.getColor(R.color.words_subtopic_inactive);
            final int subtopicInactiveColor = resources.getColor(R.color.words_active);

            // portrait_only selects the two-and-one layout; otherwise rows alternate two and
            // three.
            final boolean addTutorialBtn = resources.getBoolean(R.bool.portrait_only);
            // Starting state chosen so the first toggle picks the right width for the second row.
            boolean nextRowInverse = !addTutorialBtn;
            // Base capacity; in portrait the first item adds one, so the first row still holds
            // two.
            final int itemsMetaShow = addTutorialBtn ? 1 : 2;
            // When true, a -146 more-subtopics item is added after the last subtopic.
            boolean isSubLearnFinished = hasSubtopics(currentTypeId, parentTopicId);
            // Countdown of free slots in the row being filled; reaching 0 closes the row.
            int finalLastRowWavesCount = itemsMetaShow;
            for (int i = 0; i < subitems.size(); i++) {
                final boolean isFirst = i == 0;
                final boolean isLast = i == subitems.size() - 1;
                final int subtopicId = Integer.parseInt(subitems.get(i)[0]);
                final String text = subitems.get(i)[1];
                final int activeIcon = getSubtopicIconRes(currentTypeId, subtopicId);
                // Progress comes as three values: active, inactive and know; all zero when
                // rewriting.
                final float[] progress = rewriteProgress ? new float[3] : new SubtopicProgressLoader().load(context, languageId, currentTypeId, parentTopicId, subtopicId);
                float activeProgress = progress[0];
                float inactiveProgress = progress[1];
                float knowProgress = progress[2];

                final ItemModel oldItem = findSubitemById(oldTopic, subtopicId);
                FirebaseCrashlytics.getInstance().setCustomKey("ifjruiortbtr" + appType, text);
                // Values from the previous build become the starting point; the freshly loaded
                // ones stay as the second of each pair.
                if (oldItem != null) {
                    activeProgress = oldItem.getProgress().getActiveProgress();
                    inactiveProgress = oldItem.getProgress().getInactiveProgress();
                    knowProgress = oldItem.getProgress().getKnowProgress();
                }

                // Argument pairs are start and new value for active, inactive and know.
                ProgressValues mainProgress = new ProgressValues(activeProgress, progress[0], inactiveProgress, progress[1], knowProgress, progress[2]);
                if (isFirst && addTutorialBtn)
                    finalLastRowWavesCount++;

                // Trace for portrait with six subtopics: rows of 2, 1, 2, 1. For the other layout
                // with seven subtopics: rows of 2, 3, 2.
                finalLastRowWavesCount--;
                final String subtitle = "";
                // Items still fit in the current row and are held back until it closes.
                if (finalLastRowWavesCount > 0) { // create default waves
                    rowModels.add(new ItemModel(subtopicId, text, subtitle, activeIcon, selectedSubtopicColor, subtopicInactiveColor, progressViewBgColor, mainProgress));
                } else { // between rows and last row
                    // Toggling sets the next width: the base width after inverse rows, otherwise
                    // 3, reduced to 2 in portrait.
                    nextRowInverse = !nextRowInverse;
                    finalLastRowWavesCount = nextRowInverse ? itemsMetaShow : 3 - (addTutorialBtn ? 1 : 0);

                    rowModels.add(new ItemModel(subtopicId, text, subtitle, activeIcon, selectedSubtopicColor, subtopicInactiveColor, progressViewBgColor, mainProgress));

                    // Row width is the actual count of items collected, including the one just
                    // added.
                    rows.add(new ItemRow(rowModels.size(), rowModels));
                    rowModels = new ArrayList<>();

                    // -146 is the "more subtopics" item
                    if (isLast && isSubLearnFinished) {
                        String moreText = resources.getString(currentTypeId == 2 ? R.string.dashboard_more_subtopics_title_words : R.string.dashboard_more_subtopics_title_phr);
                        rowModels.add(new ItemModel(-146, moreText, null, hasAccess ? R.drawable.dash_more_subtopics_enabled : R.drawable.dash_more_subtopics_disabled, selectedSubtopicColor, subtopicInactiveColor, progressViewBgColor, new ProgressValues(0, 0, 0, 0, 0, 0)));
                        rows.add(new ItemRow(rowModels.size(), rowModels));
                        rowModels = new ArrayList<>();
                    }
                }

                // Reached when the last subtopic fell inside an unfinished row; a row already
                // closed on the last item has cleared rowModels and skips this block.
                if (isLast && !rowModels.isEmpty()) // build last row
                {
                    if (rowModels.size() == 3 - (addTutorialBtn ? 1 : 0)) {
                        rows.add(new ItemRow(rowModels.size(), rowModels));
                        rowModels = new ArrayList<>();
                    }

                    // More item joins the leftover subtopics in the final row instead of taking a
                    // row of its own.
                    if (isSubLearnFinished) {
                        String moreText = resources.getString(currentTypeId == 2 ? R.string.dashboard_more_subtopics_title_words : R.string.dashboard_more_subtopics_title_phr);
                        rowModels.add(new ItemModel(-146, moreText, null, hasAccess ? R.drawable.dash_more_subtopics_enabled : R.drawable.dash_more_subtopics_disabled, selectedSubtopicColor, subtopicInactiveColor, progressViewBgColor, new ProgressValues(0, 0, 0, 0, 0, 0)));
                    }

                    // Adds the final row with whatever items remain.
                    rows.add(new ItemRow(rowModels.size(), rowModels));
                }
            }
        } else
            FirebaseCrashlytics.getInstance().setCustomKey("fdsfmsdfsd", "cursor == null");

        return rows;
    }

    /**
     * Finds the previous build's subitem with this id across all rows, skipping null rows; returns
     * null if none.
     */
    public final ItemModel findSubitemById(DashboardTopic oldTopic, int subtopicId) {
        if (oldTopic == null || oldTopic.getRows() == null)
            return null;

        for (ItemRow row : oldTopic.getRows()) {
            if (row == null) continue;
            for (ItemModel model : row.getModels()) {
                if (model.getId() == subtopicId)
                    return model;
            }
        }

        return null;
    }

    /**
     * Level progress is the summed letter progress divided by the level's letter count, with the
     * previous build's active value as the start. For example, 4.5 over 5 letters gives 0.9.
     */
    public ProgressValues getTopicProgress(Context context, DashboardTopic oldTopic, int topicId) {
        float activeProgress = 0;
        float subitemsCount = 0;
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        // Sum comes from the user database, and the letter count comes from the alphabet database
        // below.
        String query = "SELECT SUM(Progress) FROM progressAbc WHERE languageID = " + languageId + " and TopicID = " + topicId;
        Cursor progressCursor = db.rawQuery(query);
        if (progressCursor != null) {
            if (db.isOpen() && progressCursor.getCount() > 0) {
                progressCursor.moveToFirst();
                activeProgress = progressCursor.getFloat(0);
            }
            progressCursor.close();
        }

        query = "Select Count() from Media where LanguageID = " + languageId + " and TypeID = 9 and ParentMediaID = " + topicId;
        db = AlphabetDatabase.getInstance(context);
        progressCursor = db.rawQuery(query);
        if (progressCursor != null) {
            if (db.isOpen() && progressCursor.getCount() > 0) {
                progressCursor.moveToFirst();
                subitemsCount = progressCursor.getFloat(0);
            }
            progressCursor.close();
        }

        // Division happens only when both values are positive, so an empty level or no progress
        // stays at its raw value.
        if (activeProgress > 0 && subitemsCount > 0) {
            activeProgress = activeProgress / subitemsCount;
            // Values within 0.001 of completion count as 1 so a float remainder does not keep the
            // ring short of full.
            activeProgress = activeProgress >= 0.999f ? 1 : activeProgress;
        }

        // An old topic with progress supplies the starting value; otherwise the ring starts at the
        // new value.
        float currentProgress = oldTopic != null && oldTopic.getProgress() != null ? oldTopic.getProgress().getActiveProgress() : activeProgress;

        return new ProgressValues(currentProgress, activeProgress);
    }

    /**
     * Puts a topic into the container child at topicPosition. The first argument receives the
     * layout code: 1 first, 2 centre, 3 last, 5 single; the footer is chosen by id -147.
     */
    public final void bindViewForType(int selectedIndex, int topicPosition, DashboardTopic topic, BindCallback callback) {
        // Without a container, topic or async inflater nothing is bound and the callback is not
        // called.
        if (containerRef == null || topic == null || viewInflater == null)
            return;

        //get view by index
        if (containerRef.get().getChildAt(topicPosition) != null && (selectedIndex != 3 || containerRef.get().getChildCount() <= topicPosition + 1) && (containerRef.get().getChildAt(topicPosition) == null || containerRef.get().getChildAt(topicPosition).getTag() == null) && (appType != 1 || containerRef.get().getChildAt(topicPosition).getTag() == null || !String.valueOf(containerRef.get().getChildAt(topicPosition).getTag()).equalsIgnoreCase("tutorial"))) {
            View containerView = containerRef.get().getChildAt(topicPosition);
            bindTopicItem(containerView, new TopicViewHolder(containerView), selectedIndex, topicPosition, topic, callback);
        } else {
            // Any child at the target position is removed before the replacement arrives, so the
            // new view takes its slot.
            if (containerRef.get().getChildAt(topicPosition) != null) {
                containerRef.get().removeViewAt(topicPosition);
            }

            // Inflation happens asynchronously; the chosen helper tags the view, inserts it and
            // binds it on the main thread when the layout is ready.
            if (topic.getId() == -147) {
                viewInflater.inflate(R.layout.dashboard_topic_footer, null, (view, resid, parent)
                        -> bindFooter(topicPosition, selectedIndex, topic, callback, view, resid, parent));
            } else if (selectedIndex == 1) {
                viewInflater.inflate(R.layout.dashboard_topic_first, null, (view, resid, parent)
                        -> bindFirst(topicPosition, selectedIndex, topic, callback, view, resid, parent));
            } else if (appType == 1 && topic.getId() == -145) {
                viewInflater.inflate(R.layout.dashboard_topic_tutorial_center, null, (view, resid, parent)
                        -> bindTutorial(topicPosition, selectedIndex, topic, callback, view, resid, parent));
            } else if (selectedIndex == 2) {
                viewInflater.inflate(R.layout.dashboard_topic_center, null, (view, resid, parent)
                        -> bindCenter(topicPosition, selectedIndex, topic, callback, view, resid, parent));
            } else if (selectedIndex == 3) {
                viewInflater.inflate(R.layout.dashboard_topic_last, null, (view, resid, parent)
                        -> bindLast(topicPosition, selectedIndex, topic, callback, view, resid, parent));
            } else if (selectedIndex == 5) {
                viewInflater.inflate(R.layout.dashboard_topic_first_last, null, (view, resid, parent)
                        -> bindFirstLast(topicPosition, selectedIndex, topic, callback, view, resid, parent));
            }
        }
    }

    /**
     * Each helper tags the inflated view with its layout kind, inserts it at the topic position
     * and binds it; the tag makes bindViewForType replace the view on the next rebuild.
     */
    private void bindFooter(int topicPosition, int selectedIndex, DashboardTopic topic, BindCallback callback, View view, int id, ViewGroup group) {
        view.setTag("footer");
        addViewAt(view, topicPosition);
        bindTopicItem(view, new TopicViewHolder(view), selectedIndex, topicPosition, topic, callback);
    }

    private void bindFirst(int topicPosition, int selectedIndex, DashboardTopic topic, BindCallback callback, View view, int id, ViewGroup group) {
        view.setTag("first");
        addViewAt(view, topicPosition);
        bindTopicItem(view, new TopicViewHolder(view), selectedIndex, topicPosition, topic, callback);
    }

    private void bindTutorial(int topicPosition, int selectedIndex, DashboardTopic topic, BindCallback callback, View view, int id, ViewGroup group) {
        view.setTag("tutorial");
        addViewAt(view, topicPosition);
        bindTopicItem(view, new TopicViewHolder(view), selectedIndex, topicPosition, topic, callback);
    }

    private void bindCenter(int topicPosition, int selectedIndex, DashboardTopic topic, BindCallback callback, View view, int id, ViewGroup group) {
        view.setTag("center");
        addViewAt(view, topicPosition);
        bindTopicItem(view, new TopicViewHolder(view), selectedIndex, topicPosition, topic, callback);
    }

    private void bindLast(int topicPosition, int selectedIndex, DashboardTopic topic, BindCallback callback, View view, int id, ViewGroup group) {
        view.setTag("last");
        addViewAt(view, topicPosition);
        bindTopicItem(view, new TopicViewHolder(view), selectedIndex, topicPosition, topic, callback);
    }

    private void bindFirstLast(int topicPosition, int selectedIndex, DashboardTopic topic, BindCallback callback, View view, int id, ViewGroup group) {
        view.setTag("first_last");
        addViewAt(view, topicPosition);
        bindTopicItem(view, new TopicViewHolder(view), selectedIndex, topicPosition, topic, callback);
    }

    //set and configure item by all params
    public final void bindTopicItem(View view, TopicViewHolder holder, int viewType, int containerIndex, DashboardTopic topic, BindCallback callback) {
        // Binds buttons, topic info, margins and clicks; the callback is always called at the end,
        // even when view is null, so the bind chain continues.
        if (view != null) {
            // init/update button
            ImageView button = holder.itemView.findViewById(R.id.kingStore_btn);
            // The store button is hidden when the course is subscribed or an offer is active, and
            // otherwise shown with a click that opens the store.
            if (button != null) {
                if (hasAccess || isSubscribed) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.VISIBLE);
                    new ClickHelper(button, true).setListener(DashboardBuilder::onStoreButtonClick);
                }
            }

            // init/update hands free button
            ImageView btnHandsFree = holder.itemView.findViewById(R.id.hands_free_btn);
            if (btnHandsFree != null) {
                btnHandsFree.setTag("hands_free_btn_" + appType);
                // The icon reflects access to the course, while visibility depends on appType
                // being other than 1 and on AppUtils.hasDescriptor.
                boolean isLocalAccess = SubscriptionManager.getInstance(contextRef.get()).canAccessCourse(languageId);
                btnHandsFree.setImageResource(isLocalAccess ? R.drawable.ic_hands_free_mode_off : R.drawable.ic_hands_free_mode_blocked);
                if (appType != 1 && AppUtils.hasDescriptor(contextRef.get())) {
                    btnHandsFree.setVisibility(View.VISIBLE);
                    new ClickHelper(btnHandsFree, true).setListener(this::onHandsFreeClick);
                } else {
                    btnHandsFree.setVisibility(View.GONE);
                }
            }

            // Only the first words topic hosts the challenge button, and only when the challenge
            // feature is on.
            if (appType == 2 && viewType == 1 && AppUtils.hasChallengeAlphabet(contextRef.get())) {
                challengeView = holder.itemView;
                updateChallengeButton();
            }

            // bind all other tags and info
            bindTopicInfo(holder, topic, containerIndex);

            // The footer, and the last letter level, get a bottom margin of the action bar size so
            // they are not covered at the bottom.
            if (topic.getId() == -147) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.itemView.getLayoutParams();
                params.setMargins(0, 0, 0, contextRef.get().getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
            } else if (appType == 1 && viewType == 3) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.itemView.getLayoutParams();
                params.setMargins(0, 0, 0, contextRef.get().getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
            }

            // The footer opens the store, a single letter level at index 0 is simply marked
            // expanded without a click handler, and every other topic toggles on tap.
            if (topic.getId() == -147) {
                new ClickHelper(holder.itemView, true).setListener(this::onKingStoreClick);
            } else if (containerIndex == 0 && appType == 1 && viewType == 5) {
                // Marked expanded so the block below opens it straight away.
                topic.setExpanded(true);
            } else {
                // set click listener
                new ClickHelper(holder.getBackContainer(), true).setListener(createClickAction(holder, topic, containerIndex, viewType));
            }

            // expanded topics, and the first words/phrases topic on the first start, open right away
            if (topic.getId() != -147 && topic.getId() != -145 && (topic.isExpanded() || ((appType == 2 || appType == 3) && containerIndex == 0 && !AppPreferences.isDashFirstStart(contextRef.get(), appType)))) {
                // Setting the first-start flag here makes the auto-open of the first words or
                // phrases topic happen only once per type.
                topic.setExpanded(true);
                AppPreferences.setDashFirstStart(contextRef.get(), appType, true);
                FirebaseCrashlytics.getInstance().setCustomKey("dfewofniorew", "Tab: " + containerIndex + " " + lastTextSize);
                // Uses the text size captured at the last subitem tap so the rebuilt rows match
                // the earlier ones.
                ItemRowBuilder modelBuilder = new ItemRowBuilder(contextRef.get(), inflaterRef.get(), holder.getSubitemsContainer(), appType, topic, containerIndex, lastTextSize, viewType, isLargeScreen);
                ExpandableRelativeLayout expandableLayout = modelBuilder.buildSectionLayout();
                // Records the first subitem's back container of the first words topic for showAd.
                if (containerIndex == 0 && appType == 2) {
                    View firstTopic = holder.getSubitemsContainer().getChildAt(0);
                    expandedTopicView = firstTopic != null ? firstTopic.findViewById(R.id.topicBackContainer) : expandedTopicView;
                }
                // Subitem taps from the built rows go to onSubitemClick for this topic and holder.
                modelBuilder.setListener(createExpandListener(holder, topic));
                // The layout is opened without animation; a last-layout topic also gets the
                // closed-bottom background.
                if (expandableLayout != null) {
                    expandableLayout.setExpanded(true);
                    // viewType 3 is the last topic, which needs the closing bottom image.
                    if (viewType == 3)
                        holder.getBottomImage().setBackground(ContextCompat.getDrawable(contextRef.get(), R.drawable.bg_topic_bottom));
                }
            }
        }

        // Completion is reported synchronously after binding, which drives onTopicUpdated and the
        // next topic.
        callback.onBindFinished();
    }

    // stops the challenge button's minute refresh once the page is gone
    public void stopChallengeRefresh() {
        if (handler != null && refreshRunnable != null) handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Shows the daily challenge button for words: ready or counting down. Each call cancels the
     * previous minute refresh before possibly scheduling a new one.
     */
    public void updateChallengeButton() {
        if (appType == 2) {
            // The earlier refresh is removed first so repeated binds do not stack several timers.
            if (handler != null && refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
                handler = null;
                refreshRunnable = null;
            }

            // Needs both the context and a bound first words topic; otherwise the button is left
            // as it is.
            if (contextRef.get() == null || challengeView == null) return;
            View container = challengeView.findViewById(R.id.challengeBtn);
            ImageView icon = challengeView.findViewById(R.id.challengeIcon);
            TextView text = challengeView.findViewById(R.id.timeStartTxt);

            // The layout may lack the challenge views, in which case nothing is shown.
            if (container == null || icon == null || text == null) return;

            container.setVisibility(View.VISIBLE);

            // A delay of 0 means the challenge is available now.
            long delay = new ChallengeProgressManager().getNextChallengeDelay(contextRef.get());
            // Tag suffix is 1 when available and 2 when waiting.
            container.setTag("challengeBtn_" + (delay == 0 ? 1 : 2));

            icon.setImageResource(delay == 0 ? R.drawable.ic_start_challenge_large : R.drawable.ic_start_challenge_large_blocked);

            // When available, a navigation event with code 35 is also posted after 350 ms, on
            // every call that finds the challenge ready.
            if (delay == 0) {
                text.setText(contextRef.get().getResources().getString(R.string.w_c_d_b_s));
                // Posted through a new Handler on the calling thread, so this must run on a thread
                // with a Looper, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new NavigationEvent(35));
                    }
                }, 350L);
            } else {
                // The countdown text is built from the two parts given by
                // ChallengeProgressManager.
                String[] parts = new ChallengeProgressManager().getRemainingTimeParts();
                text.setText(parts[0] + ":" + parts[1]);
            }

            // Tapping the button posts navigation event 34 in either state.
            new ClickHelper(container, true).setListener(DashboardBuilder::onChallengeClick);

            // refresh the remaining time
            if (delay != 0) {
                // The remaining time is measured from network time to the start of the next day.
                Calendar calendar = AppUtils.getUtcCalendar();
                calendar.setTimeInMillis(AppUtils.getNetworkTime());

                Calendar nextDay = AppUtils.getDefaultCalendar();
                // Next day start is today's start plus 86,400,000 ms.
                nextDay.setTimeInMillis(AppUtils.getTodayStart() + 86400000L);
                long remaining = nextDay.getTimeInMillis() - calendar.getTimeInMillis();

                // Splits remaining milliseconds into hours, minutes and a sub-minute remainder in
                // milliseconds; remainingSecond holds milliseconds despite its name.
                long remainingHours = remaining / (60 * 60 * 1000);
                long remainingMinutes = (remaining / (60 * 1000)) - 60 * remainingHours;
                // For 2 h 5 min 30.5 s (7,530,500 ms) this gives 2 hours, 5 minutes and 30,500 ms
                // left over.
                long remainingSecond = (remaining - (60 * 60 * 1000 * remainingHours + 60 * remainingMinutes * 1000));

                handler = new Handler();
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateChallengeButton();
                    }
                };
                // Fires 100 ms after the next minute boundary, capped at 60 s, so the shown minute
                // changes on time; in the example the next update comes after 30,600 ms.
                handler.postDelayed(refreshRunnable, Math.min(remainingSecond + 100, 60 * 1000));
            }
        }
    }

    /**
     * Static so it can be passed as a method reference to ClickHelper; it posts navigation event
     * 34.
     */
    public static boolean onChallengeClick(View v) {
        EventBus.getDefault().post(new NavigationEvent(34));
        return false;
    }

    /**
     * Posts navigation event 32 carrying this builder's appType.
     */
    private boolean onHandsFreeClick(View view) {
        EventBus.getDefault().post(new NavigationEvent(32, appType));
        return false;
    }

    /**
     * Fills a topic's image, title and progress ring. selectedIndex is the child position in the
     * container.
     */
    public final void bindTopicInfo(TopicViewHolder holder, DashboardTopic topic, int selectedIndex) {
        // The footer, a null topic or holder, and a layout without an image get no info.
        if (topic == null || holder == null || holder.getImage() == null || topic.getId() == -147)
            return;

        // First topic of the active app type is tagged so other code can find it by tag.
        if (selectedIndex == 0 && appType == AppUtils.getStoredIndex(contextRef.get()) && holder.getContainer() != null)
            holder.getContainer().setTag("topicFirstDashboard");

        holder.getImage().setImageResource(getTopicBgRes());
        // Tutorial entry has a title only: no icon and no progress ring.
        if (appType == 1 && topic.getId() == -145) {
            holder.getTitleText().setText(topic.getTitle());
        } else {
            CircleProgressBar progress;
            ImageView imageView;

            // Letter levels use a separate progress view inside a switcher; words and phrases use
            // the wave progress and hex image.
            if (appType == 1) {
                // An untagged back container still shows the default child, so the switcher moves
                // to the letter layout.
                if (holder.getBackContainer().getTag() == null) {
                    holder.getSwitcher().showNext();
                }
                progress = holder.getAlphabetProgress();
                imageView = holder.getAlphabetImage();
                if (imageView != null)
                    imageView.setTag("tag_abc_topic_" + topic.getId());
            } else {
                progress = holder.getWaveProgress();
                imageView = holder.getHexImage();
                holder.getTitleText().setText(topic.getTitle());
            }

            // The ring is set only when the layout provides an image view.
            if (imageView != null) {
                imageView.setImageResource(topic.getIconRes());
                // Start values come from the Offset getters, and the two outer start values are
                // stacked on the know start value.
                float currentProgress = topic.getProgress().getKnowOffset();
                float activeOffset = topic.getProgress().getInactiveOffset() + currentProgress;
                float knowOffset = topic.getProgress().getActiveOffset() + currentProgress;

                // End values stack likewise: the first is active plus know and the second inactive
                // plus know.
                float currentOffset = topic.getProgress().getKnowProgress();
                float inactiveProgress = topic.getProgress().getActiveProgress() + currentOffset;
                float activeProgress = topic.getProgress().getInactiveProgress() + currentOffset;

                // The active ring colour is used once either stacked value reaches 1. For example,
                // active 0.6 plus know 0.4 gives 1.0 and switches the colour.
                int ringColor = (!(inactiveProgress >= 1f) && !(activeProgress >= 1f)) ? topic.getInactiveColor() : topic.getActiveColor();

                FirebaseCrashlytics.getInstance().setCustomKey("trehrehthrtethrt" + appType, topic.getTitle() + " " + currentProgress + " " + currentOffset + " | " + activeOffset + " " + inactiveProgress + " | " + knowOffset + " " + activeProgress);

                // The ring gets colours, end values and start values before it is drawn, so the
                // start and end values must be set before startAnimation or setProgressImmediate.
                if (progress != null) {
                    progress.setBackgroundColor(getBgColor());
                    progress.setRingColor(ringColor);
                    progress.setInactiveColor(topic.getKnowColor());
                    progress.setActiveColor(topic.getActiveColorId());
                    progress.setKnowColor(topic.getKnowColorId());

                    // progress
                    progress.setProgressInactive(inactiveProgress);
                    progress.setProgressActive(activeProgress);
                    progress.setProgressKnow(currentOffset);

                    // offset
                    progress.setProgressInactiveFrom(activeOffset);
                    progress.setProgressActiveFrom(knowOffset);
                    progress.setProgressKnowFrom(currentProgress);

                    // With the animations preference on, the ring animates from the start values
                    // over 800 ms; otherwise it shows the end values at once.
                    if (isLargeScreen) {
                        progress.startAnimation(800L);
                    } else {
                        progress.setProgressImmediate();
                    }
                }
            }
        }
    }

    /**
     * Ring background colour per appType; any other type returns a drawable id.
     */
    public final int getBgColor() {
        switch (appType) {
            case 2:
                return wordBgColor;
            case 3:
                return phraseBgColor;
            case 1:
                return alphabetBgColor;
            default:
                return R.drawable.item_transparency;
        }
    }

    /**
     * Background drawable id per appType, with a transparent drawable for any other type.
     */
    public final int getTopicBgRes() {
        switch (appType) {
            case 2:
                return wordTopicBg;
            case 3:
                return phraseTopicBg;
            case 1:
                return alphabetTopicBg;
            default:
                return R.drawable.item_transparency;
        }
    }

    // icon for topic
    public final int getTopicIconRes(int index, int id) {
        // Looks up a drawable by name from prefix and id, so words topic 12 resolves
        // "d_words_top_12".
        switch (index) {
            case 2:
                return AppUtils.getDrawableId(contextRef.get(), "d_words_top_" + id);
            case 3:
                return AppUtils.getDrawableId(contextRef.get(), "d_ph_top_" + id);
            case 1:
                return AppUtils.getDrawableId(contextRef.get(), "d_alph_top_" + id);
            default:
                return R.drawable.item_transparency;
        }
    }

    // icon for subtopic
    public final int getSubtopicIconRes(int index, int id) {
        // Subtopic icons exist only for words and phrases; letter subitems and other types get the
        // transparent drawable.
        switch (index) {
            case 2:
                return AppUtils.getDrawableId(contextRef.get(), "d_words_sub_" + id);
            case 3:
                return AppUtils.getDrawableId(contextRef.get(), "d_ph_sub_" + id);
            default:
                return R.drawable.item_transparency;
        }
    }

    /**
     * One link of the bind chain. Changed topics are rebound and continue through the callback;
     * unchanged ones skip straight to the next batch item.
     */
    public final void bindTopicAt(int topicPosition, int selectedIndex, int batchCount, DashboardTopic topic) {
        // Comparison uses the order index against the previous build.
        boolean isTopicChanged = isTopicChanged(selectedIndex, topic);

        FirebaseCrashlytics.getInstance().setCustomKey("fliherveuiklvrev" + appType, isTopicChanged + " " + topic.getId());

        if (isTopicChanged) {
            // Set before binding so the callback continues the chain.
            continueAfterBind = true;

            // Passes the layout code first and the container index second, matching
            // bindViewForType's parameters as it uses them.
            bindViewForType(topicPosition, selectedIndex, topic, () -> onTopicUpdated(topicPosition, selectedIndex, topic, batchCount));

            //scroll to offset, after update first row
            if (topicPosition == 1 && scrollY > 0) {
                // Layout code 1 means the first topic, so the saved offset is restored at once,
                // with duration 0, after it rebinds.
                smoothScrollTo(scrollY, 0);
            }
        } else {
            // For an unchanged first topic only the store button is refreshed, since access or
            // offer state may have changed.
            if (batchCount == 0 && containerRef != null && containerRef.get().getChildCount() > 0) {
                View view = containerRef.get().getChildAt(batchCount);
                if (view != null) {
                    TopicViewHolder holder = new TopicViewHolder(view);
                    ImageView button = holder.itemView.findViewById(R.id.kingStore_btn);
                    if (button != null) {
                        if (hasAccess || isSubscribed) {
                            button.setVisibility(View.GONE);
                        } else {
                            button.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Unchanged topics advance synchronously, so a run of unchanged topics is walked in
            // one call stack.
            bindNextTopic(batchCount + 1);
        }
    }

    /**
     * Bind callback: tells the listener about the changed topic, then binds the next one if the
     * current chain is still active.
     */
    private void onTopicUpdated(int topicPosition, int selectedIndex, DashboardTopic topic, int batchCount) {
        if (listenerHolder != null && listenerHolder.listener != null)
            listenerHolder.listener.onTopicChanged(topicPosition, selectedIndex, topic);

        if (continueAfterBind)
            bindNextTopic(batchCount + 1);
    }

    /**
     * True when the topic must be rebound. A missing previous build, a different id or the footer
     * always count as changed.
     */
    public final boolean isTopicChanged(int selectedIndex, DashboardTopic topic) {
        boolean isTopicChanged = true;

        if (topics != null && selectedIndex < topics.size()) {
            final DashboardTopic oldTopic = topics.get(selectedIndex);
            // Both topics need the same id and the old one needs progress before any field
            // comparison is done.
            if (oldTopic != null && oldTopic.getProgress() != null && topic != null && oldTopic.getId() == topic.getId() && oldTopic.getId() != -147 && topic.getId() != -147) {
                if (appType == 1) {
                    // For letter levels past the first (and past the second in a special course),
                    // only active progress and the lock state decide.
                    if (!(selectedIndex == 0 || (AppUtils.isSpecialCourse(contextRef.get()) && selectedIndex == 1))) {
                        FirebaseCrashlytics.getInstance().setCustomKey("jvnoeirnveoklvr", oldTopic.isLocked() + " " + topic.isLocked() + " " + topic.getId());
                        if (topic.getProgress() == null) {
                            // With no new progress to compare, the title and lock state decide
                            // instead.
                            return !(oldTopic.getTitle().equalsIgnoreCase(topic.getTitle()) && oldTopic.isLocked() == topic.isLocked());
                        }
                        return !(oldTopic.getProgress().getActiveProgress() == topic.getProgress().getActiveProgress() && oldTopic.isLocked() == topic.isLocked());
                    }
                    // For the first letter level, the lock state of the first item in the last row
                    // stands for the level's lock.
                    return !(oldTopic.getProgress().getActiveProgress() == topic.getProgress().getActiveProgress() && oldTopic.getRows().get(oldTopic.getRows().size() - 1).getModels().get(0).isLocked() == topic.getRows().get(topic.getRows().size() - 1).getModels().get(0).isLocked());
                }
                // Words and phrases stay unchanged only when group, title and all three progress
                // values are exactly equal.
                if (topics.get(selectedIndex).getGroupId() == topic.getGroupId() && oldTopic.getTitle().equalsIgnoreCase(topic.getTitle()) && oldTopic.getProgress().getActiveProgress() == topic.getProgress().getActiveProgress() && oldTopic.getProgress().getInactiveProgress() == topic.getProgress().getInactiveProgress() && oldTopic.getProgress().getKnowProgress() == topic.getProgress().getKnowProgress()) {
                    isTopicChanged = false;
                }
            }
        }

        return isTopicChanged;
    }

    /**
     * Binds the topic at batch position batchCount, or ends the run once either orderedIds or
     * currentTopics is exhausted.
     */
    public final void bindNextTopic(int batchCount) {
        // Both bounds are checked so a mismatch in list sizes cannot index past either list.
        if (orderedIds != null && !orderedIds.isEmpty() && batchCount < orderedIds.size() && batchCount < currentTopics.size()) {
            int id = orderedIds.get(batchCount);
            int selectedIndex = indexOfTopic(id);
            int topicPosition = getTopicPosition(id);

            FirebaseCrashlytics.getInstance().setCustomKey("rnoeivneokrvev" + appType, orderedIds.size() + " " + topicOrder.size() + " " + id + " " + selectedIndex + " " + batchCount + " " + topicPosition + " " + currentTopics.size());
            bindTopicAt(topicPosition, selectedIndex, batchCount, currentTopics.get(batchCount));
        } else {
            //end dashboard load
            selectedLanguageId = languageId;
            // Reaching this branch marks the course as fully bound, and tap handlers will accept
            // it from now on.
            FirebaseCrashlytics.getInstance().setCustomKey("jrenioregtrekv", "end generate dashboard course: " + languageId + ", app:" + appType);
            // Reports the number of visible default-order topics, or 0 when a custom order was
            // used.
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onGenerationEnd(visibleCount);
        }
    }

    /**
     * Animates the scroll view from its current offset to offset over delay milliseconds.
     */
    public final void smoothScrollTo(int offset, long delay) {
        // Scrolling is skipped while a challenge prompt is due to be shown.
        if (AppUtils.hasChallengeAlphabet(contextRef.get()) && new ChallengeProgressManager().shouldShowPrompt(contextRef.get())) {
            return;
        }

        // Current scroll offset is read from the weakly held view, so it must still exist.
        ValueAnimator va = ValueAnimator.ofInt(scrollViewRef.get().getScrollY(), offset);
        va.setDuration(delay);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(this::onScrollAnimationUpdate);
        va.start();
    }

    // applies the animated scroll position
    private void onScrollAnimationUpdate(ValueAnimator animation) {
        int animatedValue = (Integer) animation.getAnimatedValue();
        // The scroll view may be gone by the time a frame arrives.
        if (scrollViewRef.get() != null) {
            scrollViewRef.get().scrollTo(0, animatedValue);
        }
    }

    /**
     * Inserts at index i when i is inside the children; otherwise appends, so a position beyond
     * the end does not throw.
     */
    public final void addViewAt(View itemView, int i) {
        if (i < containerRef.get().getChildCount()) {
            containerRef.get().addView(itemView, i);
        } else {
            containerRef.get().addView(itemView);
        }
    }

    // 1 - first, 2 - center, 3 - last, 4 - footer, 5 - single topic
    public final int getTopicPosition(int id) {
        // A default-order letter course with a single level uses the single-topic layout.
        if (appType == 1 && useDefaultOrder && orderedIds.size() == 1) return 5;

        for (int i = 0; i < topicOrder.size(); i++) {
            if (topicOrder.get(i) == id) {
                // Words order 5, 7, 9, -147 gives 1, 2, 3, 4; letter order 11, -145, 12, 13, with
                // its footer already removed, gives 13 the last code 3.
                return (i == 0 ? 1 : i == topicOrder.size() - (appType == 1 ? 1 : 2) ? 3 : i == topicOrder.size() - 1 ? 4 : 2);
            }
        }

        // Ids not found in the order use the first-topic layout.
        return 1;
    }

    /**
     * Wraps onTopicClick with the holder, topic and positions of this view.
     */
    public final ClickHelper.ClickListener createClickAction(TopicViewHolder holder, DashboardTopic topic, int selectedIndex, int viewType) {
        return v -> onTopicClick(topic, selectedIndex, holder, viewType, v);
    }

    /**
     * Toggles a topic's subitems with animations, opens the tutorial, or asks for login when the
     * dashboard belongs to another course.
     */
    private boolean onTopicClick(DashboardTopic topic, int index, final TopicViewHolder holder, int viewType, View v) {
        // selectedLanguageId is set when a bind run ends, so taps before then, or after a course
        // switch, go to onLoginRequired.
        if (isCurrentApp(selectedLanguageId)) {
            // The tutorial entry has no rows; the listener opens it.
            if (topic.getId() == -145) {
                if (listenerHolder != null && listenerHolder.listener != null)
                    listenerHolder.listener.onTopicOpened(languageId, appType, -145, index);
            } else {
                // Remembered so letter progress of this topic starts from 0 and animates on the
                // next rebuild.
                AppPreferences.setLastOpenedTopic(contextRef.get(), languageId, appType, topic.getId());
                // update list
                ExpandableRelativeLayout expandableLayout = holder.itemView.findViewById(R.id.expendableRelative);
                // A topic that was never expanded has no expandable layout yet, so its rows are
                // built here using the title's current text size.
                if (expandableLayout == null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("dfewofniorew", "Tab Click " + index + " " + holder.getTitleText().getText() + " " + holder.getTitleText().getTextSize());
                    ItemRowBuilder modelBuilder = new ItemRowBuilder(contextRef.get(), inflaterRef.get(), holder.getSubitemsContainer(), appType, topic, index, holder.getTitleText().getTextSize(), viewType, isLargeScreen);
                    expandableLayout = modelBuilder.buildSectionLayout();
                    modelBuilder.setListener(createExpandListener(holder, topic));
                }

                // Without an expandable layout or a bottom view, the tap does nothing further.
                if (expandableLayout != null) {
                    View bottomView = expandableLayout.findViewById(R.id.bottomView);
                    LinearLayout subitemsLayout = expandableLayout.findViewById(R.id.subitems_container);

                    // Tells the layout how many rows it holds and where they are.
                    expandableLayout.setSubitems(topic.getRows().size(), subitemsLayout);
                    if (bottomView != null) {
                        int rowsCount = topic.getRows().size();
                        // Duration grows with the number of rows: 150 ms per row, so 4 rows take
                        // 600 ms.
                        int duration = rowsCount * 150;

                        expandableLayout.setDuration(duration);
                        // Flipped before the animation so the next rebuild sees the new state.
                        topic.setExpanded(!topic.isExpanded());
                        expandableLayout.setListener(new ExpandStateListener() {
                            @Override
                            public void onPreOpen() {
                            }

                            @Override
                            public void onOpenStart() {
                                // The bottom view grows during the first 70% of the open time,
                                // computed in whole hundredths: 600 ms gives 420 ms, while 250 ms
                                // gives 140 ms.
                                long delayBeforeShow = duration;
                                if (topic.getRows().size() > 1) {
                                    delayBeforeShow = delayBeforeShow / 100 * 70;
                                    bottomView.setVisibility(View.VISIBLE);
                                    Animation animation = new HeightAnimation(bottomView, 100, 1);
                                    animation.setDuration(delayBeforeShow);
                                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                    bottomView.startAnimation(animation);
                                }
                            }

                            @Override
                            public void onOpenEnd() {
                                FirebaseCrashlytics.getInstance().setCustomKey("ljgrnevre", index + " " + visibleCount);
                                // Index of the last real topic is visibleCount minus 1 for
                                // letters, whose footer was dropped, and minus 2 otherwise.
                                if (index == (visibleCount - (appType == 1 ? 1 : 2))) {
                                    bottomView.getLayoutParams().height = 100;
                                    bottomView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onPreClose() {
                            }

                            @Override
                            public void onCloseStart() {
                                // Closing the last topic gives back its closed-bottom background
                                // at the start.
                                if (index == (visibleCount - (appType == 1 ? 1 : 2))) {
                                    holder.getBottomImage().setBackground(ContextCompat.getDrawable(contextRef.get(), R.drawable.bg_topic_bottom));
                                }

                                long delayBeforeHide = duration;
                                if (topic.getRows().size() > 1) {
                                    // Shrinking takes 40% of the duration: 600 ms gives 240 ms.
                                    delayBeforeHide = delayBeforeHide / 100 * 40;
                                    Animation animation = new HeightAnimation(bottomView, 100, 0);
                                    animation.setDuration(delayBeforeHide);
                                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                    bottomView.startAnimation(animation);
                                }

                                // Collapsing one of the last three topics scrolls it to its top so
                                // the list does not jump when its content shrinks.
                                if (index >= (visibleCount - (appType == 1 ? 3 : 4))) {
                                    ObjectAnimator animation = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", holder.itemView.getTop());
                                    animation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                                    animation.setDuration(600);
                                    animation.start();
                                }
                            }

                            @Override
                            public void onCloseEnd() {
                                // Once closed, the last topic gets the row background back.
                                if (index == (visibleCount - (appType == 1 ? 1 : 2))) {
                                    Drawable bgRow = ContextCompat.getDrawable(contextRef.get(), R.drawable.bg_topic_row);
                                    holder.getBottomImage().setBackground(bgRow);
                                }
                            }
                        });

                        // When the layout reports isOpen, the close size and duration are scaled
                        // by how much of the subitems is on screen before open is called.
                        if (expandableLayout.isOpen()) {
                            int currAlpha = getVisiblePercent(holder.getSubitemsContainer());
                            if (currAlpha < 100) {
                                // Uses whole hundredths of the screen: 40% visible on a 2000 px
                                // screen gives 800 plus headerOffset plus the item's height.
                                expandableLayout.setLayoutCloseSize((screenHeight / 100 * currAlpha) + headerOffset + holder.itemView.getHeight());
                                // Five rows at 40% round to 2 rows and give 500 ms.
                                expandableLayout.setDuration(Math.round(Math.round(rowsCount / 100f * currAlpha) * 250f));
                            }
                            expandableLayout.setInterpolator(new AccelerateDecelerateInterpolator());
                            expandableLayout.open();
                        } else {
                            // Opening waits 10 ms plus any scroll time so the topic is in place
                            // first.
                            long delay = 10;
                            long scrollDuration = getScrollDuration(holder.itemView);
                            // Topics above the last three scroll to their top first, and that
                            // position is saved as scrollY.
                            if (index < (visibleCount - (appType == 1 ? 3 : 4))) {
                                scrollY = holder.itemView.getTop();
                                smoothScrollTo(scrollY, scrollDuration);
                                delay += scrollDuration;
                            }
                            final ExpandableRelativeLayout layoutToOpen = expandableLayout;
                            // Posted through a new Handler, so this must run on a thread with a
                            // Looper.
                            new Handler().postDelayed(() -> openLayout(layoutToOpen), delay);
                        }
                    }
                }
            }
        } else {
            // A dashboard bound for another course asks for login instead of opening.
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onLoginRequired();
        }
        return false;
    }

    /**
     * Percentage of the view's area on screen, or -1 when it is not shown. A 1000 by 400 view with
     * a 1000 by 100 strip visible gives 25.
     */
    public static int getVisiblePercent(View v) {
        if (v.isShown()) {
            Rect r = new Rect();
            v.getGlobalVisibleRect(r);
            double sVisible = r.width() * r.height();
            double sTotal = v.getWidth() * v.getHeight();
            // A shown view with zero width or height divides by zero here.
            return (int) (sVisible * 100.0 / sTotal);
        } else {
            return -1;
        }
    }

    /**
     * Scales 600 ms by how far the view sits below the header compared with the usable height.
     */
    public final long getScrollDuration(View view) {
        float header = contextRef.get().getResources().getDimensionPixelSize(R.dimen.padding_normal);
        // Usable height is the screen minus the item's height, the header offset and a normal
        // padding.
        float randerSize = (float) screenHeight - view.getMeasuredHeight() - headerOffset - header;
        int[] size = new int[2];
        view.getLocationOnScreen(size);
        // With screen 2000, item 200, header offset 200 and padding 32, a view at y 1000 gives 768
        // over 1568, about 293 ms.
        float viewY = Math.abs((float) size[1] - headerOffset - header);
        if (viewY > 0) {
            float pr = 1;
            // Distances at or beyond the usable height get the full 600 ms.
            if (randerSize > viewY) {
                pr = viewY / randerSize;
            }
            return (long) (600 * pr);
        }
        // A view exactly under the header needs no scroll time.
        return 0;
    }

    /**
     * Static so it can run from a delayed post without holding the holder.
     */
    public static void openLayout(final ExpandableRelativeLayout expandableLayout) {
        expandableLayout.setInterpolator(new AccelerateDecelerateInterpolator());
        expandableLayout.open();
    }

    /**
     * Compares against the course currently selected in the app.
     */
    public final boolean isCurrentApp(int index) {
        return (AppUtils.getLanguageId2(contextRef.get()) == index);
    }

    /**
     * True when the second count from AppUtils.countSubtopics is positive; this decides whether a
     * -146 more item is added.
     */
    public final boolean hasSubtopics(int type, int topicId) {
        return AppUtils.countSubtopics(contextRef.get(), type, topicId)[1] > 0;
    }

    /**
     * Static so it can be passed as a method reference; it posts navigation event 3.
     */
    public static boolean onStoreButtonClick(View v) {
        EventBus.getDefault().post(new NavigationEvent(3));
        return false;
    }

    /**
     * Posts event 10 for words and 11 for other types, the same codes used for more subtopics.
     */
    private boolean onKingStoreClick(View v) {
        EventBus.getDefault().post(new NavigationEvent(appType == 2 ? 10 : 11));
        return false;
    }

    /**
     * Handles a tap on a subitem: a locked dialog, the more-subtopics dialog, or the listener.
     */
    private void onSubitemClick(DashboardTopic topic, TopicViewHolder holder, View v, int topicId, String topicName, int subItemSvgId, int currentItemIndex, ItemModel model) {
        // The tutorial id is never stored as the last opened topic.
        if (topicId != -145)
            AppPreferences.setLastOpenedTopic(contextRef.get(), languageId, appType, topicId);

        // Same course check as topic taps; another course asks for login.
        if (isCurrentApp(selectedLanguageId)) {
            if (topic.isLocked() || model.isLocked()) {
                // A subitem with no subitems of its own is treated as a letter for the dialog
                // texts.
                final boolean isAbcLetter = model.getSubitems() != null && !model.getSubitems().isEmpty() ? false : true;
                SimpleDialog dialog = new SimpleDialog(contextRef.get());
                dialog.showSimple(contextRef.get().getResources().getString(isAbcLetter ? R.string.dialog_dashboard_locked_letter_title : R.string.dialog_dashboard_locked_title), contextRef.get().getResources().getString(isAbcLetter ? R.string.dialog_dashboard_locked_letter_message : R.string.dialog_dashboard_locked_message), contextRef.get().getResources().getString(R.string.dialog_dashboard_locked_negative_btn), contextRef.get().getResources().getString(R.string.dialog_dashboard_locked_positive_btn), true);
                dialog.setCallback(new SimpleDialog.DialogCallback() {
                    @Override
                    public boolean onPositive() {
                        return false;
                    }

                    @Override
                    public boolean onNegative() {
                        // The negative button posts navigation event 3, the same event as the
                        // store button.
                        EventBus.getDefault().post(new NavigationEvent(3));
                        return false;
                    }
                });
            } else if (model.getId() == -146) {
                // -146 is the more-subtopics item added by buildWordOrPhraseSubtopics.
                showMoreSubtopicsDialog(topicName, topicId);
            } else {
                // Stored so rows rebuilt on the next generation use the same text size.
                lastTextSize = holder.getTitleText().getTextSize();
                if (listenerHolder != null && listenerHolder.listener != null)
                    listenerHolder.listener.onSubitemClicked(languageId, appType, topicName, topicId, subItemSvgId, model.getName(), model.getId());
            }
        } else {
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onLoginRequired();
        }
    }

    /**
     * With access it navigates at once; otherwise it shows a dialog whose message takes the topic
     * name, the sum of both counts and the first count.
     */
    public final void showMoreSubtopicsDialog(String topicName, int topicId) {
        if (hasAccess) {
            EventBus.getDefault().post(new NavigationEvent(appType == 2 ? 10 : 11));
        } else {
            SimpleDialog dialog = new SimpleDialog(contextRef.get());
            Resources resources = contextRef.get().getResources();
            int[] counts = AppUtils.countSubtopics(contextRef.get(), appType, topicId);
            // Counts come from the same AppUtils.countSubtopics call that hasSubtopics uses.
            dialog.showSimple(resources.getString(R.string.dialog_dash_more_subtopics_title), resources.getString(R.string.dialog_dash_more_subtopics_message, topicName, String.valueOf(counts[0] + counts[1]), String.valueOf(counts[0])), resources.getString(R.string.dialog_dash_more_subtopics_later_btn), resources.getString(R.string.dialog_dash_more_subtopics_add_btn), true);
            dialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onNegative() {
                    EventBus.getDefault().post(new NavigationEvent(appType == 2 ? 10 : 11));
                    return false;
                }

                @Override
                public boolean onPositive() {
                    return false;
                }
            });
        }
    }

    /**
     * Status bar height from the platform dimension, or 0 for a full-screen app or when the
     * resource is absent.
     */
    public int getStatusBarHeight() {
        int result = 0;
        if (!contextRef.get().getResources().getBoolean(R.bool.full_screen_app)) {
            int resourceId = contextRef.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = contextRef.get().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Routes subitem taps from ItemRowBuilder to onSubitemClick with this topic and holder.
     */
    public final ItemRowBuilder.ItemClickListener createExpandListener(final TopicViewHolder holder, DashboardTopic topic) {
        return (v, topicId, topicName, subItemSvgId, currentItemIndex, model) -> onSubitemClick(topic, holder, v, topicId, topicName, subItemSvgId, currentItemIndex, model);
    }

    //make just one instance of holder
    public final ListenerHolder getListenerHolder() {
        // Lazily created once, so the listener stays reachable through one shared holder.
        if (listenerHolder != null)
            return listenerHolder;

        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Invoked once binding of a topic view is complete; bindTopicAt uses it to move the chain
     * forward.
     */
    public interface BindCallback {
        void onBindFinished();
    }

    /**
     * Schedules the expanded-topic scene after 200 ms, only from a MainActivity and while the
     * recorded view is visible.
     */
    public void showAd(SceneHintController listener) {
        if (listener != null && contextRef != null && expandedTopicView != null && contextRef.get() instanceof MainActivity && expandedTopicView.getVisibility() == View.VISIBLE) {
            listener.scheduleScene((Activity) contextRef.get(), new AdRequest(appType, -1, expandedTopicView, null, false, null, -1, -1), 200L);
        }
    }

    /**
     * Mutable holder so every callback reads the listener current at the time it fires.
     */
    public static class ListenerHolder {
        public DashboardListener listener;
    }

    /**
     * Callbacks for subitem taps, the end of a bind run, tutorial opening, a login request and
     * each changed topic.
     */
    public interface DashboardListener {
        void onSubitemClicked(int languageId, int appType, String topicName, int topicId, int subItemSvgId, String subItemName, int subItemId);
        void onGenerationEnd(int visibleCount);
        void onTopicOpened(int languageId, int appType, int topicId, int topicPosition);
        void onLoginRequired();
        void onTopicChanged(int topicPosition, int selectedIndex, DashboardTopic topic);
    }
}
