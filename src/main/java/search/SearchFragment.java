/*
 * Base fragment for searchable, filterable lists. Subclasses supply applyFilters, refreshList,
 * onSearchTextChanged and onWordUpdate, while this class wires the shared search field, keeps the
 * selected filters and loads per-item progress. The search EditText belongs to another fragment
 * tagged fav_search_frag and is rewired on each view creation and resume. Filter changes, sort
 * orders and word-list updates arrive as EventBus posts while the fragment is started. Progress
 * loading runs as a chain: ProgressLoadTask fills progressMap, then starts KnownWordsTask, which
 * fills knownIds and posts ActionEvent 99.
 */
package search;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;

import app.dashboard3.BaseSignInActivity;
import app.database.LanguageUserDatabase;
import app.events.ActionEvent;
import app.model3.Match;
import app.model3.SerializableGroupList;
import app.progress.ProgressTask;
import app.progress.SubscriptionManager;
import score.ScoreResult;
import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

public abstract class SearchFragment extends Fragment
{
    public boolean loaded;
    public EditText searchEditText;
    public TextWatcher textWatcher;
    /**
     * Maps a filter key to its selected values; a list whose first value is -1 counts as no
     * selection in hasWordSelection and countActiveFilters. Null until updateFilter first creates
     * it, and set back to null in onDestroy.
     */
    public Hashtable<Integer, ArrayList<Integer>> selectedFilters;
    /**
     * Compared with the filter type carried by events and calls, so the fragment reacts only to
     * filter changes aimed at its own type, such as 2 or 3 in the sort events.
     */
    public int fragmentType;
    public int wordMode = 0;
    public CheckBox selectAllCheckBox;
    public LinearLayout filterContainer;
    public TextView emptyText;
    /**
     * Ids marked isKnow = 1 for the current language, loaded by KnownWordsTask; null while a load
     * is pending or when none exist.
     */
    public Set<Integer> knownIds;
    /**
     * Item id to display status, from ProgressLoadTask; null while a load is pending or when no
     * progress rows exist.
     */
    public Hashtable<Integer, Integer> progressMap;
    public boolean needsRefresh = false;
    public int sortOrder = 0;
    /**
     * Type of the last completed known-words load, compared by isProgressType.
     */
    public int progressType = 0;
    public boolean showOnlyNew = false;
    public ArrayList<Integer> selectedIds;
    public int selectedCount = 0;
    public boolean filterActive;
    public ProgressLoadTask progressTask;
    public KnownWordsTask knownWordsTask;

    @Override
    public void onResume()
    {
        super.onResume();
        setupSearchField();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupSearchField();
    }

