/*
 * Shows a phrase list in a RecyclerView that can be searched by text and narrowed by filter
 * groups. The full list is loaded lazily on a plain thread once the page is visible or filter mode
 * is on. After that, each query change runs searchPhrases on a LoadPhrasesTask, which applies the
 * active filter groups, then matches and sorts, and binds the result to the adapter. Filter option
 * counts come from FilterTask, which calls buildFilterResult and posts a GroupList. When a query
 * only extends the previous one, needsRefresh makes the search narrow cachedPhrases instead of
 * allPhrases, and results, loading, scroll and selection states are reported through EventBus
 * events.
 */
package search;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.search.SearchPhrasesAdapter;
import app.model4.GameTuning;
import app.stats.search.ListedScoredEntry;
import app.events.ActionEvent;
import app.model3.GroupList;
import app.model3.IndexedIntList;
import app.model3.Marker;
import app.model3.Range;
import app.model3.SerializableGroupList;
import app.model3.Span;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ConfigFactory;

public class SearchPhraseFragment extends SearchFragment {

    /**
     * Set in onViewCreated and null until then, so loadPhrasesIfNeeded does nothing when
     * setMenuVisibility arrives before the view exists.
     */
    public Activity activity;
    public SearchPhrasesAdapter adapter;
    public RecyclerView recyclerView;
    public LottieAnimationView loadingView;
    /**
     * Started in onViewCreated and stopped in applyPhrases, so it spans from view creation to the
     * moment the loaded list is applied.
     */
    public Trace searchTrace;

    /**
     * Trimmed query from onSearchTextChanged. It stays null until the first change, and
     * applyPhrases takes null to mean show the full list without searching.
     */
    public String searchText;
    /**
     * Mirrors the value last passed to setMenuVisibility. It gates the lazy load and is handed to
     * the adapter with each data set.
     */
    public boolean menuVisible;

    /**
     * Result of the last LoadPhrasesTask. When needsRefresh is set and this list is non-empty, the
     * next search starts from it instead of allPhrases; the filter helpers set it to null whenever
     * they return entries.
     */
    public ArrayList<ListedScoredEntry> cachedPhrases;
    /**
     * Full phrase list, replaced from the loader thread in loadPhrasesInBackground and read by
     * every search and every filter count.
     */
    public ArrayList<ListedScoredEntry> allPhrases;

    /**
     * Passed to searchAndScore for every entry; taken from AppUtils.hasNoPhraseSpaces for the
     * second language id.
     */
    public boolean useAlternateMatch;
    /**
     * Each string here is replaced by a space in the query before matching. This list comes from
     * the current index and removedWords from the second language id.
     */
    public ArrayList<String> removedSymbols;
    public ArrayList<String> removedWords;
    /**
     * Built in initViews as lambdas over the instance methods, so compareRelevance reads
     * searchText at the moment of sorting.
     */
    public Comparator<ListedScoredEntry> relevanceComparator;
    public Comparator<ListedScoredEntry> answerComparator;
    public Comparator<ListedScoredEntry> altTextComparator;
    /**
     * Set before the loader thread starts, so a second call to loadPhrasesIfNeeded does not start
     * another load; onViewCreated sets it back to false.
     */
    public boolean loadingInProgress = false;

    /**
     * Built on the first maybeShowAd call and reused after that.
     */
    public GameTuning pageSettings;

    // For AsyncTask to prevent memory leaks
    public static class LoadPhrasesTask extends AsyncTask<Void, Void, ArrayList<ListedScoredEntry>> {
        /**
         * The weak reference lets the fragment be collected while the task is still queued. Each
         * callback checks it and does nothing if the fragment is gone or being removed.
         */
        public final WeakReference<SearchPhraseFragment> fragmentRef;

        public LoadPhrasesTask(SearchPhraseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs on a pool thread and returns the filtered, matched and sorted list for the current
         * searchText. It returns null when the fragment is gone.
         */
        @Override
        public ArrayList<ListedScoredEntry> doInBackground(Void... voids) {
            SearchPhraseFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isRemoving()) {
                return fragment.searchPhrases(fragment.searchText);
            }
            return null;
        }

