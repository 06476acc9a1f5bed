/*
 * Shows a hands-free practice screen that lists topics and their subtopics, lets the user tick
 * subtopics, and starts a review game with the chosen items. When the course is accessible,
 * restartLoad starts a LoadDataTask in the background that fills score-based id lists, favorite
 * ids, the topic tree and known ids. On the main thread that task then calls refreshList, which
 * picks one topic list by filterType, turns it into ProgressItem rows for TopicListAdapter, and
 * keeps counts and the select-all box in step through updateCounts. Filter banners, a one-time
 * hint and a level warning are stacked in topContainer. The bottom navigation is hidden in
 * onResume and shown again in onDestroyView.
 */
package app.handsfree;

import app.database.BaseDatabase;
import app.database.CoursesDatabase;
import app.database.LanguageUserDatabase;
import app.db.course.FavoritesRepository;
import app.dialog.DelayedProgressDialog;
import model.ProgressItem;
import app.model4.GameSettings;
import app.model4.NavigationEvent;
import com.google.firebase.perf.FirebasePerformance;
import app.progress.LevelStates;
import app.progress.ProgressTask;
import app.progress.QuestionLoadTask;
import app.progress.SubscriptionManager;
import params.LoadParams;
import score.ScoreResult;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import model.WordItem;
import model.WordListParcel;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The no-argument constructor is the one Android uses when it recreates a fragment, so appId would
 * then be 0; onCreate restores it from the saved state.
 */
public class HandsFreeMainFragment extends Fragment {

    /**
     * Chooses the content type: the value 2 selects word tables, resources and strings, and any
     * other value selects the phrase ones.
     */
    public int appId;

    private static final int REVIEW_WORD_LIST = 111;

    /**
     * Selects which topic list getTopicsForFilter returns: 1 all topics, 2 weakTopics, 3
     * perfectTopics, 4 knownTopics. It is read from and written to AppPreferences per learning
     * language and appId.
     */
    public int filterType;

    public LinearLayout topContainer;
    public CheckBox selectAllCheckBox;
    public TextView selectAllText;
    public RecyclerView recyclerView;
    public LinearLayout practiceButton;
    public TextView countsText;
    public LinearLayout contentContainer;
    public LinearLayout noContentContainer;
    /**
     * Cleared by the unlock button so that onDestroyView leaves the bottom navigation hidden.
     */
    public boolean shouldRefresh = true;
    public HandsFreeMainFragment() {
    }