    /**
     * Runs from both onViewCreated and onResume, so any earlier watcher is removed before a new
     * one is added; otherwise each keystroke would fire the callback twice.
     */
    public final void setupSearchField()
    {
        if (getActivity() != null)
        {
            searchEditText = findSearchEditText();
            boolean isSubscribed = SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext()));
            if (searchEditText != null)
            {
                // Without a subscription to the current language and with no active filter, only
                // the hint is cleared and this call attaches no listeners.
                if (!isSubscribed && !filterActive)
                {
                    searchEditText.setHint("");
                }
                else
                {
                    searchEditText.setFocusable(true);
                    searchEditText.setFocusableInTouchMode(true);
                    if (textWatcher != null)
                    {
                        searchEditText.removeTextChangedListener(textWatcher);
                    }
                    textWatcher = new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged (CharSequence s, int start, int count, int after)
                        {
                        }

                        @Override
                        public void onTextChanged (CharSequence s, int start, int before, int count)
                        {
                            if (searchEditText != null)
                            {
                                String text = searchEditText.getText().toString();
                                // before == 0 with count > 1 means several characters were
                                // inserted at once, such as a paste, so the whole text is trimmed;
                                // the trimmed text goes only to the callback and the field itself
                                // is unchanged.
                                if (before == 0 && count > 1)
                                {
                                    text = text.trim();
                                }
                                onSearchTextChanged(text);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                        }
                    };
                    searchEditText.addTextChangedListener(textWatcher);
                    searchEditText.setOnEditorActionListener((view, actionId, event) -> onSearchAction(view, actionId, event));
                    int baseLanguageId = AppUtils.getLanguageId2(getActivity());
                    int currentLanguageId = AppUtils.getCurrentIndex(getActivity());
                    String baseLanguage = AppUtils.getLocalizedString(getActivity(), baseLanguageId);
                    // When the base and current languages differ, the hint names both; otherwise
                    // the single-language hint is used.
                    if (baseLanguageId != currentLanguageId)
                    {
                        String currentLanguage = AppUtils.getLocalizedString(getActivity(), currentLanguageId);
                        String hint = getResources().getString(R.string.search_edit_text_hint, baseLanguage, currentLanguage);
                        searchEditText.setHint(hint);
                    }
                    else
                    {
                        String hint = getResources().getString(R.string.search_edit_text_hint_2, baseLanguage);
                        searchEditText.setHint(hint);
                    }
                }
            }
        }
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the Done action is consumed: it hides the keyboard and logs the query when the host
        // activity supports logging. Other actions return false so default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() != null)
        {
            hideKeyboard();
            if (getActivity() instanceof BaseSignInActivity)
            {
                ((BaseSignInActivity) getActivity()).logSearch(searchEditText.getText().toString());
            }
            return true;
        }
        return false;
    }

    public boolean hasWordSelection()
    {
        // Key 2 must hold a non-empty list that does not start with -1. Expects selectedFilters to
        // be non-null.
        return selectedFilters.containsKey(2)
                && selectedFilters.get(2) != null
                && selectedFilters.get(2).size() > 0
                && selectedFilters.get(2).get(0) != -1;
    }

    public void resetFilter(int filterType)
    {
        // Ignored unless the call targets this fragment's type; otherwise all selections are
        // dropped and the list is filtered again.
        if (fragmentType == filterType)
        {
            if (selectedFilters != null)
            {
                selectedFilters.clear();
            }
            needsRefresh = false;
            applyFilters();
        }
    }

    public boolean hasFilters()
    {
        return selectedFilters != null && selectedFilters.size() > 0;
    }

    public void hideFilterView()
    {
        if (filterContainer != null)
        {
            filterContainer.setVisibility(View.GONE);
        }
    }

    public boolean hasFilter(int filterType)
    {
        // Unlike hasWordSelection, a list starting with -1 still counts here; for example key 5
        // holding [-1] gives true.
        return selectedFilters != null && selectedFilters.containsKey(filterType) && selectedFilters.get(filterType).size() > 0;
    }

    public void setSelectedItems(ArrayList<Integer> selectedItems)
    {
       selectedIds = selectedItems;
       // A null or empty list gives a count of 0, while selectedIds keeps the reference as passed,
       // including null.
       if (selectedItems != null && selectedItems.size() > 0)
       {
           selectedCount = selectedItems.size();
       }
       else
       {
           selectedCount = 0;
       }
    }

    public void showFilterFragment(int filterType)
    {
        if (getActivity() != null)
        {
            // One tag per filter type lets a later call find and reshow the same fragment, and
            // lets removeFilterFragment find it to remove it.
            String filterTag = "filter_fragment_" + filterType;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SearchFilterFragment filterFragment = (SearchFilterFragment) fragmentManager.findFragmentByTag(filterTag);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_up_fragment, R.anim.slide_down_fragment);
            // An existing filter fragment is reused and only re-synced to the current sortOrder; a
            // new one is built from the word mode and filter state at this moment.
            if (filterFragment != null)
            {
                filterFragment.selectSortAndFocus(sortOrder);
                // commitAllowingStateLoss lets the transaction run even after the activity has
                // saved its state, though the change may then be lost on restore.
                transaction.show(filterFragment).commitAllowingStateLoss();
            }
            else
            {
                filterFragment = SearchFilterFragment.newInstance(filterType, wordMode, filterActive);
                filterFragment.applySortSelection(sortOrder);
                transaction.add(R.id.search_filter_container, filterFragment, filterTag).commitAllowingStateLoss();
            }
        }
    }

    public void resetFilterView()
    {
        if (filterContainer != null)
        {
            filterContainer.setVisibility(View.VISIBLE);
        }
        if (selectAllCheckBox != null)
        {
            selectAllCheckBox.setChecked(false);
        }
        if (emptyText != null)
        {
            emptyText.setText(getString(R.string.h_f_s_a_s));
        }
    }

    public void loadProgressData(int type)
    {
        // A running load is cancelled before a new one starts, so its results cannot overwrite the
        // newer ones; a cancelled AsyncTask skips onPostExecute.
        if (progressTask != null)
        {
            progressTask.cancel(true);
            progressTask = null;
        }
        progressTask = new ProgressLoadTask(SearchFragment.this, type);
        progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadKnownWords(int type)
    {
        if (knownWordsTask != null)
        {
            knownWordsTask.cancel(true);
            knownWordsTask = null;
        }
        knownWordsTask = new KnownWordsTask(SearchFragment.this, type);
        knownWordsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void applyFilters();

    public ArrayList<Integer> getFilterItems(int filterType)
    {
        return selectedFilters.get(filterType);
    }

    public final EditText findSearchEditText()
    {
        if (getActivity() != null)
        {
            // Returns null when that fragment is absent or this fragment is not attached to an
            // activity.
            SearchFragment2 target = (SearchFragment2) getActivity().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
            if (target != null)
            {
                return target.getSearchEditText();
            }
        }
        return null;
    }

    public void setFilterActive(boolean active)
    {
        filterActive = active;
    }

    public abstract void refreshList();

    public abstract void onSearchTextChanged(String text);

    public abstract void onWordUpdate(SerializableGroupList list);

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaches the watcher and editor listener from the field, which belongs to another
        // fragment, so it stops calling back into this one.
        if (searchEditText != null)
        {
            searchEditText.removeTextChangedListener(textWatcher);
            searchEditText.setOnEditorActionListener(null);
            textWatcher = null;
            searchEditText = null;
        }
        if (progressTask != null)
        {
            progressTask.cancel(true);
        }
        if (knownWordsTask != null)
        {
            knownWordsTask.cancel(true);
        }
        selectedFilters = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The filter fragment sits in the activity's fragment manager, not this fragment's, so it
        // must be removed explicitly when this view goes away.
        removeFilterFragment(fragmentType);
    }

    public static class ProgressLoadTask extends AsyncTask<Void, Void, Void>
    {
        public final WeakReference<SearchFragment> fragmentRef;
        public final int type;

        /**
         * Written on the background thread and handed to the fragment only in onPostExecute on the
         * main thread; stays null when there are no progress rows.
         */
        private Hashtable<Integer, Integer> loadedMap;

        public ProgressLoadTask(SearchFragment fragment, int type)
        {
            fragmentRef = new WeakReference<>(fragment);
            this.type = type;
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            // The fragment is held weakly so a pending task does not keep it alive; it is checked
            // before querying and the work is skipped once it is gone or being removed.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving())
            {
                int currentLanguageId = AppUtils.getLanguageId2(fragmentRef.get().getContext());
                ArrayList<Integer> ids = new ArrayList<>();
                // Type 2 reads word progress; any other type reads phrase progress.
                String tableName = type == 2 ? "progressWords" : "progressPhrases";
                String query = "Select distinct p_WP_ID from " + tableName + " where languageID = " + currentLanguageId;
                Cursor cursor = LanguageUserDatabase.getUserInstance(fragmentRef.get().getContext()).rawQuery(query);
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast())
                        {
                            int id = cursor.getInt(0);
                            ids.add(id);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                if (!ids.isEmpty())
                {
                    loadedMap = new Hashtable<>();
                    ProgressTask progressTask = new ProgressTask(fragmentRef.get().getContext(), currentLanguageId);
                    ArrayList<ScoreResult> results = progressTask.computeScores(ids, type);
                    if (!results.isEmpty())
                    {
                        for (ScoreResult result : results)
                        {
                            int status;
                            float score = result.getScore();
                            // A score below 1 gives status 1 whatever the category. Otherwise the
                            // category maps to a status: 0 and 5 give 2, 1 to 4 give 3 to 6, and
                            // anything else gives 0. For example score 2.5 with category 3 gives
                            // status 5.
                            if (score < 1)
                            {
                                status = 1;
                            }
                            else
                            {
                                int progressType = result.getCategory();

                                switch (progressType)
                                {
                                    case 0:
                                        status = 2;
                                        break;
                                    case 1:
                                        status = 3;
                                        break;
                                    case 2:
                                        status = 4;
                                        break;
                                    case 3:
                                        status = 5;
                                        break;
                                    case 4:
                                        status = 6;
                                        break;
                                    case 5:
                                        status = 2;
                                        break;
                                    default:
                                        status = 0;
                                }
                            }

                            loadedMap.put(result.getId(), status);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving())
            {
                // Replaces the map even when loadedMap is null, then starts the known-words load,
                // so each completed progress load is followed by one for the same type.
                fragmentRef.get().progressMap = loadedMap;
                fragmentRef.get().loadKnownWords(type);
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // The old map is cleared before loading so stale statuses are not shown meanwhile;
            // readers must handle progressMap being null until onPostExecute.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving() && fragmentRef.get().progressMap != null)
            {
                fragmentRef.get().progressMap.clear();
                fragmentRef.get().progressMap = null;
            }
        }
    }

    public static class KnownWordsTask extends AsyncTask<Void, Void, Void>
    {
        public final WeakReference<SearchFragment> fragmentRef;
        public final int type;

        private Set<Integer> loadedIds;

        public KnownWordsTask(SearchFragment fragment, int type)
        {
            fragmentRef = new WeakReference<>(fragment);
            this.type = type;
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving())
            {
                int currentLanguageId = AppUtils.getLanguageId2(fragmentRef.get().getContext());
                String table = type == 2 ? "progressWords" : "progressPhrases";
                String query = "Select Distinct p_WP_ID from " + table + " where languageID = " + currentLanguageId + " and isKnow = 1";
                Cursor cursor = LanguageUserDatabase.getUserInstance(fragmentRef.get().getContext()).rawQuery(query);
                if (cursor != null)
                {
                    if (cursor.getCount() > 0)
                    {
                        // The set is created only when rows exist, so knownIds becomes null, not
                        // empty, when the user knows no items.
                        loadedIds = Collections.synchronizedSet(new HashSet<>());
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast())
                        {
                            int id = cursor.getInt(0);
                            loadedIds.add(id);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving())
            {
                fragmentRef.get().knownIds = loadedIds;
                fragmentRef.get().progressType = type;
                // Posted after knownIds and progressType are set, so subscribers see both loads
                // finished.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(99));
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving() && fragmentRef.get().knownIds != null)
            {
                fragmentRef.get().knownIds.clear();
                fragmentRef.get().knownIds = null;
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The check makes repeated onStart calls harmless; onStop unregisters, so events arrive
        // only between start and stop.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
        {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event)
    {
        if (event != null)
        {
            // Action 100 removes both filter fragments; actions 101 and 102 carry a new sort order
            // for fragment types 2 and 3 and re-run the filters.
            if (event.getAction() == 100)
            {
                removeFilterFragment(2);
                removeFilterFragment(3);
            }
            if (fragmentType == 2 && event.getAction() == 101)
            {
                sortOrder = event.getValue();
                applyFilters();
            }
            if (fragmentType == 3 && event.getAction() == 102)
            {
                sortOrder = event.getValue();
                applyFilters();
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Match match)
    {
        if (match != null)
        {
            // getStart selects the operation, getEnd is the target filter type and getDepth is the
            // filter key, except in case 4, where a depth of 1 turns show-only-new on.
            switch (match.getStart())
            {
                case 1:
                    updateFilter(match.getEnd(), match.getDepth(), match.getValues());
                    break;
                case 2:
                    removeFilterItem(match.getEnd(), match.getDepth());
                    break;
                case 3:
                    resetFilter(match.getEnd());
                    break;
                case 4:
                    // Only sets the flag; the list is not filtered again until a later call to
                    // applyFilters or countActiveFilters.
                    showOnlyNew = match.getDepth() == 1;
                    break;
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SerializableGroupList list)
    {
        if (list != null)
        {
            onWordUpdate(list);
        }
    }

    public final void removeFilterItem(int filterType, int key)
    {
        if (fragmentType == filterType)
        {
            if (selectedFilters != null)
            {
                // Unlike updateFilter and resetFilter, removal does not call applyFilters, so the
                // list changes only on the next filter or refresh call.
                selectedFilters.remove(key);
            }
            needsRefresh = false;
        }
    }

    public final void removeFilterFragment(int filterType)
    {
        if (getActivity() != null)
        {
            String filterTag = "filter_fragment_" + filterType;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SearchFilterFragment filterFragment = (SearchFilterFragment) fragmentManager.findFragmentByTag(filterTag);
            if (filterFragment != null)
            {
                fragmentManager.beginTransaction().remove(filterFragment).commitAllowingStateLoss();
            }
        }
    }

    public void hideKeyboard()
    {
        if (getActivity() != null)
        {
            View view = getActivity().getCurrentFocus();
            if (view != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard for whichever view in the activity has focus, not just the
                // search field; nothing happens when no view is focused.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public final void updateFilter(int filterType, int key, ArrayList<Integer> values)
    {
        if (fragmentType == filterType)
        {
            // The first update creates the map, and later updates replace that key's list; for
            // example updating key 2 with [7] when it held [3, 4] leaves key 2 as [7].
            if (selectedFilters == null)
            {
                selectedFilters = new Hashtable<>();
            }
            else
            {
                selectedFilters.remove(key);
            }
            selectedFilters.put(key, values);
            needsRefresh = false;
            applyFilters();
        }
    }

    /**
     * Counts keys whose list is non-empty and does not start with -1. A counted key 5 takes one off the
     * count unless showOnlyNew is set, and with showOnlyNew key 6 adds one. For example, valid
     * keys 2 and 5 with showOnlyNew false give 2 - 1 = 1. Another type returns 0, and a matching
     * type always triggers refreshList.
     */
    public int countActiveFilters(int filterType)
    {
        int filterCount = 0;
        if (fragmentType == filterType)
        {
            if (selectedFilters != null && selectedFilters.size() > 0)
            {
                for (Integer filterId : selectedFilters.keySet())
                {
                    ArrayList<Integer> values = selectedFilters.get(filterId);
                    if (values != null && values.size() > 0 && values.get(0) != -1)
                    {
                        filterCount++;
                    }
                }
                if (hasFilter(5) && selectedFilters.get(5).get(0) != -1 && !showOnlyNew)
                {
                    filterCount--;
                }
                else if (showOnlyNew && hasFilter(6))
                {
                    filterCount++;
                }
            }

            refreshList();
        }
        return filterCount;
    }

    public boolean isProgressType(int type)
    {
        boolean status;
        status = progressType == type;
        return status;
    }

    public int getSelectedCount()
    {
        return selectedCount;
    }
}
