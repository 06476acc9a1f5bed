/*
 * Builds a search filter panel whose sections are rows of toggleable option chips, held in
 * mainContainer by child index. Chip taps update the selected* fields and post a Match event on
 * EventBus, along with the full list of chip labels as a SerializableGroupList. Incoming Range
 * events update the result count, and GroupList events relabel chips through their text tags. The
 * show button and back key hide the fragment, while the close button removes it, and both post the
 * same closing events. Sections are rebuilt in place by index, so populateSections and the
 * add*Section methods depend on mainContainer already being found in onViewCreated.
 */
package search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

import app.model3.FilterOption;
import app.model3.GroupList;
import app.model3.Marker;
import app.model3.Match;
import app.model3.Range;
import app.model3.SerializableGroupList;
import app.model3.Span;

import util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.events.ActionEvent;

public class SearchFilterFragment extends Fragment {

    /**
     * Single-choice selections hold one option id, and -1 means nothing is chosen in that section.
     */
    public int selectedFavourite = -1;
    public int selectedHide = -1;
    public int selectedFormality = -1;
    public int selectedGender = -1;
    public LinearLayout mainContainer, showButton;
    public TextView resultText, resultTextMain;
    public ArrayList<Integer> selectedLevels = new ArrayList<>();
    public ArrayList<Integer> selectedGroups = new ArrayList<>();
    public ArrayList<Integer> selectedTopics = new ArrayList<>();
    public ArrayList<Integer> selectedSubtopics = new ArrayList<>();
    public ArrayList<Integer> selectedFilters = new ArrayList<>();
    public ArrayList<Integer> selectedExtras = new ArrayList<>();
    public LayoutInflater inflater;
    public Spinner sortSpinner;
    /**
     * Overwritten from the arguments. It is sent with every event, matched against incoming Range
     * and GroupList events, and when it is 2 addExtraSection is used instead of the formality and
     * gender sections.
     */
    public int searchMode = 2;
    public boolean fromFavourite;
    /**
     * initialized stops createItemView from appending to filterItems after the first build.
     * expanded is shared with ToggleClickListener, and when true a rebuilt section 6 opens with up
     * to 100 rows and no collapse listener.
     */
    public boolean initialized = false, expanded = false;
    public int sortSelection = -1;
    /**
     * False until the spinner's first selection callback has been absorbed; applySortSelection
     * resets it to skip the callback its own setSelection causes.
     */
    public boolean spinnerReady = false;
    /**
     * One Span of section id, option id and text per chip created before initialized is set;
     * posted by postFilterItems.
     */
    public ArrayList<Span> filterItems = new ArrayList<>();

    /**
     * Rebuilt from the current topics on each addMoreSection call, unlike filterItems.
     */
    public ArrayList<Span> moreFilterItems = new ArrayList<>();

    /**
     * The three argument keys are read back in onViewCreated, and a missing key keeps the field's
     * default.
     */
    public static SearchFilterFragment newInstance(int searchMode, int resultsCount, boolean fromFavourite) {
        SearchFilterFragment filterFragment = new SearchFilterFragment();
        Bundle args = new Bundle();

        args.putInt("search_filter_main_fragment_1", searchMode);
        args.putInt("search_filter_main_fragment_2", resultsCount);
        args.putBoolean("search_filter_main_fragment_3", fromFavourite);

        filterFragment.setArguments(args);
        return filterFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_filter_main_layout, container, false);
        // The layout is mirrored when AppUtils.isRtlLanguageId is true for the current index. The
        // same check decides the left-to-right marks in the sort spinner.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays 0 without the argument, which disables the show button in updateResultCount.
        int resultsCount = 0;

        if (getArguments() != null) {
            if (getArguments().containsKey("search_filter_main_fragment_1")) {
                searchMode = getArguments().getInt("search_filter_main_fragment_1");
            }
            if (getArguments().containsKey("search_filter_main_fragment_2")) {
                resultsCount = getArguments().getInt("search_filter_main_fragment_2");
            }
            if (getArguments().containsKey("search_filter_main_fragment_3")) {
                fromFavourite = getArguments().getBoolean("search_filter_main_fragment_3");
            }
        }