    public HandsFreeMainFragment(int appId) {
        this.appId = appId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the value from the constructor when the key is absent.
            appId = savedInstanceState.getInt("appId", appId);
        }
    }
    
    /**
     * Holds the host activity. Later code casts it to MainActivity, and many methods call get() on
     * it without a null check.
     */
    public WeakReference<Context> contextRef;
    public GameSettings settings;
    /**
     * True while a filter banner sits at index 0 of topContainer; addFilterBanner uses it to know
     * which child to remove.
     */
    public boolean filterBannerShown;
    public boolean warningShown;
    /**
     * Copied from AppUtils.isAvailableForType on each buildDisplayItems call; onMessageEvent
     * compares against it to decide whether a rebuild is needed.
     */
    public boolean includeKnown;
    /**
     * Set by the touch listener so that onSelectAllChanged acts only on a change the user made,
     * not on setChecked calls from updateCounts or clearFilter.
     */
    public boolean checkBoxTouched;
    public LoadDataTask loadTask;
    /**
     * Layout-manager state restored in refreshList once the adapter is set, so the scroll position
     * survives recreation and reloads.
     */
    public Parcelable savedLayoutState;
    public QuestionLoadTask reviewTask;
    /**
     * The four topic lists are built in the same pass by loadTopics. The perfect, weak and known
     * lists hold only topics and subtopics that kept at least one matching item id.
     */
    public ArrayList<Topic> topics;
    public ArrayList<Topic> perfectTopics;
    public ArrayList<Topic> weakTopics;
    public ArrayList<Topic> knownTopics;

    /**
     * One ProgressItem per shown topic, with children per subtopic. Adapter positions index
     * straight into this list, so it must only be replaced through refreshList.
     */
    public ArrayList<ProgressItem> displayItems;


    /**
     * Item ids whose score ratio is exactly 1.0 (perfect) or below 1.0 (partial); both are filled
     * by loadPerformance and read by loadTopics.
     */
    public ArrayList<Integer> perfectIds;
    public ArrayList<Integer> partialIds;
    /**
     * knownIds come from the progress table's isKnow flag; filterIds come from FavoritesRepository
     * and feed knownTopics, not knownIds.
     */
    public ArrayList<Integer> knownIds;
    public ArrayList<Integer> filterIds;

    public DelayedProgressDialog progressHelper;


    /**
     * Static nested class with a weak reference, so a pending task does not keep the fragment
     * alive. Each step checks that the fragment still exists and is not being removed.
     */
    public static class LoadDataTask extends AsyncTask<Void, Void, Void> {

        public final WeakReference<HandsFreeMainFragment> contextRef;

        public LoadDataTask(HandsFreeMainFragment activity) {
            contextRef = new WeakReference<>(activity);
        }

        @Override
        public Void doInBackground(Void... voids) {

            if (contextRef.get() != null && !contextRef.get().isRemoving()) {
                contextRef.get().loadPerformance();
                contextRef.get().loadFilterIds();
                contextRef.get().loadTopics();
                contextRef.get().loadKnownIds();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (contextRef.get() != null && !contextRef.get().isRemoving()) {
                contextRef.get().hideProgress();
                contextRef.get().refreshList();
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (contextRef.get() != null && !contextRef.get().isRemoving()) {
                contextRef.get().showProgress();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hands_free_main_layout, container, false);

        // The current language index decides whether the content layout is mirrored for
        // right-to-left text.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            root.findViewById(R.id.hands_free_main_content_layout).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        
        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A Firebase Performance trace measures this whole setup and is stopped at the end of the
        // method.
        Trace performanceTrace = FirebasePerformance.startTrace("HandsFreeMainFragment");
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Stored here and applied later in refreshList, because the adapter does not exist
            // yet.
            savedLayoutState = savedInstanceState.getParcelable("recyclerView");
        }

        contextRef = new WeakReference<>(getActivity());
        // Reset on each view creation so addLevelWarning can show its banner once per view.
        warningShown = false;

        // Decides between the two layouts below. Without access, recyclerView, selectAllCheckBox,
        // countsText and loading are never set up, so list code must not run in that case.
        boolean hasAccess = SubscriptionManager.getInstance(contextRef.get()).canAccessCourse(AppUtils.getLanguageId2(contextRef.get()));

        filterType = AppPreferences.getHandsFreeFilter(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()), appId);
        topContainer = view.findViewById(R.id.main_hands_free_top_container);

        contentContainer = view.findViewById(R.id.content_container);
        noContentContainer = view.findViewById(R.id.no_content_container);
        practiceButton = view.findViewById(R.id.main_hands_free_button);

        new ClickHelper(view.findViewById(R.id.handsBackButton), true)
                .setClickListener(this::onBackButtonClicked);


        final RelativeLayout settingsButton = view.findViewById(R.id.settingsButton);
        if (hasAccess) {
            new ClickHelper(settingsButton, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {

                    HandsFreeOptionsDialog dlg = new HandsFreeOptionsDialog(contextRef.get(), appId);
                    dlg.showDialog(true);
                    return false;
                }
            });


            selectAllCheckBox = view.findViewById(R.id.handFreeCheckBox);
            selectAllText = view.findViewById(R.id.handFreeCheckBoxTxt);

            // The touch listener returns false, so the check box still toggles and then reaches
            // onSelectAllChanged with checkBoxTouched set.
            selectAllCheckBox.setOnTouchListener(this::onCheckBoxTouched);
            selectAllCheckBox.setOnCheckedChangeListener(this::onSelectAllChanged);

            recyclerView = view.findViewById(R.id.main_hands_free_recycle_view);

            practiceButton = view.findViewById(R.id.main_hands_free_button);
            new ClickHelper(practiceButton, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    startReview();
                    return false;
                }
            });

            countsText = view.findViewById(R.id.handsFreeCountsTxt);
            // Practice stays disabled and shows zero counts until updateCounts finds a selection.
            setPracticeEnabled(false);
            restartLoad();

        } else {
            settingsButton.setVisibility(View.INVISIBLE);

            contentContainer.setVisibility(View.VISIBLE);
            view.findViewById(R.id.hands_free_select_all).setVisibility(View.GONE);
            practiceButton.setVisibility(View.GONE);

            LayoutInflater inflter = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflter != null) {
                // Inflate the custom view
                View customView = inflter.inflate(R.layout.hands_free_no_subscription, null);

                if (customView != null) {

                    View unlockButton = customView.findViewById(R.id.locked_layout_button);
                    new ClickHelper(unlockButton, true).setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View view) {

                            openPaywall();
                            // The unlock path posts a NavigationEvent with code 33 and clears
                            // shouldRefresh, so the bottom navigation is not shown again when this
                            // view is destroyed.
                            shouldRefresh = false;
                            NavigationEvent navigationEvent = new NavigationEvent(33);
                            EventBus.getDefault().post(navigationEvent);

                            return false;
                        }
                    });

                    topContainer.addView(customView);
                }
            }
        }

        performanceTrace.stop();
    }

    /**
     * Removes the one-time hint view that refreshList added.
     */
    private boolean onGotItClicked(View customView, View view) {
        topContainer.removeView(customView);
        return false;
    }

    private boolean onBackButtonClicked(View view) {
        openPaywall();
        return false;
    }

    private boolean onCheckBoxTouched(View view, MotionEvent motionEvent) {
        checkBoxTouched = true;
        return false;
    }

    /**
     * Used by the back button and the hardware back key; it hands this fragment to
     * AppUtils.showFragmentWithAnimation.
     */
    public final void openPaywall() {
        AppUtils.showFragmentWithAnimation(getActivity(), this);
    }

    @Override
    public void onDestroyView() {
        // Both background tasks are cancelled so their callbacks do not run against a destroyed
        // view. The load task reference is cleared; the review task reference is kept.
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (reviewTask != null) {
            reviewTask.cancel(true);
        }

        if (contextRef.get() != null && shouldRefresh) {
            ((MainActivity) contextRef.get()).showBottomNavigation();
        }
    }

    private void startLoadTask() {
        loadTask = new LoadDataTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reacts only on ACTION_UP, so one press triggers one call, and returns true to consume it.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            openPaywall();
            return true;
        }
        return false;
    }

    /**
     * Sets every topic and subtopic to state 1 or 0, redraws all rows, then lets updateCounts
     * recompute the total. The flag is cleared on every call, so the next change made in code is
     * ignored.
     */
    private void onSelectAllChanged(CompoundButton compoundButton, boolean isChecked) {
        if (checkBoxTouched) {
            if (displayItems != null && displayItems.size() > 0) {
                for (ProgressItem item : displayItems) {
                    item.setState(isChecked ? 1 : 0);
                    if (item.getChildren() != null && item.getChildren().size() > 0) {
                        for (ProgressItem check : item.getChildren()) {
                            check.setState(isChecked ? 1 : 0);
                        }
                    }
                }

                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            updateCounts();
            // The label shows the opposite action of the current state: after checking it offers
            // deselect-all.
            selectAllText.setText(!isChecked ? contextRef.get().getString(R.string.h_f_s_a_s) : contextRef.get().getString(R.string.h_f_d_a_s));
        }

        checkBoxTouched = false;
    }

    /**
     * Loads the distinct ids marked known for the current learning language from progressWords or
     * progressPhrases, depending on appId. An empty or null cursor leaves an empty list.
     */
    public final void loadKnownIds() {
        int languageId = AppUtils.getLanguageId2(getActivity());
        knownIds = new ArrayList<>();
        Cursor cursor = LanguageUserDatabase.getUserInstance(getActivity()).rawQuery("Select Distinct p_WP_ID from " + ((appId == 2) ? "progressWords" : "progressPhrases") + " where languageID = " + languageId + " and isKnow = 1");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    knownIds.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
    }

    /**
     * Disabled means 60% alpha, plus a counts text with "0" items and "0" time.
     */
    public final void setPracticeEnabled(boolean enabled) {
        if (practiceButton != null) {
            practiceButton.setEnabled(enabled);
            if (enabled) {
                practiceButton.setAlpha(1f);
            } else {
                practiceButton.setAlpha(0.6f);

                if (countsText != null) {
                    countsText.setText((appId == 2) ?
                            contextRef.get().getString(R.string.h_f_w_t_b, "0", "0") :
                            contextRef.get().getString(R.string.h_f_p_t_b, "0", "0"));
                }
            }

        }
    }


    /**
     * Builds the four topic lists for the current display language. It needs settings to be set,
     * which restartLoad does before it starts the task. Returns early with the lists untouched
     * when there is no context, no database, or no topic rows.
     */
    public final void loadTopics() {
        if (contextRef.get() == null) {
            return;
        }

        BaseDatabase database = AppUtils.getDatabaseForApp(contextRef.get(), appId);
        if (database == null) {
            return;
        }

        String query = "Select top.TopicID, tr.LanguageTranslation from (Select TopicID, OrderID from Topics where " +
                "TopicID in (Select TopicID from Topics order by OrderID) ) as top Join TopicTranslations as tr on " +
                "tr.LanguageID = " + AppUtils.getCurrentIndex(contextRef.get()) + " and top.TopicID = tr.TopicID";
        Cursor topicsCursor = database.rawQuery(query);

        if (topicsCursor != null) {
            if (topicsCursor.getCount() > 0) {
                int langId = AppUtils.getCurrentIndex(contextRef.get());
                int sourceId = AppUtils.getLanguageId2(contextRef.get());

                // hide adult subtopics when the settings ask for it
                String adultContentFilter = settings.getChannelId() == 1 ? "and c.Adult != 1" : " ";

                // Translation databases are named by prefix plus language index; for example, with
                // appId 2 and display language 3 the source table is Words_3. Both are attached so
                // queries can use them as schema prefixes.
                String wp_id = (appId == 2) ?
                        "Words_" :
                        "Phrases_";

                String column = (appId == 2) ? "WordID" : "PhraseID";
                String table = (appId == 2) ? "WordTranslations" : "PhraseTranslations";


                String langFromTable = wp_id + langId;
                String langToTable = wp_id + sourceId;

                String filterTable = appId == 2 ? "Words" : "Phrases";


                // Comma-separated level ids pasted into IN (...) clauses, so only groups from
                // unlocked levels are taken.
                String languageIDs = new LevelStates(contextRef.get()).getUnlockedLevelIds(appId);

                database.attachDatabase(contextRef.get(), langFromTable);
                database.attachDatabase(contextRef.get(), langToTable);

                topics = new ArrayList<>();
                perfectTopics = new ArrayList<>();
                weakTopics = new ArrayList<>();
                knownTopics = new ArrayList<>();

                topicsCursor.moveToFirst();

                while (!topicsCursor.isAfterLast()) {
                    int id = topicsCursor.getInt(0);
                    String title = topicsCursor.getString(1);

                    // Four parallel Topic objects share id and title; each gets its own subtopic
                    // list below.
                    Topic topic = new Topic(id, title);
                    Topic perfectTopic = new Topic(id, title);
                    Topic weakTopic = new Topic(id, title);
                    Topic knownTopic = new Topic(id, title);

                    // Keeps only subtopics of this topic in unlocked levels where the
                    // Presentations subquery, limited to item ids in both attached translation
                    // tables, is non-zero. Rows are joined to their translation in the display
                    // language and ordered by Subtopics.OrderID.
                    query = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID " +
                            "from Groups where TopicID = " + id + " and LevelID in (" + languageIDs +") and " +
                            "(Select " + column + " from Presentations where PresentationID in " +
                            "(Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where " +
                            "LevelID in (" + languageIDs + ") and TopicID = " + id + ")) and " + column + " in" +
                            " (Select " + column + " from " + langFromTable + "." + table + ")" + " and " + column + " in" +
                            " (Select " + column + " from " + langToTable + "." + table + ")" + ") != 0 " +
                            "group by SubtopicID) as sub Join SubtopicTranslations as tr on " +
                            "LanguageID = " + langId + " and sub.SubtopicID = tr.SubtopicID " +
                            "Join Subtopics as c on c.SubtopicID = sub.SubtopicID " +
                            adultContentFilter +
                            " order by c.OrderID";
                    Cursor cursor = database.rawQuery(query);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            ArrayList<Topic.Subtopic> subtopics = new ArrayList<>();
                            ArrayList<Topic.Subtopic> perfectSubs = new ArrayList<>();
                            ArrayList<Topic.Subtopic> weakSubs = new ArrayList<>();
                            ArrayList<Topic.Subtopic> knownSubs = new ArrayList<>();

                            // For words, the extra join on Images keeps only presentations whose
                            // ImageID matches a row there.
                            String filterQuery = appId == 2 ? " Join Images as b on b.ImageID = a.ImageID " : " ";

                            // hide adult words when the settings ask for it
                            String wordAdultFilter = settings.getChannelId() == 1 ? " and w.Adult = 0 " : " ";

                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                int subId = cursor.getInt(0);
                                String subTitle = cursor.getString(1);

                                ArrayList<Integer> items = new ArrayList<>();
                                ArrayList<Integer> perfectItems = new ArrayList<>();
                                ArrayList<Integer> weakItems = new ArrayList<>();
                                ArrayList<Integer> knownItems = new ArrayList<>();

                                // Selects this subtopic's item ids in unlocked levels, joined to
                                // the base Words or Phrases table and to both translation tables,
                                // ordered by GroupRelations.OrderID. The join to GroupRelations
                                // can repeat an id when it sits in more than one relation row.
                                query = "Select " + "a." + column + ", " + "a.ImageID, " + "a.PresentationID " +
                                        "from (Select " + column + ", ImageID, PresentationID from Presentations " +
                                        "where PresentationID in (Select PresentationID from GroupRelations where " +
                                        "GroupID in (Select GroupID from Groups where LevelID in (" + languageIDs + ") " +
                                        "and TopicID =  " + id + " and SubtopicID = " + subId + "))) " + "as a " +
                                        filterQuery +
                                        "Join GroupRelations as c on a.PresentationID = c.PresentationID " +
                                        "Join " + filterTable + " as w Join " + langFromTable + "." + table + " as q " +
                                        "Join " + langToTable + "." + table + " as z " +
                                        "on a." + column + " = w." + column + " and " + "a." + column + " = q." + column + " " +
                                        "and a." + column + " = z." + column +
                                        wordAdultFilter +
                                        " order by c.OrderID";
                                Cursor wordsCursor = database.rawQuery(query);

                                if (wordsCursor != null) {
                                    if (wordsCursor.getCount() > 0) {
                                        wordsCursor.moveToFirst();

                                        while (!wordsCursor.isAfterLast()) {
                                            int tmpId = wordsCursor.getInt(0);
                                            items.add(tmpId);

                                            // Each id goes into the full list and, separately,
                                            // into the perfect, weak and favorite lists by
                                            // membership. Null source lists skip that category.
                                            if (perfectIds != null && perfectIds.contains(tmpId)) {
                                                perfectItems.add(tmpId);
                                            }
                                            if (partialIds != null && partialIds.contains(tmpId)) {
                                                weakItems.add(tmpId);
                                            }

                                            if (filterIds != null && filterIds.contains(tmpId)) {
                                                knownItems.add(tmpId);
                                            }

                                            wordsCursor.moveToNext();
                                        }
                                    }
                                    wordsCursor.close();
                                }


                                // The full list always gets the subtopic, even if it has no items;
                                // the filtered lists get it only when non-empty.
                                subtopics.add(new Topic.Subtopic(subId, subTitle, items));

                                if (perfectItems.size() > 0) {
                                    perfectSubs.add(new Topic.Subtopic(subId, subTitle, perfectItems));
                                }
                                if (weakItems.size() > 0) {
                                    weakSubs.add(new Topic.Subtopic(subId, subTitle, weakItems));
                                }

                                if (knownItems.size() > 0) {
                                    knownSubs.add(new Topic.Subtopic(subId, subTitle, knownItems));
                                }

                                cursor.moveToNext();
                            }

                            // add subtopics to topic
                            topic.setSubtopics(subtopics);
                            if (perfectSubs.size() > 0) {
                                perfectTopic.setSubtopics(perfectSubs);
                            }

                            if (weakSubs.size() > 0) {
                                weakTopic.setSubtopics(weakSubs);
                            }
                            if (knownSubs.size() > 0) {
                                knownTopic.setSubtopics(knownSubs);
                            }
                        }
                        cursor.close();
                    }

                    // Every topic row is added to topics, including those with no subtopics;
                    // buildDisplayItems skips those later.
                    topics.add(topic);
                    if (perfectTopic.getSubtopics() != null && perfectTopic.getSubtopics().size() > 0) {
                        perfectTopics.add(perfectTopic);
                    }
                    if (weakTopic.getSubtopics() != null && weakTopic.getSubtopics().size() > 0) {
                        weakTopics.add(weakTopic);
                    }
                    if (knownTopic.getSubtopics() != null && knownTopic.getSubtopics().size() > 0) {
                        knownTopics.add(knownTopic);
                    }

                    topicsCursor.moveToNext();
                }
            }

            topicsCursor.close();
        }
    }

    public final void loadFilterIds() {
        // Refreshed on each load, so favorites changed elsewhere show up after the next
        // restartLoad.
        filterIds = new FavoritesRepository(contextRef.get()).findFavoriteIds(appId);
    }

    public final ArrayList<Topic> getTopicsForFilter() {


        switch (filterType) {
            case 1:
                return topics;
            case 2:
                return weakTopics;
            case 3:
                return perfectTopics;
            case 4:
                return knownTopics;
        }

        // Unknown filter values fall back to the full topic list.
        return topics;
    }

    /**
     * The banner always lives at index 0 of topContainer. An old banner is removed before a new
     * one is added, and filter 1 shows none.
     */
    public final void addFilterBanner() {

        if (filterBannerShown) {
            if (topContainer.getChildCount() > 0) {
                topContainer.removeViewAt(0);
            }
            filterBannerShown = false;
        }

        if (filterType != 1) {
            filterBannerShown = true;
            LayoutInflater inflter = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflter != null) {
                // Inflate the custom view
                View customView = inflter.inflate(R.layout.hands_free_filter_applied, null);
                TextView message = customView.findViewById(R.id.filter_applied_text);
                message.setText(getFilterLabel());
                customView.findViewById(R.id.filter_applied_close).setOnClickListener(this::onFilterCloseClicked);

                topContainer.addView(customView, 0);
            }
        }
    }

    /**
     * The flag is cleared first so the refreshList inside clearFilter does not remove another
     * child at index 0. clearFilter is posted, so it runs after this click has been handled.
     */
    private void onFilterCloseClicked(View view) {
        filterBannerShown = false;
        topContainer.post(this::clearFilter);
    }

    /**
     * Resets to filter 1, saves it so later loads keep it, rebuilds the list and shows the
     * select-all box as unchecked.
     */
    private void clearFilter() {
        topContainer.removeViewAt(0);

        filterType = 1;
        AppPreferences.setHandsFreeFilter(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()), appId, filterType);
        refreshList();
        selectAllCheckBox.setChecked(false);
        selectAllText.setText(contextRef.get().getString(R.string.h_f_s_a_s));
    }

    /**
     * Turns the selected ids into LoadParams through AppUtils.toIntArrayList and loads questions
     * with game type 9. The progress dialog appears only if loading takes over 500 ms.
     */
    public final void startReview() {
        ArrayList<int[]> ids = AppUtils.toIntArrayList(appId, getSelectedWords());
        LoadParams param = new LoadParams(appId, ids);

        DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        progressDialog.showDelayed(contextRef.get(), 500);


        reviewTask = new QuestionLoadTask(contextRef.get(), 9, AppUtils.getLanguageId2(contextRef.get()), AppUtils.getCurrentIndex(contextRef.get()));
        reviewTask.setListener(new QuestionLoadTask.OnQuestionsLoadedListener() {
            @Override
            public void onQuestionsLoaded(ArrayList<WordItem> questions) {
                progressDialog.dismiss();
                // The activity starts only if questions arrived and the fragment is still
                // attached. It is launched for a result with request code 777.
                if (questions != null && isAdded()) {
                    Intent myIntent = new Intent(contextRef.get(), wpActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("reviewAppID", appId);
                    bundle.putInt("gameTypeFlag", 9);
                    bundle.putParcelable("listWordsID", new WordListParcel(questions));
                    bundle.putInt("reviewType", REVIEW_WORD_LIST);
                    myIntent.putExtras(bundle);

                    startActivityForResult(myIntent, 777);
                }
            }
        });
        reviewTask.execute(param);
    }

    /**
     * Finds every item with any progress row for the learning language and sorts it by its
     * ProgressTask score ratio: below 1.0 goes into partialIds and exactly 1.0 into perfectIds. If
     * there are no rows, both lists keep their previous values, which may be null.
     */
    public final void loadPerformance() {

        int currentIndex = AppUtils.getLanguageId2(getActivity());
        ArrayList<Integer> idsString = new ArrayList<>();

        String table = (appId == 2) ? "progressWords" : "progressPhrases";
        String query = "Select Distinct p_WP_ID from " + table + " where languageID = " + currentIndex;
        Cursor cursor = LanguageUserDatabase.getUserInstance(getActivity()).rawQuery(query);
        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    idsString.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        if (!idsString.isEmpty()) {
            partialIds = new ArrayList<>();
            perfectIds = new ArrayList<>();
            ProgressTask task = new ProgressTask(getActivity(), currentIndex);

            for (Integer p_wp_id : idsString) {
                ScoreResult score = task.computeScore(p_wp_id, appId);
                if (score.getRatio() < 1.0f) {
                    partialIds.add(p_wp_id);
                } else {
                    if (score.getRatio() == 1.0f) {
                        perfectIds.add(p_wp_id);
                    }
                }
            }
        }
    }

    /**
     * Returns the banner text for filters 2 to 4, and an empty string for 1 or unknown values.
     */
    public final String getFilterLabel() {

        String label = "";
        switch (filterType) {
            case 1:
                break;
            case 4:
                label = contextRef.get().getString(R.string.h_f_s_i1_e);
                break;
            case 2:
                label = contextRef.get().getString(R.string.h_f_s_i1_c);
                break;
            case 3:
                label = contextRef.get().getString(R.string.h_f_s_i1_d);
                break;
        }

        return label;
    }

    /**
     * Takes word strings only from children with a non-zero state; parent states are not read, so
     * a topic contributes only through its ticked subtopics.
     */
    public final String[] getSelectedWords() {

        ArrayList<String> items = new ArrayList<>();
        if (displayItems != null && !displayItems.isEmpty()) {
            for (ProgressItem item : displayItems) {
                if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                    for (ProgressItem check : item.getChildren()) {
                        if (check.getState() != 0) {
                            items.addAll(check.getWords());
                        }
                    }
                }
            }
        }

        return items.toArray(new String[0]);
    }

    /**
     * Reads ParamID2 of descriptor 1 for this appId and language from CoursesDatabase, taking the
     * first row. Returns 0 when there is no database or no row.
     */
    public final int getParamId(int langId) {
        CoursesDatabase database = CoursesDatabase.getInstance(contextRef.get());
        int paramId = 0;
        if (database != null) {

            String query = "Select ParamID2 from LanguageDescriptors where AppID = " + appId + " and DescriptorID = 1 and LanguageID = " + langId;
            Cursor cursor = database.query(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    paramId = cursor.getInt(0);
                }

                cursor.close();
            }
        }

        return paramId;
    }


    /**
     * Turns topics into ProgressItem rows: one parent per topic with at least one subtopic, and
     * one child per subtopic, all starting at state 0. Drawables are looked up by name; for
     * example, topic 12 with appId 2 uses d_words_top_12.
     */
    public final ArrayList<ProgressItem> buildDisplayItems(ArrayList<Topic> input) {

        includeKnown = AppUtils.isAvailableForType(getActivity(), appId);
        ArrayList<ProgressItem> output = new ArrayList<>();
        if (input != null) {

            for (Topic topic : input) {
                if (topic.getSubtopics() != null && topic.getSubtopics().size() > 0) {
                    int id = topic.getId();
                    String title = topic.getTitle();

                    String drawable = id + "";
                    String prefix = appId == 2 ? "d_words_top_" : "d_ph_top_";

                    int drawableId = AppUtils.getDrawableId(contextRef.get(), prefix + drawable);

                    int count = 0;

                    ArrayList<ProgressItem> children = new ArrayList<>();
                    for (Topic.Subtopic subtopic : topic.getSubtopics()) {

                        // When known items are to be left out, each subtopic's ids are reduced to
                        // unknown ones and counted. For example, ids [5, 7, 9] with knownIds [7]
                        // become [5, 9] and add 2 to the topic count. This replaces the subtopic's
                        // list, which is why refreshList passes clones.
                        if (!includeKnown && !knownIds.isEmpty()) {
                            ArrayList<Integer> unknownWordIds = new ArrayList<>();
                            for (Integer w_id : subtopic.getWordIds()) {
                                if (!knownIds.contains(w_id)) {
                                    unknownWordIds.add(w_id);
                                    count++;
                                }
                            }
                            subtopic.setWordIds(unknownWordIds);

                        } else {
                            count += subtopic.getWordIds().size();
                        }


                        int subId = subtopic.getId();
                        String subTitle = subtopic.getTitle();
                        String subDrawable = subId + "";
                        String subPrefix = appId == 2 ? "d_words_sub_" : "d_ph_sub_";
                        int subDrawableId = AppUtils.getDrawableId(contextRef.get(), subPrefix + subDrawable);

                        // The child count reads the list after any known-id removal, so parent and
                        // child counts agree.
                        int subCount = subtopic.getWordIds().size();

                        ProgressItem child = new ProgressItem(subId, subTitle, subDrawableId, subCount, 0, toStringList(subtopic.getWordIds()));
                        children.add(child);
                    }

                    ProgressItem item = new ProgressItem(id, title, drawableId, count, 0, false, children);
                    output.add(item);
                }

            }

        }

        return output;
    }

    /**
     * Turns ids into decimal strings, e.g. [5, 9] becomes ["5", "9"]. A null or empty input gives
     * an empty list.
     */
    public final ArrayList<String> toStringList(ArrayList<Integer> wordIds) {

        ArrayList<String> output = new ArrayList<>();
        if (wordIds != null && wordIds.size() > 0) {
            for (Integer id : wordIds) {
                output.add(id + "");
            }
        }

        return output;
    }

    /**
     * Rebuilds the whole list on the main thread from the chosen topic list: banners, visibility,
     * a fresh adapter with its callbacks, and the restored scroll state. Any earlier selection is
     * lost because every row starts at state 0.
     */
    public final void refreshList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(contextRef.get()));

        if (displayItems != null && displayItems.size() > 0) {
            displayItems.clear();
        }

        ArrayList<Topic> filtered = getTopicsForFilter();

        // Clones from Topic.clone are passed on so buildDisplayItems does not work on the stored
        // topic lists.
        ArrayList<Topic> deepCopy = new ArrayList<>();
        if (filtered != null) {
            for (Topic topic : filtered) {
                deepCopy.add(topic.clone());
            }
        }


        displayItems = buildDisplayItems(deepCopy);

        addFilterBanner();

        if (displayItems.size() > 0) {

            addLevelWarning();
            // The hint is shown only once: the viewed flag is saved as soon as the hint view is
            // inflated.
            if (!AppPreferences.isHandsFreeViewed(contextRef.get())) {
                if (topContainer != null) {
                    LayoutInflater inflter = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflter != null) {
                        // Inflate the custom view
                        View customView = inflter.inflate(R.layout.hands_free_hint, null);
                        if (customView != null) {
                            AppPreferences.setHandsFreeViewed(contextRef.get(), true);
                            LinearLayout gotItButton = customView.findViewById(R.id.gotItBtn);
                            if (gotItButton != null) {
                                new ClickHelper(gotItButton, true).setClickListener(view -> onGotItClicked(customView, view));
                            }
                            topContainer.addView(customView);
                        }
                    }
                }
            }

            contentContainer.setVisibility(View.VISIBLE);
            noContentContainer.setVisibility(View.GONE);

            TopicListAdapter adapter = new TopicListAdapter(contextRef.get(), appId, displayItems);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new TopicListAdapter.ListenerCallback() {
                @Override
                public boolean onTopicExpanded(int position, boolean expanded) {
                    // Adapter positions match displayItems indexes because the adapter is built
                    // from this same list.
                    displayItems.get(position).setExpanded(expanded);
                    return false;
                }

                // A topic tick sets the parent and every child with a non-zero count to the new
                // state; empty subtopics stay unticked and so add nothing in getSelectedWords.
                @Override
                public boolean onSubtopicChecked(int position, int checkState) {
                    displayItems.get(position).setState(checkState);
                    for (int i = 0; i < displayItems.get(position).getChildren().size(); i++) {
                        if (displayItems.get(position).getChildren().get(i).getCount() > 0) {
                            displayItems.get(position).getChildren().get(i).setState(checkState);
                        }
                    }

                    updateCounts();
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(position);
                    }
                    return false;
                }

                @Override
                public boolean onSubtopicStateChanged(int parentIndex, int position, int checkState) {

                    // Works out the parent state from its children: 0 none, 1 all, 2 some. The
                    // loop stops once both a ticked and an unticked child are seen. For example,
                    // with three children of which one is ticked and a parent at 0, the parent
                    // becomes 2; if that child is unticked again, the parent is reset to 0.
                    displayItems.get(parentIndex).getChildren().get(position).setState(checkState);

                    boolean allSelected = true, anySelected = false;
                    for (int i = 0; i < displayItems.get(parentIndex).getChildren().size(); i++) {
                        if (displayItems.get(parentIndex).getChildren().get(i).getState() == 0) {
                            allSelected = false;
                        } else {
                            anySelected = true;
                        }

                        if (!allSelected && anySelected) {
                            break;
                        }
                    }

                    // From state 0 the parent can only move up to 1 or 2, and with no ticked child
                    // it stays at 0. From 1 or 2 all three outcomes are possible.
                    if (displayItems.get(parentIndex).getState() != 1 && displayItems.get(parentIndex).getState() != 2) {

                        if (displayItems.get(parentIndex).getState() == 2 || displayItems.get(parentIndex).getState() == 0) {
                            if (allSelected) {
                                displayItems.get(parentIndex).setState(1);
                            } else if (anySelected) {
                                displayItems.get(parentIndex).setState(2);
                            }
                        }
                    } else {
                        if (!allSelected && !anySelected) {
                            displayItems.get(parentIndex).setState(0);
                        } else if (allSelected) {
                            displayItems.get(parentIndex).setState(1);
                        } else {
                            if (displayItems.get(parentIndex).getState() != 2) {
                                displayItems.get(parentIndex).setState(2);
                            }

                        }
                    }

                    updateCounts();
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(parentIndex);
                    }

                    return false;
                }
            });

            if (savedLayoutState != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
            }

        } else {
            contentContainer.setVisibility(View.GONE);
            noContentContainer.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Counts selected items and updates the button, time text and select-all box. A parent at
     * state 1 adds its whole count; otherwise it adds its ticked children's counts and stops the
     * list counting as all selected.
     */
    public final void updateCounts() {
        int count = 0;
        int isAllSelected = 1;
        if (displayItems != null && !displayItems.isEmpty()) {
            for (ProgressItem item : displayItems) {
                if (item.getState() == 1) {
                    count += item.getCount();
                } else {
                    if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                        for (ProgressItem check : item.getChildren()) {
                            if (check.getState() != 0) {
                                count += check.getCount();
                            }
                        }
                    }
                    isAllSelected = 0;
                }
            }
        }

        if (count > 0) {
            setPracticeEnabled(true);
            String counts = String.valueOf(count);

            // Duration in seconds is (count × time per item + count × pause) × 2, with 1 for words
            // and 2 for phrases. For example, 10 words with pause 3 give (10 + 30) × 2 = 80, shown
            // as 01:20.
            int duration = Math.round((count * (appId == 2 ? 1 : 2) + count * AppPreferences.getHandsFreePause(getActivity(), AppUtils.getLanguageId2(getActivity()), appId)) * 2f);
            String time = DateUtils.formatElapsedTime((long) (duration));

            countsText.setText((appId == 2) ?
                    contextRef.get().getString(R.string.h_f_w_t_b, counts, String.valueOf(time)) :
                    contextRef.get().getString(R.string.h_f_p_t_b, counts, String.valueOf(time)));

        } else {
            setPracticeEnabled(false);
        }

        // Select-all shows as checked only when something is selected and every topic is at state
        // 1; an empty list counts 0 and stays unchecked.
        if (count > 0 && isAllSelected == 1) {
            selectAllCheckBox.setChecked(true);
            selectAllText.setText(contextRef.get().getString(R.string.h_f_d_a_s));
        } else {
            selectAllCheckBox.setChecked(false);
            selectAllText.setText(contextRef.get().getString(R.string.h_f_s_a_s));
        }
    }

    /**
     * Reloads settings, cancels any running load and starts a new LoadDataTask after 300 ms on a
     * Handler made for the calling thread.
     */
    public final void restartLoad() {
        settings = AppPreferences.getSettingsForCurrentUser(contextRef.get());
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        new Handler().postDelayed(this::startLoadTask, 300);
    }


    /**
     * Closes the dialog only if showProgress ever created one.
     */
    public final void hideProgress() {
        if (progressHelper != null && contextRef.get() != null) {
            progressHelper.dismiss();
        }

    }

    /**
     * Creates one DelayedProgressDialog lazily and reuses it for later loads.
     */
    public final void showProgress() {

        if (contextRef.get() != null) {
            if (progressHelper == null) {
                progressHelper = new DelayedProgressDialog();
            }
            progressHelper.show2(contextRef.get());
        }
    }

    /**
     * Shows a warning when the display language's parameter is lower than the learning language's,
     * listing completed levels from LevelStates. Nothing is added if that list is empty, and
     * warningShown is set either way, so the check runs once per view.
     */
    public final void addLevelWarning() {
        if (!warningShown) {
            int sourceLevel = getParamId(AppUtils.getCurrentIndex(contextRef.get()));
            boolean levelTooLow = sourceLevel < getParamId(AppUtils.getLanguageId2(contextRef.get()));

            if (levelTooLow) {
                LayoutInflater inflter = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflter != null) {
                    // Inflate the custom view
                    View customView = inflter.inflate(R.layout.hands_free_level_warning, null);
                    if (customView != null) {
                        TextView warningText = customView.findViewById(R.id.warningTitleTxt);

                        LevelStates levelStates = new LevelStates(contextRef.get());
                        String levelText = levelStates.buildCompletedLevelList(appId, sourceLevel);
                        if (levelText != null && !levelText.isEmpty()) {
                            warningText.setText(contextRef.get().getString(R.string.h_f_l_w_t, levelText));
                            topContainer.addView(customView);
                        }
                    }
                }
            }

            warningShown = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the bottom navigation while this screen is in front; onDestroyView shows it again.
        if (contextRef.get() != null) {
            ((MainActivity) contextRef.get()).hideBottomNavigation();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Records the current scroll position so a later refreshList restores it rather than
            // jumping to the top.
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        if (getView() != null) {
            // The root view must be focusable and focused for the key listener to receive the back
            // key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(this::onBackKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("appId", appId);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedInstanceState.putParcelable("recyclerView", recyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from start to stop only, so events that come while the fragment is stopped
        // are not delivered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Setting setting) {
        if (setting == null || setting.getValue() != 1) {
            return;
        }

        int newFilterType = AppPreferences.getHandsFreeFilter(contextRef.get(), AppUtils.getLanguageId2(contextRef.get()), appId);

        if (filterType != newFilterType || includeKnown != AppUtils.isAvailableForType(getActivity(), appId)) {
            filterType = newFilterType;
            refreshList();
        }
        updateCounts();
    }
}
