/*
 * Shows a searchable, filterable word list in a RecyclerView and reports counts and list state to
 * other screens over the EventBus. On first visibility, loadIfVisible starts a worker thread that
 * loads every word, and showResults then runs on the UI thread: it either sorts and shows the full
 * list or calls applyFilters. applyFilters runs LoadWordsTask, which calls searchWords to apply
 * the active filters and the query and then puts the result into the adapter. FilterTask
 * separately calls computeFilterResult, which counts, for each filter option, the words left by
 * the other active filters. allWords, cachedWords, query and needsRefresh are read by the task
 * threads and written from the UI thread.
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
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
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
import java.util.Hashtable;

import app.model3.Span;
import app.model3.SerializableGroupList;
import app.model3.GroupList;
import app.model3.IndexedIntList;
import app.model3.Range;
import app.model3.Marker;
import app.model4.PageSettings;
import app.search.SearchWordsAdapter;
import app.stats.search.PlainScoredEntry;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;
import app.events.ActionEvent;

public class SearchWordFragment extends SearchFragment {
    public RecyclerView recyclerView;
    public LottieAnimationView loadingView;
    /**
     * allWords holds every word once loadAllWords finishes. cachedWords holds the last result
     * delivered by LoadWordsTask, and searchWords searches only within it when needsRefresh is set
     * and it is non-empty.
     */
    public ArrayList<PlainScoredEntry> allWords, cachedWords;
    /**
     * Trimmed search text. It stays null until the first onSearchTextChanged, and showResults uses
     * null to mean that the full list is shown sorted by title without any search.
     */
    public String query;

    public SearchWordsAdapter adapter;
    public ArrayList<String> stopWordsPrimary, stopWordsSecondary;
    public PageSettings pagingConfig;

    public Activity activity;
    public boolean visibleToUser;
    /**
     * Assigned in initViews, so searchWords needs initViews to have run first: queryComparator
     * sorts query results, phraseComparator is used for sortOrder 0 and alternateComparator for
     * sortOrder 1.
     */
    public Comparator<PlainScoredEntry> phraseComparator, alternateComparator, queryComparator;
    public LoadWordsTask loadTask;
    public FilterTask filterTask;

    /**
     * Stops loadIfVisible from starting a second load thread. onViewCreated resets it, so a
     * recreated view loads again.
     */
    public boolean loadStarted = false;

    /**
     * Kept so attachScrollListener can remove the previous instance before adding a new one, which
     * leaves at most one end-of-list listener attached.
     */
    private RecyclerView.OnScrollListener endScrollListener;

    /**
     * Started in onViewCreated and stopped in showResults, so it times the span from view creation
     * to the first display of results.
     */
    public Trace currentTrace;

    public static class LoadWordsTask extends AsyncTask<Void, Void, ArrayList<PlainScoredEntry>> {

        /**
         * A weak reference, so a running task does not keep a destroyed fragment in memory. Each
         * use calls get() again and checks the fragment is present and not being removed.
         */
        public final WeakReference<SearchWordFragment> originalReference;

        public LoadWordsTask(SearchWordFragment fragment) {
            originalReference = new WeakReference<>(fragment);
        }

        @Override
        public ArrayList<PlainScoredEntry> doInBackground(Void... voids) {
            // Returns null without searching when the fragment is gone or being removed.
            // onPostExecute repeats the same check before it touches the fragment.
            return (originalReference.get() != null && !originalReference.get().isRemoving()) ? originalReference.get().searchWords(originalReference.get().query) : null;
        }

        @Override
        public void onPostExecute(ArrayList<PlainScoredEntry> words) {
            super.onPostExecute(words);
            if (originalReference.get() != null && !originalReference.get().isRemoving()) {
                // Posts a Range carrying the fragment type and the result count before the list is
                // updated.
                org.greenrobot.eventbus.EventBus.getDefault().post(new Range(originalReference.get().fragmentType, words.size()));
                // Stores the result so that a following query that extends this one can search
                // only these words (see needsRefresh in onSearchTextChanged).
                originalReference.get().cachedWords = words;
                originalReference.get().adapter.setData(words, originalReference.get().query, originalReference.get().visibleToUser);
                // Sets the adapter again after setData, and refreshPaging then re-evaluates the
                // filter view against the new item count.
                originalReference.get().recyclerView.setAdapter(originalReference.get().adapter);
                originalReference.get().refreshPaging();
            }
        }
    }

    /**
     * Computes filter-option counts off the main thread. onPostExecute posts the result unless
     * doInBackground returned null, which it does when the fragment was missing or being removed.
     */
    public static class FilterTask extends AsyncTask<SerializableGroupList, Void, GroupList> {
        /**
         * Weak for the same reason as LoadWordsTask.originalReference.
         */
        public final WeakReference<SearchWordFragment> originalReference;

        public FilterTask(SearchWordFragment fragment) {
            originalReference = new WeakReference<>(fragment);
        }

        @Override
        public GroupList doInBackground(SerializableGroupList... requests) {
            // Only the first request is read. A cancelled AsyncTask gets onCancelled instead of
            // onPostExecute, so a task replaced by onWordUpdate never posts its counts.
            return (originalReference.get() != null && !originalReference.get().isRemoving()) ? originalReference.get().computeFilterResult(requests[0]) : null;
        }

        @Override
        public void onPostExecute(GroupList result) {
            super.onPostExecute(result);
            if (result != null) org.greenrobot.eventbus.EventBus.getDefault().post(result);
        }
    }

    /**
     * Runs on the thread started by loadIfVisible, so the potentially slow getWordSearchItems call
     * stays off the UI thread. showResults touches views, so it is posted back to the UI thread.
     */
    private void loadAllWords() {
        if (activity != null) {
            loadStarted = true;
            allWords = AppUtils.getWordSearchItems(activity);
            activity.runOnUiThread(this::showResults);
        }
    }

    private void showResults() {
        if (activity != null && allWords != null && adapter != null && recyclerView != null) {
            // wordMode is set to the size of the full list, before any query or filter narrows it.
            wordMode = allWords.size();
            if (query == null) {
                // With no query, the full list is sorted by title and shown directly, without
                // going through LoadWordsTask. With a query, applyFilters runs the search on a
                // task thread.
                Collections.sort(allWords, phraseComparator);
                adapter.setData(allWords, null, visibleToUser);
                recyclerView.setAdapter(adapter);
                refreshPaging();
            } else {
                applyFilters();
            }
            // These run in both branches, so the loading animation is hidden and the trace stopped
            // even while a LoadWordsTask started by applyFilters is still running.
            finishLoading();
            loadProgressData(2);
            currentTrace.stop();
        }
    }

    /**
     * Hides and stops the animation if it exists, and always posts ActionEvent(103), including
     * when loadingView is null.
     */
    public final void finishLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            loadingView.cancelAnimation();
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(103));
    }

    /**
     * Case-insensitive order by answer text, used for sortOrder 1.
     */
    public static int compareByText(PlainScoredEntry one, PlainScoredEntry two) {
        return one.getAnswer().compareToIgnoreCase(two.getAnswer());
    }

    /**
     * Case-insensitive order by title, used for sortOrder 0 and for the first display without a
     * query.
     */
    public static int compareByPhrase(PlainScoredEntry one, PlainScoredEntry two) {
        return one.getTitle().compareToIgnoreCase(two.getTitle());
    }

    /**
     * Orders query results by the length of the best match, then by where the query occurs in it,
     * then alphabetically. With query "ch", "chat" (length 4) comes before "bouche" (length 6).
     * Between "chat" and "tach", both length 4, indexOf gives 0 and 2, so "chat" comes first.
     * indexOf returns -1 when the query is absent, and that sorts before any found position.
     */
    private int compareByQuery(PlainScoredEntry one, PlainScoredEntry two) {
        int lengthA = one.getBestMatch().length();
        int lengthB = two.getBestMatch().length();
        if (lengthA < lengthB) return -1;
        if (lengthA > lengthB) return 1;
        int pozA = one.getBestMatch().indexOf(query);
        int pozB = two.getBestMatch().indexOf(query);
        if (pozA > pozB) return 1;
        if (pozA < pozB) return -1;
        return one.getBestMatch().compareToIgnoreCase(two.getBestMatch());
    }

    /**
     * Copies the adapter's selected ids and posts them as IndexedIntList type 2. Nothing is posted
     * when the selection is empty.
     */
    public void sendSelectedWords() {
        if (adapter != null) {
            ArrayList<Integer> selected = new ArrayList<>(adapter.getSelectedIds());
            if (selected.size() > 0)
                org.greenrobot.eventbus.EventBus.getDefault().post(new IndexedIntList(2, selected));
        }
    }

    public final void loadIfVisible() {
        // loadStarted is set here, on the calling thread, before the worker starts. Repeated calls
        // from setMenuVisibility therefore cannot start a second load while the first is still
        // running.
        if ((visibleToUser || filterActive) && !loadStarted) {
            showLoadingAnimation();
            loadStarted = true;
            new Thread(this::loadAllWords).start();
        }
    }

    public final void initViews(View view) {
        // Binds the select-all views first, and only when filterActive is set.
        bindSelectionViews(view);
        loadingView = view.findViewById(R.id.loadingLottie);
        if (loadingView != null) loadingView.setAnimation("pizza_loading.json");
        recyclerView = view.findViewById(R.id.search_word_recycle_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        attachScrollListener();

        if (getActivity() != null) {
            // The adapter is created only while the fragment is attached to an activity. It
            // receives any previously stored selectedIds so the selection survives the view being
            // recreated.
            adapter = new SearchWordsAdapter(getActivity(), filterActive);
            if (selectedIds != null) adapter.setSelectedIds(selectedIds);
        }

        // Item taps in the adapter are routed to scrollToItem with the item's index.
        adapter.setListener(this::scrollToItem);

        queryComparator = this::compareByQuery;
        alternateComparator = SearchWordFragment::compareByText;
        phraseComparator = SearchWordFragment::compareByPhrase;
    }

    public final void attachScrollListener() {
        // Each call replaces the listener added by the previous call.
        if (recyclerView != null && (LinearLayoutManager) recyclerView.getLayoutManager() != null) {
            if (endScrollListener != null) recyclerView.removeOnScrollListener(endScrollListener);
            endScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // refreshList runs when a scroll starts settling or stops, not on every
                    // scrolled pixel.
                    if (((newState == RecyclerView.SCROLL_STATE_SETTLING) || (newState == RecyclerView.SCROLL_STATE_IDLE)) && adapter != null) {
                        refreshList();
                    }
                }
            };
            recyclerView.addOnScrollListener(endScrollListener);
        }
    }

    public final void showLoadingAnimation() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.playAnimation();
        }
    }

    /**
     * Negative indexes are ignored. Targets more than 10 items from the end are scrolled to first
     * and refreshed afterwards. The last 10 items are refreshed first and scrolled to after a
     * delay. For example, with 100 items, index 80 gives 100 − 80 = 20 and scrolls first, while
     * index 95 gives 5 and refreshes first.
     */
    public final void scrollToItem(int itemIndex) {
        if (itemIndex > -1) {
            hideKeyboard();
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                @Override
                public int getVerticalSnapPreference() {
                    // Snaps the target item to the top of the list.
                    return SNAP_TO_START;
                }

                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Sets the scroll speed in milliseconds per pixel. At 440 dpi this is 55 / 440
                    // = 0.125 ms per pixel, so the speed in physical distance is the same on every
                    // screen density.
                    return 55f / displayMetrics.densityDpi;
                }
            };
            if (adapter != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (adapter.getItemCount() - itemIndex > 10) {
                    smoothScrollTo(layoutManager, smoothScroller, itemIndex);
                    //wait for scroll to finish if is scrolling

                    if(layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == itemIndex)
                        //if we are already at requested item refresh it
                        adapter.notifyDataSetChanged();
                    else {
                        // A one-shot listener: it removes itself when scrolling stops, refreshes
                        // all rows and re-attaches the end-of-list listener.
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    recyclerView.removeOnScrollListener(this);
                                    adapter.notifyDataSetChanged();
                                    attachScrollListener();
                                }
                            }
                        });
                    }
                } else {
                    //last items: refresh first, then scroll after a delay
                    adapter.notifyDataSetChanged();
                    // Delay in milliseconds before scrolling, so the refreshed rows can lay out
                    // first. It is 350, or 500 when isDownloadedAt is true for the target.
                    int time = 350;
                    if (adapter.isDownloadedAt(itemIndex))
                        time += 150;
                    new Handler().postDelayed(() -> smoothScrollTo(layoutManager, smoothScroller, itemIndex), time);
                }
            }
        }
    }

    /**
     * Does nothing when the list has no layout manager. The scroller must have its target set
     * before startSmoothScroll is called.
     */
    public static void smoothScrollTo(LinearLayoutManager layoutManager, RecyclerView.SmoothScroller smoothScroller, int itemIndex) {
        if (layoutManager != null) {
            smoothScroller.setTargetPosition(itemIndex);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Sets the adapter again so rows are rebuilt for the new configuration, re-evaluates the
     * filter view, and jumps to the saved index without animation.
     */
    private void restoreScrollPosition(int discoveryIndex) {
        recyclerView.setAdapter(adapter);
        refreshPaging();
        recyclerView.scrollToPosition(discoveryIndex);
    }

    //posts whether a scrollable list has reached its last item
    @Override
    public void refreshList() {
        // Posts Marker(8) only when the content is taller than the view and the last visible
        // position is the last item. In every other case it posts Marker(0). For example, with 50
        // items and position 49 visible, Marker(8) is posted. A list that fits on screen always
        // gets Marker(0).
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                int lastIndex = layoutManager.findLastVisibleItemPosition();
                int posCount = adapter.getItemCount();
                boolean isScrollable = recyclerView.computeVerticalScrollRange() > recyclerView.getHeight();
                if (isScrollable) {
                    if (lastIndex >= posCount - 1)
                        org.greenrobot.eventbus.EventBus.getDefault().post(new Marker(8));
                    else org.greenrobot.eventbus.EventBus.getDefault().post(new Marker(0));
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Marker(0));
                }
            }
        }
    }

    @Override
    public void onWordUpdate(SerializableGroupList filterRequest) {
        // Ignores requests meant for other fragment types. Cancelling the previous FilterTask
        // keeps an older set of counts from being posted after a newer one.
        if (filterRequest.getType() == fragmentType) {
            if (filterTask != null) filterTask.cancel(true);
            filterTask = new FilterTask(this);
            // Runs on the thread pool so counting does not queue behind a LoadWordsTask on the
            // default serial executor.
            filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterRequest);
        }
    }

    @Override
    public void applyFilters() {
        // Cancelling the previous task keeps its onPostExecute from replacing the list with
        // results for an older query.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadWordsTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSearchTextChanged(String newQuery) {
        // Surrounding spaces are dropped, so "chat " and "chat" count as the same query in the
        // needsRefresh check below.
        String current = newQuery.trim();
        if (visibleToUser && (query != null)) {
            // Runs only when the text got shorter while the list is visible, for example "chat" to
            // "cha", and passes the longer previous text.
            if (query.length() > current.length()) {
                AppUtils.addIfAbsent(activity, 2, query, false);
            }
        }
        // Any non-empty query that is a longer extension of a non-empty previous one sets
        // needsRefresh, so searchWords then looks only within the previous results. For
        // example, "cha" to "chat" sets it, and "chat" to "cha" or "" to "c" clears it.
        needsRefresh = ((query != null) && (query.length() > 0) && (current.length() > 0) && (query.length() < current.length()) && current.startsWith(query));
        query = current;
        applyFilters();
    }

    public final void refreshPaging() {
        // Only the filter-enabled mode has a filter view. pagingConfig is created lazily on first
        // use.
        if (filterActive) {
            if (pagingConfig == null) pagingConfig = new ConfigFactory().create(activity);
            // The filter view is reset when the list has between 1 and pageSize minus the selected
            // count items, and hidden otherwise. With pageSize 50 and 10 selected, 1 to 40 items
            // reset it, while 0 or 41 or more hide it.
            if ((adapter != null) && (adapter.getItemCount() > 0) && (adapter.getItemCount() <= (pagingConfig.pageSize - getSelectedCount()))) {
                resetFilterView();
            } else hideFilterView();
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Menu visibility serves as the fragment's visibility signal. A fragment that becomes
        // visible starts its first load here.
        super.setMenuVisibility(visible);
        visibleToUser = visible;
        loadIfVisible();
    }

//---------------------------------------------------- Filter Tools --------------------------------------------------------------------

    public final GroupList computeFilterResult(SerializableGroupList request) {
        // Builds one labelled count per requested option. Each count is taken against the words
        // left by every active filter except the option's own type, so it shows how many words
        // picking that option would give.
        ArrayList<Span> convertedResult = new ArrayList<>();
        ArrayList<PlainScoredEntry> filterPart = new ArrayList<>();
        ArrayList<PlainScoredEntry> selectPart = filterBySelections();
        // The length values selected before this request, or null when no length filter is active.
        ArrayList<Integer> previousLenghtState = hasFilter(5) ? getFilterItems(5) : null;
        boolean lengthsChanged;
        int lastFilterUsed = -1;

        for (int i = 0; i < request.getOptions().size(); i++) {
            // The base list is rebuilt only when the type changes from the previous option.
            // Consecutive options of one type therefore share one filterExcludingType pass.
            if (lastFilterUsed != request.getOptions().get(i).getType()) {
                lastFilterUsed = request.getOptions().get(i).getType();
                filterPart = filterExcludingType(lastFilterUsed);
            }
            // A length option that is not already selected is counted against filterBySelections,
            // which skips both the length and the level filters. For example, with lengths [4, 5]
            // selected, option 6 uses selectPart and option 4 uses filterPart.
            lengthsChanged = (request.getOptions().get(i).getType() == 5) && (previousLenghtState != null) && !previousLenghtState.contains(request.getOptions().get(i).getValue());
            if (lengthsChanged) {
                convertedResult.add(applyFilterOption(request.getOptions().get(i), selectPart));
            } else {
                convertedResult.add(applyFilterOption(request.getOptions().get(i), filterPart));
            }

        }
        // All counts go into one GroupList of type 2, which FilterTask posts in a single event.
        return new GroupList(2, convertedResult);
    }

    public final Span applyFilterOption(Span option, ArrayList<PlainScoredEntry> words) {
        // The input list is copied, so filtering never changes the caller's list.
        ArrayList<PlainScoredEntry> returnedItems = new ArrayList<>(words), filterItems = new ArrayList<>();
        switch (option.getType()) {
            // Value 0 keeps words whose sort key is not in knownIds, and value 1 keeps those that
            // are. When knownIds is null, value 1 gives no words and value 0 keeps them all. Any
            // other value keeps none unless knownIds is null.
            case 2: {
                int phraseValue = option.getValue();
                if (knownIds != null) {
                    for (PlainScoredEntry item : returnedItems) {
                        if ((phraseValue == 0) && !knownIds.contains(item.getSortKey())) {
                            filterItems.add(item);
                        } else if ((phraseValue == 1) && knownIds.contains(item.getSortKey())) {
                            filterItems.add(item);
                        }
                    }
                    returnedItems.clear();
                    returnedItems = new ArrayList<>(filterItems);
                    filterItems.clear();
                } else if (phraseValue == 1) returnedItems.clear();
                break;
            }
            case 3: {
                int progressValue = option.getValue();
                for (PlainScoredEntry item : returnedItems) {
                    // A word is counted only when progressMap has an entry for its sort key and
                    // that entry equals the option value. Words without an entry never match.
                    if ((progressMap != null) && progressMap.containsKey(item.getSortKey()) && (progressValue == progressMap.get(item.getSortKey())))
                        filterItems.add(item);
                }
                returnedItems.clear();
                returnedItems = new ArrayList<>(filterItems);
                filterItems.clear();
                break;
            }
            case 4: {
                int weightValue = option.getValue();
                for (PlainScoredEntry item : returnedItems) {
                    if (weightValue == item.getWeight())
                        filterItems.add(item);
                }

                returnedItems.clear();
                returnedItems = new ArrayList<>(filterItems);
                filterItems.clear();
                break;
            }
            case 5: {
                int lengthValue = option.getValue();
                for (PlainScoredEntry item : returnedItems) {
                    if (lengthValue == item.getLength())
                        filterItems.add(item);
                }
                returnedItems.clear();
                returnedItems = new ArrayList<>(filterItems);
                filterItems.clear();

                break;
            }
            case 6: {
                int levelValue = option.getValue();
                for (PlainScoredEntry item : returnedItems) {
                    if (levelValue == item.getLevel())
                        filterItems.add(item);
                }
                returnedItems.clear();
                returnedItems = new ArrayList<>(filterItems);
                filterItems.clear();
                break;
            }
            case 7: {
                int categoryValue = option.getValue();
                for (PlainScoredEntry item : returnedItems) {
                    if (categoryValue == item.getFirstIndex())
                        filterItems.add(item);
                }
                returnedItems.clear();
                returnedItems = new ArrayList<>(filterItems);
                filterItems.clear();
                break;
            }

        }
        // Builds the label and count for the option, so label "A" with 12 matches gives "A (12)".
        // An unlisted type counts every word in the input.
        String description = option.getLabel() + " (" + returnedItems.size() + ")";
        return new Span(option.getType(), option.getValue(), description);
    }

    /**
     * Builds the list to display. It picks a source, copies it, then applies each active filter in
     * turn: word selection (type 2), progress, weight, length, level and first index (types 3 to
     * 7). Each filter keeps words matching any of its selected values, and words must pass every
     * active filter. Finally it searches the text and sorts.
     */
    public final ArrayList<PlainScoredEntry> searchWords(String phrase) {
        ArrayList<PlainScoredEntry> itemsFound = new ArrayList<>();
        ArrayList<PlainScoredEntry> itemSource;
        ArrayList<PlainScoredEntry> cached = cachedWords;
        // The cached result is used only when the new query extends the previous one and the cache
        // is non-empty. Otherwise the search starts from allWords.
        itemSource = ((needsRefresh && (cached != null) && (cached.size() > 0)) ? cached : allWords);
        ArrayList<PlainScoredEntry> itemsToSearch = new ArrayList<>(itemSource);

        if (hasFilters()) {
            ArrayList<PlainScoredEntry> filterResult = new ArrayList<>();
            if (hasWordSelection()) {
                // Word selection reads only the first selected value, unlike the other filters,
                // which accept a list.
                int phraseValue = getFilterItems(2).get(0);
                if (knownIds != null) {
                    for (PlainScoredEntry item : itemsToSearch) {
                        if ((phraseValue == 0) && !knownIds.contains(item.getSortKey())) {
                            filterResult.add(item);
                        } else if ((phraseValue == 1) && knownIds.contains(item.getSortKey())) {
                            filterResult.add(item);
                        }
                    }
                    itemsToSearch.clear();
                    itemsToSearch = new ArrayList<>(filterResult);
                    filterResult.clear();
                } else if (phraseValue == 1) itemsToSearch.clear();

            }
            Hashtable<Integer, Integer> map = progressMap;
            if (hasFilter(3)) {
                ArrayList<Integer> progressValues = getFilterItems(3);
                for (PlainScoredEntry item : itemsToSearch) {
                    // The map is read once into a local, and words without a progress entry are
                    // dropped.
                    if ((map != null) && map.containsKey(item.getSortKey()) && progressValues.contains(map.get(item.getSortKey())))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(4)) {
                ArrayList<Integer> weightValues = getFilterItems(4);

                for (PlainScoredEntry item : itemsToSearch) {
                    if (weightValues.contains(item.getWeight()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(5)) {
                ArrayList<Integer> lengthValues = getFilterItems(5);

                for (PlainScoredEntry item : itemsToSearch) {
                    if (lengthValues.contains(item.getLength()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(6)) {
                ArrayList<Integer> levelValues = getFilterItems(6);
                for (PlainScoredEntry item : itemsToSearch) {
                    if (levelValues.contains(item.getLevel()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(7)) {
                ArrayList<Integer> categoryValues = getFilterItems(7);
                for (PlainScoredEntry item : itemsToSearch) {
                    if (categoryValues.contains(item.getFirstIndex()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
        }

        if ((phrase != null) && !phrase.isEmpty()) {
            // Search mode 1 passes onlyStarts as true to searchAndScoreBasic. Any other mode
            // passes false.
            boolean onlyStarts = (AppPreferences.getSettingsForCurrentUser(activity).getSearchMode() == 1);
            if (itemsToSearch.size() > 0) {
                // Each stop word is replaced as literal text. Matches become spaces, and runs of
                // spaces are then collapsed to one.
                for (String sigh : stopWordsPrimary)
                    phrase = phrase.replace(sigh, " ");
                for (String sigh : stopWordsSecondary)
                    phrase = phrase.replace(sigh, " ");
                phrase = phrase.replaceAll(" +", " ");
                for (PlainScoredEntry item : itemsToSearch) {
                    if (item.searchAndScoreBasic(phrase, onlyStarts))
                        itemsFound.add(item);
                }

            }

            // Query results are always sorted by queryComparator, and sortOrder is not applied to
            // them.
            Collections.sort(itemsFound, queryComparator);
        } else {
            if (itemsToSearch.size() > 0) {
                itemsFound.addAll(itemsToSearch);
                // Without a query, the cache is cleared whenever words remain, so the next query
                // starts from allWords.
                cachedWords = null;
            }

            // Sort order 0 sorts by title and 1 by answer. Any other value keeps the order the
            // filters left.
            switch (sortOrder) {
                case 0:
                    Collections.sort(itemsFound, phraseComparator);
                    break;
                case 1:
                    Collections.sort(itemsFound, alternateComparator);
                    break;
                default:
                    break;
            }
        }

        return itemsFound;
    }

    /**
     * Applies the same filters as searchWords except length and level, with no text search or
     * sort. computeFilterResult uses it to count length options that are not yet selected.
     */
    public final ArrayList<PlainScoredEntry> filterBySelections() {
        ArrayList<PlainScoredEntry> itemsFound = new ArrayList<>();
        ArrayList<PlainScoredEntry> itemSource;
        ArrayList<PlainScoredEntry> cached = cachedWords;
        itemSource = ((needsRefresh && (cached != null) && (cached.size() > 0)) ? cached : allWords);
        ArrayList<PlainScoredEntry> itemsToSearch = new ArrayList<>(itemSource);

        if (hasFilters()) {
            ArrayList<PlainScoredEntry> filterResult = new ArrayList<>();
            if (hasWordSelection()) {
                int phraseValue = getFilterItems(2).get(0);
                if (knownIds != null) {
                    for (PlainScoredEntry item : itemsToSearch) {
                        if ((phraseValue == 0) && !knownIds.contains(item.getSortKey())) {
                            filterResult.add(item);
                        } else if ((phraseValue == 1) && knownIds.contains(item.getSortKey())) {
                            filterResult.add(item);
                        }
                    }
                    itemsToSearch.clear();
                    itemsToSearch = new ArrayList<>(filterResult);
                    filterResult.clear();
                } else if (phraseValue == 1) itemsToSearch.clear();

            }
            Hashtable<Integer, Integer> map = progressMap;
            if (hasFilter(3)) {
                ArrayList<Integer> progressValues = getFilterItems(3);
                for (PlainScoredEntry item : itemsToSearch) {
                    if ((map != null) && map.containsKey(item.getSortKey()) && progressValues.contains(map.get(item.getSortKey())))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(4)) {
                ArrayList<Integer> weightValues = getFilterItems(4);

                for (PlainScoredEntry item : itemsToSearch) {
                    if (weightValues.contains(item.getWeight()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(7)) {
                ArrayList<Integer> categoryValues = getFilterItems(7);
                for (PlainScoredEntry item : itemsToSearch) {
                    if (categoryValues.contains(item.getFirstIndex()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
        }

        if (itemsToSearch.size() > 0) {
            itemsFound.addAll(itemsToSearch);
            // Like searchWords, this clears cachedWords whenever any words remain. Computing
            // counts can therefore make the next extending query search allWords again.
            cachedWords = null;
        }

        return itemsFound;
    }

    /**
     * Applies every active filter except the one of the given type. Each option of that type is
     * then counted as if its own type were unrestricted. For example, with a category filter and a
     * length filter both active, length options are counted among the words in the selected
     * categories only.
     */
    public final ArrayList<PlainScoredEntry> filterExcludingType(int type) {
        ArrayList<PlainScoredEntry> filteredItems = new ArrayList<>();
        ArrayList<PlainScoredEntry> itemSource;
        ArrayList<PlainScoredEntry> cached = cachedWords;
        itemSource = ((needsRefresh && (cached != null) && (cached.size() > 0)) ? cached : allWords);
        ArrayList<PlainScoredEntry> itemsToSearch = new ArrayList<>(itemSource);

        if (hasFilters()) {
            ArrayList<PlainScoredEntry> filterResult = new ArrayList<>();
            if (hasWordSelection() && (type != 2)) {
                int phraseValue = getFilterItems(2).get(0);
                if (knownIds != null) {
                    for (PlainScoredEntry item : itemsToSearch) {
                        if ((phraseValue == 0) && !knownIds.contains(item.getSortKey())) {
                            filterResult.add(item);
                        } else if ((phraseValue == 1) && knownIds.contains(item.getSortKey())) {
                            filterResult.add(item);
                        }
                    }
                    itemsToSearch.clear();
                    itemsToSearch = new ArrayList<>(filterResult);
                    filterResult.clear();
                } else if (phraseValue == 1) itemsToSearch.clear();
            }
            Hashtable<Integer, Integer> map = progressMap;
            if (hasFilter(3) && (type != 3)) {
                ArrayList<Integer> progressValues = getFilterItems(3);
                for (PlainScoredEntry item : itemsToSearch) {
                    if ((map != null) && map.containsKey(item.getSortKey()) && progressValues.contains(map.get(item.getSortKey())))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(4) && (type != 4)) {
                ArrayList<Integer> weightValues = getFilterItems(4);

                for (PlainScoredEntry item : itemsToSearch) {
                    if (weightValues.contains(item.getWeight()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(5) && (type != 5)) {
                ArrayList<Integer> lengthValues = getFilterItems(5);

                for (PlainScoredEntry item : itemsToSearch) {
                    if (lengthValues.contains(item.getLength()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(6) && (type != 6)) {
                ArrayList<Integer> levelValues = getFilterItems(6);
                for (PlainScoredEntry item : itemsToSearch) {
                    if (levelValues.contains(item.getLevel()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
            if (hasFilter(7) && (type != 7)) {
                ArrayList<Integer> categoryValues = getFilterItems(7);
                for (PlainScoredEntry item : itemsToSearch) {
                    if (categoryValues.contains(item.getFirstIndex()))
                        filterResult.add(item);
                }
                itemsToSearch.clear();
                itemsToSearch = new ArrayList<>(filterResult);
                filterResult.clear();
            }
        }

        if (itemsToSearch.size() > 0) {
            filteredItems.addAll(itemsToSearch);
            // Clears the cache as filterBySelections does.
            cachedWords = null;
        }

        return filteredItems;
    }

    //---------------------------------------------------- lifecycle tools -----------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.search_word_fragment_layout, container, false);
        // The current language index decides the layout direction.
        int index =  AppUtils.getCurrentIndex(getActivity());
        // The layout is mirrored to right-to-left when isRtlLanguageId is true for the current
        // index.
        if (AppUtils.isRtlLanguageId(getActivity(), index)) {
            // The layout is mirrored to right-to-left when isRtlLanguageId is true for the current
            // index.
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return rootView;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView != null && adapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // The first visible position is captured before the list is rebuilt, so the list
                // can return to the same place afterwards.
                final int discoveryIndex = layoutManager.findFirstVisibleItemPosition();

                Handler handler = new Handler();
                // Posted instead of run directly, so the restore runs after the current
                // configuration handling has returned.
                handler.postDelayed(() -> restoreScrollPosition(discoveryIndex), 1);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The trace starts before any setup, so it covers loading through to showResults.
        currentTrace = com.google.firebase.perf.FirebasePerformance.getInstance().newTrace("SearchWords");
        currentTrace.start();
        activity = getActivity();
        // Resets fragment state each time the view is created. fragmentType 2 is the type that
        // onWordUpdate matches and that LoadWordsTask reports in its Range.
        fragmentType = 2;
        query = null;
        visibleToUser = true;
        // Stop words are loaded for two language ids. searchWords removes both sets from the
        // query.
        stopWordsPrimary = AppUtils.getMiddleSigns((FragmentActivity) activity, AppUtils.getCurrentIndex(getActivity()));
        stopWordsSecondary = AppUtils.getMiddleSigns(activity, AppUtils.getLanguageId2(getActivity()));
        // Empty rather than null, so the needsRefresh source check in searchWords falls back to
        // allWords until a real result is cached.
        cachedWords = new ArrayList<>();
        allWords = new ArrayList<>();
        loadStarted = false;
        // initViews must come before loadIfVisible. Otherwise showResults finds no adapter or list
        // and shows nothing.
        initViews(view);
        loadIfVisible();

    }

    //---------------------------------------------------- Hand Free Selection ------------------------------------------------------------------
    public final void bindSelectionViews(View view) {
        // The select-all views are bound only in filter mode, and their fields are left unchanged
        // otherwise.
        if (filterActive) {
            filterContainer = view.findViewById(R.id.select_all_container);
            selectAllCheckBox = view.findViewById(R.id.handFreeCheckBox);
            emptyText = view.findViewById(R.id.handFreeCheckBoxTxt);
            selectAllCheckBox.setOnTouchListener(this::onHandFreeTouch);
            selectAllCheckBox.setOnCheckedChangeListener(this::onHandFreeChecked);
        }
    }

    private boolean onHandFreeTouch(View v, MotionEvent event) {
        // Marks the next checked change as coming from a touch. Returning false lets the checkbox
        // still handle the touch and toggle.
        loaded = true;
        return false;
    }

    private void onHandFreeChecked(CompoundButton button, boolean isChecked) {
        // Only touch-driven changes select or clear all. A change made in code without a touch
        // finds loaded false and only resets it.
        if (loaded) {
            if (adapter != null) {
                if (isChecked) adapter.selectAll();
                else adapter.clearSelection();
            }
            // The label switches with the checked state.
            emptyText.setText(isChecked ? R.string.h_f_d_a_s : R.string.h_f_s_a_s);
        }
        // Cleared after every change, so each touch affects only the change that follows it.
        loaded = false;
    }
}