        /**
         * Runs on the UI thread. applyFilters cancels the previous task, and a cancelled AsyncTask
         * gets no onPostExecute, so only the latest search reaches this point.
         */
        @Override
        public void onPostExecute(ArrayList<ListedScoredEntry> result) {
            super.onPostExecute(result);
            SearchPhraseFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isRemoving()) {
                // The Range event carries the fragment type and the number of results.
                org.greenrobot.eventbus.EventBus.getDefault().post(new Range(fragment.fragmentType, result.size()));
                // Keeping the result lets the next, longer query narrow this list instead of
                // allPhrases.
                fragment.cachedPhrases = result;
                fragment.adapter.setData(result, fragment.searchText, fragment.menuVisible);
                // Setting the adapter again makes the RecyclerView lay out the new data from
                // scratch.
                fragment.recyclerView.setAdapter(fragment.adapter);
                fragment.maybeShowAd();
            }
        }
    }

    /**
     * Most recent search task. applyFilters cancels it before starting a new one.
     */
    public LoadPhrasesTask loadTask;

    // For AsyncTask to prevent memory leaks
    public static class FilterTask extends AsyncTask<SerializableGroupList, Void, GroupList> {
        /**
         * Uses the same weak-reference guard as LoadPhrasesTask. Only model[0] is used, and the
         * resulting GroupList is posted on the EventBus.
         */
        public final WeakReference<SearchPhraseFragment> fragmentRef;

        public FilterTask(SearchPhraseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public GroupList doInBackground(SerializableGroupList... model) {
            SearchPhraseFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isRemoving()) {
                return fragment.buildFilterResult(model[0]);
            }
            return null;
        }

        @Override
        public void onPostExecute(GroupList type) {
            super.onPostExecute(type);
            SearchPhraseFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isRemoving()) {
                org.greenrobot.eventbus.EventBus.getDefault().post(type);
            }
        }
    }
    /**
     * Most recent count task. onWordUpdate cancels it before starting a new one, so an older
     * result is never posted.
     */
    public FilterTask filterTask;

    public SearchPhraseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_phrase_fragment_layout, container, false);
        // Lays the whole view out right to left when the current language id is a right-to-left
        // one.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchTrace = com.google.firebase.perf.FirebasePerformance.getInstance().newTrace("SearchPhrases");
        searchTrace.start();

        activity = (Activity) getActivity();
        // Group id 3 marks this fragment's events and models. onWordUpdate accepts only models
        // with this id, and GroupList, IndexedIntList and loadProgressData also use 3.
        fragmentType = 3;
        searchText = null;
        menuVisible = false;
        removedSymbols = AppUtils.getMiddleSigns(activity, AppUtils.getCurrentIndex(getActivity()));
        removedWords = AppUtils.getMiddleSigns(activity, AppUtils.getLanguageId2(getActivity()));
        useAlternateMatch = AppUtils.hasNoPhraseSpaces(getActivity(), AppUtils.getLanguageId2(getActivity()));
        cachedPhrases = new ArrayList<>();
        allPhrases = new ArrayList<>();
        loadingInProgress = false;
        // initViews must come before loadPhrasesIfNeeded, because applyPhrases returns without
        // doing anything while adapter or recyclerView is still null.
        initViews(view);
      
        loadPhrasesIfNeeded();
    }

    /**
     * Loads only once the page is visible or the fragment is in filter mode. It is called from
     * onViewCreated and from every setMenuVisibility.
     */
    public final void loadPhrasesIfNeeded() {
        if ((menuVisible || filterActive) && !loadingInProgress && activity != null) {
            loadingInProgress = true;
            showLoading();
            // The load runs on a new plain thread, not on the AsyncTask pool, and its result comes
            // back through applyPhrases.
            new Thread(this::loadPhrasesInBackground).start();
        }
    }

  /**
   * Runs off the UI thread. It only fetches and stores allPhrases, then posts applyPhrases to the
   * UI thread, because the adapter and views may only be touched there.
   */
  private void loadPhrasesInBackground() {
        if (activity != null) {
            loadingInProgress = true;
            allPhrases = AppUtils.getPhraseSearchItems(activity);
            activity.runOnUiThread(this::applyPhrases);
        }
    }

    /**
     * Applies the freshly loaded list. With no query yet it binds allPhrases directly; otherwise
     * applyFilters reruns the current query on a LoadPhrasesTask whose result arrives later. The
     * spinner is hidden here in both cases.
     */
    private void applyPhrases() {
        if (activity == null || allPhrases == null || adapter == null || recyclerView == null) {
            return;
        }

        // wordMode holds the total phrase count, before any filter or query.
        wordMode = allPhrases.size();

        if (searchText == null) {
            adapter.setData(allPhrases, null, menuVisible);
            recyclerView.setAdapter(adapter);
            maybeShowAd();
        } else {
            applyFilters();
        }

        hideLoading();
        loadProgressData(3);
        searchTrace.stop();
    }

    /**
     * A page becoming visible is what starts the lazy load for a fragment that is not in filter
     * mode.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
        loadPhrasesIfNeeded();
    }

    /**
     * The adapter is set again in a 1 ms post, so it runs on a later turn of the main loop after
     * the configuration change is handled. The first visible position is captured beforehand and
     * restored afterwards, and maybeShowAd re-evaluates the filter view.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView != null && adapter != null) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (linearLayoutManager != null) {
                // Captured before the post, while the old layout is still in place.
                final int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setAdapter(adapter);
                        maybeShowAd();
                        recyclerView.scrollToPosition(firstVisible);
                    }
                }, 1);
            }
        }
    }

    /**
     * Handles only models whose group id equals fragmentType. Cancelling the previous FilterTask
     * means its onPostExecute never runs, so counts for an older model are not posted.
     */
    @Override
    public void onWordUpdate(SerializableGroupList model) {
        if (model.getGroupId() == fragmentType) {
            if (filterTask != null) {
                filterTask.cancel(true);
            }
            filterTask = new FilterTask(this);
            filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model);
        }
    }

    // Launches the search task
    @Override
    public void applyFilters() {
        // Cancel previous search if still running
        if (loadTask != null)
            loadTask.cancel(true);
        // Cancelling the previous task keeps a slow, older query from overwriting newer results,
        // since a cancelled AsyncTask skips onPostExecute.
        loadTask = new LoadPhrasesTask(this);
        // The pool executor lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs only in filter mode. The touch listener sets loaded before the checkbox toggles, so the
     * checked-change handler acts only on user taps; a change made in code just clears the flag.
     */
    public final void initCheckboxes(View view) {
        if (filterActive) {
            filterContainer = (LinearLayout) view.findViewById(R.id.select_all_container);
            selectAllCheckBox = (CheckBox) view.findViewById(R.id.handFreeCheckBox);
            emptyText = (TextView) view.findViewById(R.id.handFreeCheckBoxTxt);
            selectAllCheckBox.setOnTouchListener((v, event) -> onHandFreeTouch(v, event));
            selectAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onHandFreeCheckedChanged(buttonView, isChecked));
        }
    }

    /**
     * Order matters here: the layout manager is set before addScrollListener, which does nothing
     * without one. The adapter is built only when getActivity is non-null, and saved selectedIds
     * are copied into it.
     */
    public final void initViews(View view) {
        initCheckboxes(view);
        loadingView = view.findViewById(R.id.loadingLottie);
        // Loads the spinner animation from an asset file; showLoading and hideLoading start and
        // stop it.
        if(loadingView != null)  loadingView.setAnimation("pizza_loading.json");

        recyclerView = view.findViewById(R.id.search_phrase_recycle_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        addScrollListener();

        if (getActivity() != null) {
            adapter = new SearchPhrasesAdapter(getActivity(), filterActive);
            // Restore selected items
            if (selectedIds != null) {
                adapter.setFavouriteIds(selectedIds);
            }
        }

        // Each item selection in the adapter scrolls the list through onScrollToIndex.
        adapter.setSelectionListener(this::onScrollToIndex);

        relevanceComparator = (o1, o2) -> compareRelevance(o1, o2);
        answerComparator = (o1, o2) -> compareAnswer(o1, o2);
        altTextComparator = (o1, o2) -> compareAltText(o1, o2);
    }

    /**
     * When scrolling settles or stops, refreshList reports whether the end of the list is shown.
     */
    public final void addScrollListener() {
        if (recyclerView == null) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if ((newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) && adapter != null) {
                        refreshList();
                    }
                }
            });
        }
    }

    /**
     * Posts Marker(8) when the content is taller than the view and the last item is visible, and
     * Marker(0) otherwise. With 20 items and last visible position 19, 19 >= 19 gives Marker(8);
     * if all items fit on screen it is always Marker(0).
     */
    @Override
    public void refreshList() {
        if (recyclerView == null) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            int position = linearLayoutManager.findLastVisibleItemPosition();
            int count = adapter.getItemCount();
            if (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight()) {
                if (position >= count - 1) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Marker(8));
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Marker(0));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new Marker(0));
            }
        }
    }

    /**
     * Returns false so the checkbox still handles the touch and toggles.
     */
    private boolean onHandFreeTouch(View v, final MotionEvent event) {
        loaded = true;
        return false;
    }

    /**
     * Selects or clears all adapter items and swaps the label between two strings. loaded is reset
     * at the end in every case.
     */
    private void onHandFreeCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (loaded) {
            if (adapter != null) {
                if (isChecked) {
                    adapter.selectAll();
                } else {
                    adapter.clearSelection();
                }
            }

            emptyText.setText(isChecked ? getString(R.string.h_f_d_a_s) : getString(R.string.h_f_s_a_s));
        }
        loaded = false;
    }

    /**
     * Orders by length of the best match, shorter first, then by where searchText first appears in
     * it, earlier first, then by case-insensitive text. For query "bon", "bon" comes before
     * "bonjour"; of the same-length "abon" and "bona", "bona" (index 0) comes first. A best match
     * that does not contain searchText gets index -1 and sorts ahead of same-length ones that do.
     */
    private int compareRelevance(ListedScoredEntry word1, ListedScoredEntry word2) {
        int size1 = word1.getBestMatch().length();
        int size2 = word2.getBestMatch().length();
        if (size1 < size2) {
            return -1;
        } else if (size1 > size2) {
            return 1;
        } else {
            int index1 = word1.getBestMatch().indexOf(searchText);
            int index2 = word2.getBestMatch().indexOf(searchText);
            if (index1 > index2) {
                return 1;
            } else if (index1 < index2) {
                return -1;
            } else {
                return word1.getBestMatch().compareToIgnoreCase(word2.getBestMatch());
            }
        }
    }

    /**
     * Case-insensitive order by answer; used for sortOrder 1 when the query is empty.
     */
    public static int compareAnswer(ListedScoredEntry word1, ListedScoredEntry word2) {
        return word1.getAnswer().compareToIgnoreCase(word2.getAnswer());
    }

    /**
     * Case-insensitive order by title; used for sortOrder 0 when the query is empty.
     */
    public static int compareAltText(ListedScoredEntry word1, ListedScoredEntry word2) {
        return word1.getTitle().compareToIgnoreCase(word2.getTitle());
    }

    public final void showLoading() {
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.playAnimation();
        }
    }

    /**
     * Besides stopping the animation, it posts ActionEvent(103) on every call.
     */
    public final void hideLoading() {
        if(loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            loadingView.cancelAnimation();
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(103));
    }

    /**
     * Trims the query, records the previous one when the visible list's query gets shorter, sets
     * needsRefresh, and starts a new search. Going from "bonjour" to "bonj" passes "bonjour" to
     * AppUtils.addIfAbsent.
     */
    @Override
    public void onSearchTextChanged(String query) {
        query = query.trim();

        if (menuVisible && searchText != null && searchText.length() > query.length()) {
            AppUtils.addIfAbsent(activity, 3, searchText, false);
        }

        // True only when both texts are non-empty and the new one is strictly longer, as in "bon"
        // to "bonj". The new text must also start with the old one.
        needsRefresh = searchText != null && searchText.length() > 0 && query.length() > 0 && searchText.length() < query.length() && query.startsWith(searchText);
        searchText = query;

        // Each change starts a new search and cancels the one still running.
        applyFilters();
    }

    /**
     * Called with the position selected in the adapter, and ignores -1 and below. Positions more
     * than 10 items before the end scroll at once and refresh the adapter once scrolling stops;
     * positions nearer the end refresh first and scroll after a delay.
     */
    public final void onScrollToIndex(int position) {
        if (position > -1) {
            hideKeyboard();
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                private static final float MILLISECONDS_PER_INCH = 55f;

                // SNAP_TO_START aligns the target item with the top edge of the list.
                @Override
                public int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }

                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Returns the speed in milliseconds per pixel: 55 ms per inch divided by
                    // pixels per inch, so at 440 dpi it is 0.125 ms per pixel.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };

            if (adapter != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // With 50 items, position 30 gives 20 and takes the immediate path, while position
                // 45 gives 5 and takes the delayed one.
                int differenceToEnd = adapter.getItemCount() - position;
                if (differenceToEnd > 10) {
                    if (layoutManager != null) {
                        smoothScroller.setTargetPosition(position);
                        layoutManager.startSmoothScroll(smoothScroller);
                    }

                    // This check runs right after the scroll is started, so it holds only when the
                    // item is already first and fully on screen.
                    if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == position) {
                        adapter.notifyDataSetChanged();
                    } else {
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    // The listener removes itself, so only the idle state that
                                    // ends this scroll triggers the refresh and later scrolls do
                                    // not.
                                    recyclerView.removeOnScrollListener(this);

                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else {
                    adapter.notifyDataSetChanged();
                    // Waits 500 ms when the target item is selected and 350 ms otherwise before
                    // scrolling.
                    int index = adapter.isSelectedAt(position) ? 500 : 350;
                    new Handler().postDelayed(() -> scrollToPosition(layoutManager, smoothScroller, position), index);
                }
            }
        }
    }

    /**
     * Does nothing when there is no layout manager.
     */
    public static void scrollToPosition(LinearLayoutManager layoutManager, RecyclerView.SmoothScroller smoothScroller, int position) {
        if (layoutManager != null) {
            smoothScroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Posts a copy of the adapter's favourite ids with group 3. Nothing is posted when none are
     * selected.
     */
    public void postSelectedPhrases() {
        if (adapter != null) {
            ArrayList<Integer> selection = new ArrayList<>(adapter.getFavouriteIds());
            if (selection.size() > 0) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new IndexedIntList(3, selection));
            }
        }
    }

    /**
     * Runs only in filter mode. The filter view is reset when the list holds between 1 and
     * timeLimitMs minus the selected count items, and hidden otherwise; with timeLimitMs 100 and
     * 30 selected, 1 to 70 items reset it.
     */
    public final void maybeShowAd() {
        if (!filterActive) {
            return;
        }

        if (pageSettings == null) {
            pageSettings = new ConfigFactory().build(activity);
        }

        if (adapter != null && adapter.getItemCount() > 0 && adapter.getItemCount() <= pageSettings.timeLimitMs - getSelectedCount()) {
            resetFilterView();
        } else {
            hideFilterView();
        }
    }

    /*
     * FILTER METHODS
     * */
    public final GroupList buildFilterResult(SerializableGroupList model) {
        // For each option, counts the entries that pass every other active filter group and then
        // the option itself, so a count shows what choosing that option would give.
        // getPhrasesExcluding is recomputed only when the type differs from the previous item, so
        // consecutive items of one type share a base list.
        ArrayList<Span> model_items = new ArrayList<>();
        ArrayList<ListedScoredEntry> all_phrases = new ArrayList<>();
        ArrayList<ListedScoredEntry> filtered = getFilteredPhrases();
        int type = -1;
        ArrayList<Integer> sizeFilterItems = null;

        // Holds the selected size values when a size filter is active.
        if (hasFilter(5))
            sizeFilterItems = getFilterItems(5);

        for (int i = 0; i < model.getItems().size(); i++) {
            if (type != model.getItems().get(i).getType()) {
                type = model.getItems().get(i).getType();
                all_phrases = getPhrasesExcluding(type);
            }

            // A size option not currently selected is counted on getFilteredPhrases, which leaves
            // out the size group and also the level group (6). Every other option uses the list
            // that excludes only its own group.
            boolean sizeShouldBeFiltered =
                    (model.getItems().get(i).getType() == 5 &&
                            sizeFilterItems != null &&
                            !sizeFilterItems.contains(model.getItems().get(i).getValue()));

            if (sizeShouldBeFiltered) {
                // Use full filtered set (already excluding the size filter)
                model_items.add(buildFilterOption(model.getItems().get(i), filtered));
            } else {
                // Use all_phrases (already excluding this filter type)
                model_items.add(buildFilterOption(model.getItems().get(i), all_phrases));
            }
        }

        // FilterTask posts this list under group id 3.
        return new GroupList(3, model_items);
    }

    /**
     * Narrows a copy of the given list by this single option and returns the option with the count
     * added to its label, so "Level 2" with 14 matches becomes "Level 2 (14)". The given list is
     * not modified. A type the switch does not handle keeps the whole list, so its count is the
     * input size.
     */
    public final Span buildFilterOption(Span item, ArrayList<ListedScoredEntry> filtered) {
        ArrayList<ListedScoredEntry> item_phrases = new ArrayList<>(filtered);
        ArrayList<ListedScoredEntry> temp_phrases = new ArrayList<>();

        switch (item.getType()) {
            case 6:
                int level = item.getValue();
                for (ListedScoredEntry word : item_phrases) {
                    if (level == word.getLevel())
                        temp_phrases.add(word);
                }

                // Copy values, not reference
                item_phrases.clear();
                item_phrases = new ArrayList<>(temp_phrases);
                temp_phrases.clear();

                break;
            case 3:

                int progressLevel = item.getValue();
                for (ListedScoredEntry word : item_phrases) {

                    // Entries with no progressMap record, or any entry when progressMap is null,
                    // are never counted.
                    if (progressMap != null && progressMap.containsKey(word.getSortKey())) {
                        if (progressLevel == progressMap.get(word.getSortKey()))
                            temp_phrases.add(word);

                    }
                }

                // Copy values, not reference
                item_phrases.clear();
                item_phrases = new ArrayList<>(temp_phrases);
                temp_phrases.clear();

                break;
            case 2:
                int code = item.getValue();

                // With known ids, value 0 counts unknown entries and 1 counts known ones, while
                // any other value counts nothing. Without known ids, value 1 counts nothing and
                // every other value keeps the whole list.
                if (knownIds != null) {
                    for (ListedScoredEntry newWord : item_phrases) {
                        switch (code) {
                            // Words not yet known
                            case 0:
                                if (!knownIds.contains(newWord.getSortKey()))
                                    temp_phrases.add(newWord);
                                break;
                            // Known words setting
                            case 1:
                                if (knownIds.contains(newWord.getSortKey()))
                                    temp_phrases.add(newWord);
                                break;
                        }
                    }

                    // Copy values, not reference
                    item_phrases.clear();
                    item_phrases = new ArrayList<>(temp_phrases);
                    temp_phrases.clear();
                } else {
                    switch (code) {
                        // Known words setting
                        case 1:
                            item_phrases.clear();
                            break;
                    }
                }

                break;
            case 4:
                int iconLevel = item.getValue();
                for (ListedScoredEntry newWord : item_phrases) {
                    if (iconLevel == newWord.getWeight()) {
                        temp_phrases.add(newWord);
                    }
                }

                // Copy values, not reference
                item_phrases.clear();
                item_phrases = new ArrayList<>(temp_phrases);
                temp_phrases.clear();

                break;
            case 5:
                int sizeLevel = item.getValue();
                for (ListedScoredEntry newWord : item_phrases) {
                    if (sizeLevel == newWord.getLength()) {
                        temp_phrases.add(newWord);
                    }
                }

                // Copy values, not reference
                item_phrases.clear();
                item_phrases = new ArrayList<>(temp_phrases);
                temp_phrases.clear();

                break;
            case 8:
                int typeIndex = item.getValue();
                // Value -1 leaves the list unnarrowed.
                if (typeIndex != -1) {
                    for (ListedScoredEntry newWord : item_phrases) {
                        if (typeIndex == newWord.getSecondaryIndex()) {
                            temp_phrases.add(newWord);
                        }
                    }

                    // Copy values, not reference
                    item_phrases.clear();
                    item_phrases = new ArrayList<>(temp_phrases);
                    temp_phrases.clear();
                }

                break;
            case 9:
                ArrayList<Integer> types = new ArrayList<>();

                int itemType = item.getValue();

                // Value 1 keeps primary indexes 3, 4, 5 and 7, and value 2 keeps 1, 2, 6 and 8.
                // Any other value leaves types empty, so the list is not narrowed.
                switch (itemType) {
                    case 1:
                        types.add(3);
                        types.add(4);
                        types.add(5);
                        types.add(7);
                        break;

                    case 2:
                        types.add(1);
                        types.add(2);
                        types.add(6);
                        types.add(8);
                        break;
                }

                if (!types.isEmpty()) {
                    for (ListedScoredEntry newWord : item_phrases) {
                        if (types.contains(newWord.getPrimaryIndex())) {
                            temp_phrases.add(newWord);
                        }
                    }

                    // Copy values, not reference
                    item_phrases.clear();
                    item_phrases = new ArrayList<>(temp_phrases);
                    temp_phrases.clear();
                }

                break;
        }

        String new_text = item.getText() + " (" + item_phrases.size() + ")";

        return new Span(item.getType(), item.getValue(), new_text);
    }

    /**
     * Runs on a LoadPhrasesTask thread. It starts from cachedPhrases when needsRefresh is set and
     * the cache is non-empty, or else from allPhrases, applies each active filter group in turn,
     * then either matches the query or sorts the whole list.
     */
    public final ArrayList<ListedScoredEntry> searchPhrases(String word) {
        ArrayList<ListedScoredEntry> result = new ArrayList<>();
        ArrayList<ListedScoredEntry> current_list;

        ArrayList<ListedScoredEntry> cached = cachedPhrases;
        if (needsRefresh && cached != null && cached.size() > 0) {
            current_list = cached;
        } else {
            current_list = allPhrases;
        }

        // Working on a copy leaves the base list untouched.
        ArrayList<ListedScoredEntry> temp_list = new ArrayList<>(current_list);

        // Each active group narrows the output of the previous one, so groups combine as AND, and
        // within groups 3 to 6 any listed value matches. Groups 2, 8 and 9 use only their first
        // value.
        if (hasFilters()) {
            ArrayList<ListedScoredEntry> temp_temp_list = new ArrayList<>();

            int code;
            if (hasWordSelection()) {
                code = getFilterItems(2).get(0);
                if (knownIds != null) {
                    for (ListedScoredEntry newWord : temp_list) {
                        switch (code) {
                            // Words not yet known
                            case 0:
                                if (!knownIds.contains(newWord.getSortKey()))
                                    temp_temp_list.add(newWord);
                                break;
                            // Known words setting
                            case 1:
                                if (knownIds.contains(newWord.getSortKey()))
                                    temp_temp_list.add(newWord);
                                break;
                        }
                    }

                    // Copy values, not reference
                    temp_list.clear();
                    temp_list = new ArrayList<>(temp_temp_list);
                    temp_temp_list.clear();
                } else {
                    switch (code) {
                        // Known words setting
                        case 1:
                            temp_list.clear();
                            break;
                    }
                }
            }

            if (hasFilter(3)) {
                ArrayList<Integer> levels = getFilterItems(3);
                for (ListedScoredEntry newWord : temp_list) {

                    if (progressMap != null && progressMap.containsKey(newWord.getSortKey())) {
                        if (levels.contains(progressMap.get(newWord.getSortKey())))
                            temp_temp_list.add(newWord);
                    }

                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(4)) {
                ArrayList<Integer> levels = getFilterItems(4);
                for (ListedScoredEntry newWord : temp_list) {
                    if (levels.contains(newWord.getWeight())) {
                        temp_temp_list.add(newWord);
                    }
                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(5)) {
                ArrayList<Integer> levels = getFilterItems(5);
                for (ListedScoredEntry newWord : temp_list) {
                    if (levels.contains(newWord.getLength())) {
                        temp_temp_list.add(newWord);
                    }
                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(6)) {
                ArrayList<Integer> levels = getFilterItems(6);
                for (ListedScoredEntry newWord : temp_list) {
                    if (levels.contains(newWord.getLevel())) {
                        temp_temp_list.add(newWord);
                    }
                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(8)) {
                ArrayList<Integer> items = getFilterItems(8);
                int typeIndex = items != null && items.size() > 0 ? items.get(0) : -1;
                if (typeIndex != -1) {
                    for (ListedScoredEntry newWord : temp_list) {
                        if (typeIndex == newWord.getSecondaryIndex()) {
                            temp_temp_list.add(newWord);
                        }
                    }

                    // Copy values, not reference
                    temp_list.clear();
                    temp_list = new ArrayList<>(temp_temp_list);
                    temp_temp_list.clear();
                }
            }

            if (hasFilter(9)) {
                ArrayList<Integer> items = getFilterItems(9);
                ArrayList<Integer> types = new ArrayList<>(items);
                int itemIndex = types.size() > 0 && types.get(0) != -1 ? types.get(0) : -1;

                if (itemIndex != -1) {
                    int itemType = types.get(0);

                    // Clear in order to collect the correct indexes
                    types.clear();

                    switch (itemType) {
                        case 1:
                            types.add(3);
                            types.add(4);
                            types.add(5);
                            types.add(7);
                            break;

                        case 2:
                            types.add(1);
                            types.add(2);
                            types.add(6);
                            types.add(8);
                            break;
                    }

                    if (!types.isEmpty()) {
                        for (ListedScoredEntry newWord : temp_list) {
                            if (types.contains(newWord.getPrimaryIndex())) {
                                temp_temp_list.add(newWord);
                            }
                        }

                        // Copy values, not reference
                        temp_list.clear();
                        temp_list = new ArrayList<>(temp_temp_list);
                        temp_temp_list.clear();
                    }
                }
            }
        }

        // On the text path, search mode 1 in the user's settings turns on the alternative search
        // in searchAndScore.
        if (word != null && !word.isEmpty()) {
            int code = AppPreferences.getSettingsForCurrentUser(activity).getSearchMode();
            boolean useAlternativeSearch = code == 1;

            // With no candidates left, the query is not normalised and the result stays empty.
            if (temp_list.size() > 0) {
                // Each removed symbol and word is replaced as literal text. Every match becomes a
                // space and runs of spaces are then collapsed, so with "," removed "oui,,non"
                // becomes "oui non".
                // Leading or trailing spaces produced here are not trimmed.
                for (String amp : removedSymbols) {
                    word = word.replace(amp, " ");
                }
                for (String amp : removedWords) {
                    word = word.replace(amp, " ");
                }
                word = word.replaceAll(" +", " ");
                for (ListedScoredEntry entry : temp_list) {
                    // searchAndScore receives the normalised word, while compareRelevance compares
                    // against the raw searchText field.
                    if (entry.searchAndScore(word, useAlternativeSearch, useAlternateMatch, removedSymbols, removedWords)) {
                        result.add(entry);
                    }
                }
            }

            // Text results are always ordered by relevance, whatever sortOrder is.
            Collections.sort(result, relevanceComparator);
        } else {
            // For the case of an empty query string, all results should be shown
            if (temp_list.size() > 0) {
                result.addAll(temp_list);
                // onPostExecute then stores the returned list in cachedPhrases.
                cachedPhrases = null;
            }

            // Any sortOrder other than 0 or 1 keeps the base order.
            switch (sortOrder) {
                case 0:
                    Collections.sort(result, altTextComparator);
                    break;
                case 1:
                    Collections.sort(result, answerComparator);
            }
        }

        return result;
    }

    /**
     * Runs the same filter chain as searchPhrases without the text match, but skips the group
     * given by exclude, so an option's count is not cut down by the other options of its own
     * group. With exclude 4, weight options are counted on entries that pass every other active
     * group.
     */
    public final ArrayList<ListedScoredEntry> getPhrasesExcluding(int exclude) {
        ArrayList<ListedScoredEntry> result = new ArrayList<>();
        ArrayList<ListedScoredEntry> current_list;

        ArrayList<ListedScoredEntry> cached = cachedPhrases;
        if (needsRefresh && cached != null && cached.size() > 0) {
            current_list = cached;
        } else {
            current_list = allPhrases;
        }

        ArrayList<ListedScoredEntry> temp_list = new ArrayList<>(current_list);
        ArrayList<ListedScoredEntry> temp_temp_list = new ArrayList<>();

        if (hasFilters()) {
            int code;
            if (hasWordSelection() && exclude != 2) {
                code = getFilterItems(2).get(0);
                if (knownIds != null) {
                    for (ListedScoredEntry newWord : temp_list) {
                        switch (code) {
                            // Words not yet known
                            case 0:
                                if (!knownIds.contains(newWord.getSortKey()))
                                    temp_temp_list.add(newWord);
                                break;
                            // Known words setting
                            case 1:
                                if (knownIds.contains(newWord.getSortKey()))
                                    temp_temp_list.add(newWord);
                                break;
                        }
                    }

                    // Copy values, not reference
                    temp_list.clear();
                    temp_list = new ArrayList<>(temp_temp_list);
                    temp_temp_list.clear();
                } else {
                    switch (code) {
                        // Known words setting
                        case 1:
                            temp_list.clear();
                            break;
                    }
                }
            }

            if (hasFilter(3) && exclude != 3) {
                ArrayList<Integer> levels = getFilterItems(3);
                for (ListedScoredEntry newWord : temp_list) {

                    if (progressMap != null && progressMap.containsKey(newWord.getSortKey())) {
                        if (levels.contains(progressMap.get(newWord.getSortKey())))
                            temp_temp_list.add(newWord);
                    }

                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(4) && exclude != 4) {
                ArrayList<Integer> levels = getFilterItems(4);
                for (ListedScoredEntry newWord : temp_list) {
                    if (levels.contains(newWord.getWeight())) {
                        temp_temp_list.add(newWord);
                    }
                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(5) && exclude != 5) {
                ArrayList<Integer> levels = getFilterItems(5);
                for (ListedScoredEntry newWord : temp_list) {
                    if (levels.contains(newWord.getLength())) {
                        temp_temp_list.add(newWord);
                    }
                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(6) && exclude != 6) {
                ArrayList<Integer> levels = getFilterItems(6);
                for (ListedScoredEntry newWord : temp_list) {
                    if (levels.contains(newWord.getLevel())) {
                        temp_temp_list.add(newWord);
                    }
                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(8) && exclude != 8) {
                ArrayList<Integer> items = getFilterItems(8);
                int typeIndex = items != null && items.size() > 0 ? items.get(0) : -1;
                if (typeIndex != -1) {
                    for (ListedScoredEntry newWord : temp_list) {
                        if (typeIndex == newWord.getSecondaryIndex()) {
                            temp_temp_list.add(newWord);
                        }
                    }

                    // Copy values, not reference
                    temp_list.clear();
                    temp_list = new ArrayList<>(temp_temp_list);
                    temp_temp_list.clear();
                }
            }

            if (hasFilter(9) && exclude != 9) {
                ArrayList<Integer> items = getFilterItems(9);
                ArrayList<Integer> types = new ArrayList<>(items);
                int itemIndex = types.size() > 0 && types.get(0) != -1 ? types.get(0) : -1;

                if (itemIndex != -1) {
                    int itemType = types.get(0);

                    // Clear in order to collect the correct indexes
                    types.clear();

                    switch (itemType) {
                        case 1:
                            types.add(3);
                            types.add(4);
                            types.add(5);
                            types.add(7);
                            break;

                        case 2:
                            types.add(1);
                            types.add(2);
                            types.add(6);
                            types.add(8);
                            break;
                    }

                    if (!types.isEmpty()) {
                        for (ListedScoredEntry newWord : temp_list) {
                            if (types.contains(newWord.getPrimaryIndex())) {
                                temp_temp_list.add(newWord);
                            }
                        }

                        // Copy values, not reference
                        temp_list.clear();
                        temp_list = new ArrayList<>(temp_temp_list);
                        temp_temp_list.clear();
                    }
                }
            }
        }

        // An empty result leaves cachedPhrases as it was. Otherwise it is cleared, so a later
        // narrowing search falls back to allPhrases until LoadPhrasesTask stores a new result.
        if (temp_list.size() > 0) {
            result.addAll(temp_list);
            cachedPhrases = null;
        }

        return result;
    }

    /**
     * Runs the same chain as searchPhrases without the text match and without the size (5) and
     * level (6) groups. buildFilterResult uses it to count size options that are not selected.
     */
    public final ArrayList<ListedScoredEntry> getFilteredPhrases() {
        ArrayList<ListedScoredEntry> result = new ArrayList<>();
        ArrayList<ListedScoredEntry> current_list;

        ArrayList<ListedScoredEntry> cached = cachedPhrases;
        if (needsRefresh && cached != null && cached.size() > 0) {
            current_list = cached;
        } else {
            current_list = allPhrases;
        }

        ArrayList<ListedScoredEntry> temp_list = new ArrayList<>(current_list);
        ArrayList<ListedScoredEntry> temp_temp_list = new ArrayList<>();

        if (hasFilters()) {
            int code;
            if (hasWordSelection()) {
                code = getFilterItems(2).get(0);
                if (knownIds != null) {
                    for (ListedScoredEntry newWord : temp_list) {
                        switch (code) {
                            // Words not yet known
                            case 0:
                                if (!knownIds.contains(newWord.getSortKey()))
                                    temp_temp_list.add(newWord);
                                break;
                            // Known words setting
                            case 1:
                                if (knownIds.contains(newWord.getSortKey()))
                                    temp_temp_list.add(newWord);
                                break;
                        }
                    }

                    // Copy values, not reference
                    temp_list.clear();
                    temp_list = new ArrayList<>(temp_temp_list);
                    temp_temp_list.clear();
                } else {
                    switch (code) {
                        // Known words setting
                        case 1:
                            temp_list.clear();
                            break;
                    }
                }
            }

            if (hasFilter(3)) {
                ArrayList<Integer> levels = getFilterItems(3);
                for (ListedScoredEntry newWord : temp_list) {

                    if (progressMap != null && progressMap.containsKey(newWord.getSortKey())) {
                        if (levels.contains(progressMap.get(newWord.getSortKey())))
                            temp_temp_list.add(newWord);
                    }

                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(4)) {
                ArrayList<Integer> levels = getFilterItems(4);
                for (ListedScoredEntry newWord : temp_list) {
                    if (levels.contains(newWord.getWeight())) {
                        temp_temp_list.add(newWord);
                    }
                }

                // Copy values, not reference
                temp_list.clear();
                temp_list = new ArrayList<>(temp_temp_list);
                temp_temp_list.clear();
            }

            if (hasFilter(8)) {
                ArrayList<Integer> items = getFilterItems(8);
                int typeIndex = items != null && items.size() > 0 ? items.get(0) : -1;
                if (typeIndex != -1) {
                    for (ListedScoredEntry newWord : temp_list) {
                        if (typeIndex == newWord.getSecondaryIndex()) {
                            temp_temp_list.add(newWord);
                        }
                    }

                    // Copy values, not reference
                    temp_list.clear();
                    temp_list = new ArrayList<>(temp_temp_list);
                    temp_temp_list.clear();
                }
            }

            if (hasFilter(9)) {
                ArrayList<Integer> items = getFilterItems(9);
                ArrayList<Integer> types = new ArrayList<>(items);
                int itemIndex = types.size() > 0 && types.get(0) != -1 ? types.get(0) : -1;

                if (itemIndex != -1) {
                    int itemType = types.get(0);

                    // Clear in order to collect the correct indexes
                    types.clear();

                    switch (itemType) {
                        case 1:
                            types.add(3);
                            types.add(4);
                            types.add(5);
                            types.add(7);
                            break;

                        case 2:
                            types.add(1);
                            types.add(2);
                            types.add(6);
                            types.add(8);
                            break;
                    }

                    if (!types.isEmpty()) {
                        for (ListedScoredEntry newWord : temp_list) {
                            if (types.contains(newWord.getPrimaryIndex())) {
                                temp_temp_list.add(newWord);
                            }
                        }

                        // Copy values, not reference
                        temp_list.clear();
                        temp_list = new ArrayList<>(temp_temp_list);
                        temp_temp_list.clear();
                    }
                }
            }
        }

        // Follows the same cachedPhrases rule as getPhrasesExcluding: cleared only when entries
        // are returned.
        if (temp_list.size() > 0) {
            result.addAll(temp_list);
            cachedPhrases = null;
        }

        return result;
    }
}