        mainContainer = view.findViewById(R.id.search_filter_main_container);
        showButton = view.findViewById(R.id.filter_show_button);

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               applyFilter();
            }
        });

        final NestedScrollView scrollView = view.findViewById(R.id.filter_scroll);

        LinearLayout clearButton = view.findViewById(R.id.filter_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only when one of the listed selections is set. It then resets every
                // selection, rebuilds all sections so no chip shows as selected, and posts Match
                // with selectId 3 and an empty list.
                if (selectedHide != -1 || !selectedLevels.isEmpty() || !selectedGroups.isEmpty() || !selectedTopics.isEmpty() || !selectedSubtopics.isEmpty() || !selectedExtras.isEmpty() || selectedFormality != -1 || selectedGender != -1) {
                    selectedFavourite = -1;
                    selectedHide = -1;
                    selectedLevels.clear();
                    selectedGroups.clear();
                    selectedTopics.clear();
                    selectedSubtopics.clear();
                    selectedFilters.clear();
                    selectedExtras.clear();
                    selectedFormality = -1;
                    selectedGender = -1;

                    // sortSpinner is null when the sort container was hidden.
                    if (sortSpinner != null) {
                        sortSpinner.setSelection(0);
                    }

                    // initialized is already true here, so rebuilding does not append duplicate
                    // labels to filterItems.
                    populateSections();
                    postSelectionEvent(3, -1, new ArrayList<>());
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            }
        });

        resultText = view.findViewById(R.id.text_show_button_result);
        resultTextMain = view.findViewById(R.id.text_show_button_result_main);

        LinearLayout closeButton = view.findViewById(R.id.filter_header_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postSelectionEvent(3, -1, new ArrayList<>());
                closeFilter();
            }
        });

        int mainLang = AppUtils.getLanguageId2(getActivity());
        int curLang = AppUtils.getCurrentIndex(getActivity());

        // With only one language in play there is nothing to sort by, so the sort row is hidden
        // and sortSpinner stays null.
        if (mainLang == curLang) {
            LinearLayout container = view.findViewById(R.id.search_filter_sort_by_container);
            container.setVisibility(View.GONE);
        } else {
            String[] sortItems = new String[2];
            boolean isRTL = AppUtils.isRtlLanguageId(getActivity(), curLang);

            // Left-to-right mark keeps language names readable in RTL layouts
            sortItems[0] = (isRTL ? "\u200E" : "") + AppUtils.getLocalizedString(getActivity(), mainLang);
            sortItems[1] = (isRTL ? "\u200E" : "") + AppUtils.getLocalizedString(getActivity(), curLang);

            sortSpinner = view.findViewById(R.id.spinner1);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.filter_spinner_item, sortItems) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Passing null instead of convertView inflates a fresh row each time, so the
                    // colours set below never carry over to another position. The row at
                    // sortSelection gets the highlight colour.
                    View mView = super.getDropDownView(position, null, parent);
                    if (getActivity() != null) {
                        ((TextView) mView).setTextColor(getResources().getColor(R.color.text_type_0_color));

                        if (position == sortSelection) {
                            mView.setBackgroundColor(getActivity().getResources().getColor(R.color.levels_progress_inactive));
                        } else {
                            mView.setBackgroundColor(getActivity().getResources().getColor(R.color.levels_progress_inactive2));
                        }
                    }

                    return mView;
                }
            };

            adapter.setDropDownViewResource(R.layout.filter_spinner_item2);
            sortSpinner.setAdapter(adapter);

            // Restores a position stored earlier, for example by applySortSelection before this
            // view existed.
            if (sortSelection != -1) {
                sortSpinner.setSelection(sortSelection);
            }

            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    sortSelection = position;
                    // The first callback comes from the initial selection and is skipped
                    if (spinnerReady) {
                        EventBus.getDefault().post(new ActionEvent(101, position));
                        EventBus.getDefault().post(new ActionEvent(102, position));
                    } else {
                        spinnerReady = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // Sections are built while initialized is false so their chips fill filterItems; the
        // labels are posted, and only then is the flag set.
        populateSections();
        updateResultCount(resultsCount);
        postFilterItems();
        initialized = true;
        EventBus.getDefault().post(new Marker(8));
    }

    /**
     * Each add*Section method follows this pattern: it returns if the activity is gone, removes
     * the old section at index if one exists, and inserts a new one at the same index. On the
     * first build from populateSections the indexes are used in ascending order, so each section
     * is appended after the previous one. Passes curIndex on to AppUtils.buildFilterItems, and
     * chips go to section id 3, which feeds selectedLevels.
     */
    public final void replaceLevelSection(int index, int curIndex) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        ArrayList<FilterOption> levels = AppUtils.buildFilterItems(getActivity(), curIndex);
        String title = getString(R.string.flt_10);

        mainContainer.addView(createSectionView(3, title, levels, null), index);
    }

    /**
     * Indexes must match those used in the click handlers, which rebuild index 4 on topic and
     * subtopic taps. Mode 2 yields six sections (0–5), and any other mode yields seven (0–6).
     */
    public final void populateSections() {
        addHideSection(0);
        replaceLevelSection(1, searchMode);
        addGroupSection(2);
        addTopicSection(3);
        // withTitle true both recomputes the subtopic selection and replaces the section's view.
        addMoreSection(4, true);
        if (searchMode == 2) {
            addExtraSection(5);
        } else {
            addFormalitySection(5);
            addGenderSection(6);
        }
    }

    public final void addFormalitySection(int index) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        ArrayList<FilterOption> formal = AppUtils.getFilterOptions2(getActivity());
        String title = getString(R.string.flt_27);

        mainContainer.addView(createSectionView(8, title, formal, null), index);
    }

    public final void addHideSection(int index) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        ArrayList<FilterOption> sortItems = AppUtils.buildSortItems(getActivity());
        // The title text differs by searchMode, but the options are the same.
        String title = getString(searchMode == 2 ? R.string.flt_7 : R.string.flt_36);

        mainContainer.addView(createSectionView(2, title, sortItems, null), index);
    }

    public final void addGroupSection(int index) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        ArrayList<FilterOption> groupItems = AppUtils.getLevels(getActivity(), searchMode);
        String title = getString(R.string.flt_18);

        mainContainer.addView(createSectionView(4, title, groupItems, null), index);
    }

    public final void addGenderSection(int index) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        ArrayList<FilterOption> gender = AppUtils.getFilterOptions(getActivity());
        String title = getString(R.string.flt_30);

        mainContainer.addView(createSectionView(9, title, gender, null), index);
    }

    public final void addExtraSection(int index) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        ArrayList<FilterOption> posItems = AppUtils.getPosTranslations(getActivity());
        String title = getString(R.string.flt_22);

        mainContainer.addView(createSectionView(7, title, posItems, null), index);
    }

    /**
     * Recomputes selectedSubtopics and moreFilterItems, then posts them. When withTitle is false
     * the section view is left as is, so a subtopic tap keeps the chips' own selected states. With
     * no explicit picks, every subtopic of the chosen topics counts as selected; for topic A with
     * subtopics 10 and 11 that gives [10, 11]. Once the user picks 11, selectedFilters is [11] and
     * so is selectedSubtopics.
     */
    public final void addMoreSection(int index, boolean withTitle) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (withTitle && mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        if (selectedFilters.size() == 0) {
            selectedSubtopics.clear();
            ArrayList<FilterOption> list = AppUtils.getSubtopicsByTopics(getActivity(), searchMode, selectedTopics);
            if (list != null && list.size() > 0) {
                for (FilterOption f : list) {
                    selectedSubtopics.add(f.getId());
                }
            }
        } else {
            selectedSubtopics.clear();
            // A separate copy, not the same list: the section-6 click handler adds and removes ids
            // on both lists, which would apply twice to a single shared list.
            selectedSubtopics = new ArrayList<>(selectedFilters);
        }

        // moreFilterItems mirrors the subtopic options. The next postFilterItems posts it after
        // filterItems.
        ArrayList<FilterOption> extraItems = AppUtils.getSubtopicsByTopics(getActivity(), searchMode, selectedTopics);
        moreFilterItems.clear();

        for (FilterOption i : extraItems) {
            moreFilterItems.add(new Span(6, i.getId(), i.getText()));
        }

        // Posts Match with selectId 1 for section 6; postSelectionEvent also reposts the labels,
        // now with the new moreFilterItems.
        postSelectionEvent(1, 6, selectedSubtopics);

        String title = getString(R.string.flt_20);
        String warning = getString(R.string.flt_21);

        // With no subtopics, createSectionView shows the warning text instead of chips.
        if (withTitle) {
            mainContainer.addView(createSectionView(6, title, extraItems, warning), index);
        }
    }

    public final void addTopicSection(int index) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mainContainer != null && mainContainer.getChildCount() > index) {
            mainContainer.removeViewAt(index);
        }

        ArrayList<FilterOption> themeItems = AppUtils.getTopics(getActivity(), searchMode);
        String title = getString(R.string.flt_19);

        mainContainer.addView(createSectionView(5, title, themeItems, null), index);
    }

    /**
     * Inflates one section with its title. With options, it adds one chip per option to the top
     * FlowLayout and attaches a FlowCollapseListener that trims the section to two rows. Section 6
     * skips the collapse while expanded so it stays open across rebuilds. Without options but with
     * a warning, it shows the warning and resets expanded for section 6. Returns null when the
     * activity or inflater is unavailable.
     */
    public final View createSectionView(int id, String title, ArrayList<FilterOption> options, String warn) {
        if (getActivity() == null) {
            return null;
        }

        if (inflater == null) {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (inflater == null) {
            return null;
        }

        View sectionView = inflater.inflate(R.layout.search_filter_item, null);
        if (sectionView == null) {
            return null;
        }

        TextView sectionText = sectionView.findViewById(R.id.search_filter_text_one);
        sectionText.setText(title);

        if (options != null && !options.isEmpty()) {
            FlowLayout topContainer = sectionView.findViewById(R.id.flow_filter_container_top);

            if (id == 6 && expanded) {
                topContainer.setMaxRows(100);
            }

            FlowLayout bottomContainer = sectionView.findViewById(R.id.flow_filter_container_bottom);
            TextView expandText = sectionView.findViewById(R.id.search_filter_more_text);

            for (FilterOption option : options) {
                // The section id is passed as both sectionId and filterId, so pre-selection
                // applies only to chips of section 6.
                View optionView = createItemView(id, option, id);
                topContainer.addView(optionView);
            }

            if (id != 6 || !expanded) {
                int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_small);
                topContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                        new FlowCollapseListener(SearchFilterFragment.this, topContainer, padding, expandText, bottomContainer)
                );
            }

        } else if (warn != null) {
            if (id == 6) {
                expanded = false;
            }

            TextView warnText = sectionView.findViewById(R.id.search_filter_warning_text);
            warnText.setVisibility(View.VISIBLE);
            warnText.setText(warn);
        }

        return sectionView;
    }

    /**
     * Builds one chip. Its container is tagged with the option id, and its text view with
     * "filter_<section>_<option>" for setFilterText. Only section-6 chips start selected, taken
     * from selectedFilters; chips of other sections start unselected on each rebuild. Its click
     * handler toggles the chip, swaps the icon and updates the matching selection field before
     * posting a Match event.
     */
    public final View createItemView(int sectionId, FilterOption option, int filterId) {
        if (getActivity() == null) {
            return null;
        }

        if (inflater == null) {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (inflater == null) {
            return null;
        }

        final View itemView = inflater.inflate(R.layout.search_filter_secondary_item, null);
        if (itemView == null) {
            return null;
        }

        LinearLayout container = itemView.findViewById(R.id.filter_secondary_item);
        container.setTag(option.getId());

        final ImageView icon = itemView.findViewById(R.id.filter_secondary_item_icon);
        final TextView text = itemView.findViewById(R.id.filter_secondary_item_text);

        boolean preSelected = filterId == 6 && selectedFilters.contains(option.getId());

        if (preSelected) {
            itemView.setSelected(true);
            if (option.getActiveIconId() != -1) {
                icon.setImageResource(AppUtils.getDrawableId(getActivity(), String.valueOf(option.getActiveIconId())));
            }
        } else {
            if (option.getIdleIconId() != -1) {
                icon.setImageResource(AppUtils.getDrawableId(getActivity(), String.valueOf(option.getIdleIconId())));
            }
        }

        // For section 5 and option 12 the tag is "filter_5_12"; GroupList events find chips by
        // this string.
        text.setTag("filter_" + sectionId + "_" + option.getId());
        text.setText(option.getText());

        if (!initialized) {
            filterItems.add(new Span(sectionId, option.getId(), option.getText()));
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state before this tap; every branch below reads it as the old value.
                final boolean selected = itemView.isSelected();

                // Single-choice sections: deselect the item previously tagged with the section's property
                if (sectionId == 1 || sectionId == 2 || sectionId == 8 || sectionId == 9) {
                    String prop = "";

                    switch (sectionId) {
                        case 1:
                            prop = "favourite";
                            break;
                        case 2:
                            prop = "hide";
                            break;
                        case 8:
                            prop = "formal_informal";
                            break;
                        case 9:
                            prop = "man_woman";
                             break;
                    }

                    // The chosen chip of a single-choice section carries the section's prop string
                    // as its plain tag, with its active icon id under R.id.resSearch and its idle
                    // icon id under R.id.activate_btn. Each section has a different prop, so the
                    // search over the whole container finds that section's chip only.
                    View sameSectionItem = mainContainer.findViewWithTag(prop);

                    if (sameSectionItem != null && sameSectionItem.isSelected()) {
                        sameSectionItem.setSelected(false);

                        String active = (String) sameSectionItem.getTag(R.id.resSearch);
                        String idle = (String) sameSectionItem.getTag(R.id.activate_btn);

                        if (getActivity() != null && active != null && idle != null && option.getActiveIconId() != -1 && option.getIdleIconId() != -1) {
                            ImageView icon = sameSectionItem.findViewById(R.id.filter_secondary_item_icon);
                            if (icon != null) {
                                // When the tapped chip was unselected, the previously chosen chip
                                // falls back to its idle icon.
                                icon.setImageResource(AppUtils.getDrawableId(getActivity(), !selected ? idle : active));
                            }
                        }

                        sameSectionItem.setTag(null);
                        sameSectionItem.setTag(R.id.resSearch, null);
                        sameSectionItem.setTag(R.id.activate_btn, null);
                    }

                    // Selecting moves the prop tag and icon ids onto this chip so the next tap in
                    // the section can find it; deselecting leaves no chip tagged.
                    if (!selected) {
                        itemView.setTag(prop);
                        itemView.setTag(R.id.resSearch, String.valueOf(option.getActiveIconId()));
                        itemView.setTag(R.id.activate_btn, String.valueOf(option.getIdleIconId()));
                    } else {
                        itemView.setTag(null);
                        itemView.setTag(R.id.resSearch, null);
                        itemView.setTag(R.id.activate_btn, null);
                    }
                }

                // Swaps the icon to the state after this tap. Options with -1 for either icon id
                // keep their icon.
                if (getActivity() != null && option.getActiveIconId() != -1 && option.getIdleIconId() != -1) {
                    icon.setImageResource(AppUtils.getDrawableId(getActivity(), String.valueOf(selected ? option.getIdleIconId() : option.getActiveIconId())));
                }

                itemView.setSelected(!selected);
                ArrayList<Integer> list;

                switch (sectionId) {
                    case 1:
                        if (!selected) {
                            selectedFavourite = option.getId();
                        } else {
                            selectedFavourite = -1;
                        }

                        // Even a cleared choice is sent as a one-item list, [-1].
                        list = new ArrayList<>();
                        list.add(selectedFavourite);

                        postSelectionEvent(1, sectionId, list);
                        break;
                    case 2:
                        if (!selected) {
                            selectedHide = option.getId();
                        } else {
                            selectedHide = -1;
                        }

                        list = new ArrayList<>();
                        list.add(selectedHide);

                        postSelectionEvent(1, sectionId, list);
                        break;
                    case 3:
                        if (!selected) {
                            selectedLevels.add(option.getId());
                        } else {
                            // The Integer cast removes by value; an int argument would remove by
                            // index.
                            selectedLevels.remove((Integer) option.getId());
                        }
                        postSelectionEvent(1, sectionId, selectedLevels);
                        break;
                    case 4:
                        if (!selected) {
                            selectedGroups.add(option.getId());
                        } else {
                            selectedGroups.remove((Integer) option.getId());
                        }
                        postSelectionEvent(1, sectionId, selectedGroups);
                        break;
                    case 6:
                        if (!selected) {
                            selectedFilters.add(option.getId());
                            selectedSubtopics.add(option.getId());
                        } else {
                            selectedFilters.remove((Integer) option.getId());
                            selectedSubtopics.remove((Integer) option.getId());
                        }

                        // With no explicit subtopic picks, the topics are posted with selectId 1;
                        // otherwise selectId 2 with an empty list is posted for section 5.
                        if (selectedFilters.isEmpty()) {
                            postSelectionEvent(1, 5, selectedTopics);
                        } else {
                            postSelectionEvent(2, 5, new ArrayList<Integer>());
                        }

                        // withTitle false recomputes the selection without rebuilding chips, so
                        // the tapped chip keeps its new state.
                        addMoreSection(4, false);
                        postSelectionEvent(1, sectionId, selectedSubtopics);
                        break;
                    case 5:
                        if (!selected) {
                            selectedTopics.add(option.getId());
                            if (selectedFilters.isEmpty()) {
                                postSelectionEvent(1, 5, selectedTopics);
                            } else {
                                postSelectionEvent(2, 5, new ArrayList<Integer>());
                            }

                            // The section is rebuilt so the new topic's subtopics appear as chips.
                            addMoreSection(4, true);
                        } else {
                            selectedTopics.remove((Integer) option.getId());

                            ArrayList<Integer> singleTopic = new ArrayList<>();
                            singleTopic.add(option.getId());

                            // Drop the subtopics belonging to the deselected topic
                            ArrayList<FilterOption> topicSubtopics = AppUtils.getSubtopicsByTopics(getActivity(), searchMode, singleTopic);
                            if (topicSubtopics != null && topicSubtopics.size() > 0) {
                                for (FilterOption f : topicSubtopics) {
                                    Integer id = (Integer) f.getId();
                                    selectedSubtopics.remove(id);
                                    selectedFilters.remove(id);
                                }
                            }

                            if (selectedFilters.isEmpty()) {
                                postSelectionEvent(1, 5, selectedTopics);
                            } else {
                                postSelectionEvent(2, 5, new ArrayList<Integer>());
                            }

                            // Rebuilding drops the removed topic's subtopic chips and their
                            // entries in moreFilterItems.
                            addMoreSection(4, true);
                        }
                        break;
                    case 7:
                        if (!selected) {
                            selectedExtras.add(option.getId());
                        } else {
                            selectedExtras.remove((Integer) option.getId());
                        }
                        postSelectionEvent(1, sectionId, selectedExtras);
                        break;
                    case 8:
                        if (!selected) {
                            selectedFormality = option.getId();
                        } else {
                            selectedFormality = -1;
                        }

                        list = new ArrayList<>();
                        list.add(selectedFormality);

                        postSelectionEvent(1, sectionId, list);
                        break;
                    case 9:
                        if (!selected) {
                            selectedGender = option.getId();
                        } else {
                            selectedGender = -1;
                        }

                        list = new ArrayList<>();
                        list.add(selectedGender);

                        postSelectionEvent(1, sectionId, list);
                        break;
                }
            }
        });

        return itemView;
    }

    /**
     * Posts Marker 8, applies the sort position, and after one second puts the back-key listener
     * back on the fragment view.
     */
    public void selectSortAndFocus(int option) {
        EventBus.getDefault().post(new Marker(8));
        applySortSelection(option);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registerBackKeyListener();
            }
        }, 1000);
    }

    /**
     * With a null spinner only sortSelection is stored, and onViewCreated applies it once the
     * spinner exists.
     */
    public void applySortSelection(int option) {
        sortSelection = option;
        // Cleared first when the position changes, so the callback caused by setSelection counts
        // as the initial one and is skipped.
        if (sortSpinner == null || sortSpinner.getSelectedItemPosition() != option) {
            spinnerReady = false;
        }

        if (sortSpinner != null) {
            sortSpinner.setSelection(option);
        }
    }

    /**
     * Every selection change also reposts the full list of chip labels.
     */
    public final void postSelectionEvent(int selectId, int sectorId, ArrayList<Integer> items) {
        EventBus.getDefault().post(new Match(selectId, searchMode, sectorId, items));
        postFilterItems();
    }

    public final void postFilterItems() {
        if (filterItems != null) {
            // A copy, so appending the subtopic labels never changes filterItems itself; subtopic
            // entries come last.
            ArrayList<Span> items = new ArrayList<>(filterItems);
            if (moreFilterItems != null) {
                items.addAll(moreFilterItems);
            }
            EventBus.getDefault().post(new SerializableGroupList(searchMode, items));
        }
    }

    /**
     * Hides the fragment rather than removing it, so the fragment instance and its selections
     * remain for the next time the panel is shown. Then it posts Match 4 with sector 1 when
     * explicit subtopics are picked and 0 otherwise, followed by ActionEvent 99 and Marker 0.
     */
    public final void applyFilter() {
        if (getActivity() != null) {
            if (fromFavourite) {
                showFavouriteButton();
            }
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_up_fragment, R.anim.slide_down_fragment);
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state.
            transaction.hide(SearchFilterFragment.this).commitAllowingStateLoss();

            EventBus.getDefault().post(new Match(4, searchMode, !selectedFilters.isEmpty() ? 1 : 0, null));
            EventBus.getDefault().post(new ActionEvent(99));
            EventBus.getDefault().post(new Marker(0));
        }
    }

    /**
     * Same events as applyFilter, but the fragment is removed, so its selection fields go with it.
     */
    public final void closeFilter() {
        if (getActivity() != null) {
            if (fromFavourite) {
                showFavouriteButton();
            }

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_up_fragment, R.anim.slide_down_fragment);
            transaction.remove(SearchFilterFragment.this).commitAllowingStateLoss();

            EventBus.getDefault().post(new Match(4, searchMode, !selectedFilters.isEmpty() ? 1 : 0, null));
            EventBus.getDefault().post(new ActionEvent(99));
            EventBus.getDefault().post(new Marker(0));

        }
    }

    /**
     * Looks up the button in the activity's content view, outside this fragment's own views.
     */
    public final void showFavouriteButton() {
        View rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        LinearLayout addButton = rootView.findViewById(R.id.search_favourite_add_container);
        addButton.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Range event) {
        // A Range's start is matched against searchMode and its end is taken as the result count.
        if (event != null && event.getStart() == searchMode && resultText != null) {
            updateResultCount(event.getEnd());
        }
    }

    public final void updateResultCount(int rc) {
        // The string is chosen by searchMode, and the show button is enabled only for a positive
        // count.
        String text = (searchMode == 2) ? getString(R.string.flt_24, String.valueOf(rc)) : getString(R.string.flt_25, String.valueOf(rc));

        resultText.setText(text);
        showButton.setEnabled(rc > 0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resultText.getLayoutParams();

        if (rc == 0) {
            resultTextMain.setVisibility(View.GONE);
            // With no results, the single line is enlarged and centred by equal top and bottom
            // margins. For normal 48px, small 36px and a 7px result from dpToPx(3.5f), each margin
            // is 19px.
            int newSize = getResources().getDimensionPixelSize(R.dimen.normal_text_size) - getResources().getDimensionPixelSize(R.dimen.small_x_text_size) + AppUtils.dpToPx(3.5f);
            params.setMargins(0, newSize, 0, newSize);
            resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_text_size));
        } else {
            resultTextMain.setVisibility(View.VISIBLE);
            params.setMargins(0, 0, 0, 0);
            resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_x_text_size));
        }

        resultText.setLayoutParams(params);
    }

    /**
     * Makes the fragment root focusable and focused so it receives key events; the back key, on
     * release, applies the filter and consumes the event. Does nothing once the view or activity
     * is gone.
     */
    public final void registerBackKeyListener() {
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    applyFilter();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // No Range or GroupList updates arrive while the fragment is stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBackKeyListener();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupList event) {
        if (event != null && event.getGroupId() == searchMode) {
            for (Span s : event.getItems()) {
                setFilterText(s.getStart(), s.getEnd(), s.getText());
            }
        }
    }

    public final void setFilterText(int sectionId, int elementId, String newTitle) {
        if (mainContainer != null) {
            // Chips of sections that are not currently built are not found and are skipped.
            TextView text = mainContainer.findViewWithTag("filter_" + sectionId + "_" + elementId);
            if (text != null) {
                text.setText(newTitle);
            }
        }
    }
}
