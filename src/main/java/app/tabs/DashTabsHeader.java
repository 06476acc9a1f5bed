/*
 * Builds the dashboard's tab header from views already inflated in the activity. It shows one tab
 * container per level id (1, 2 or 3) in the given list, sizes the indicator row, colours the
 * starting tab and passes the same views to the CustomToolbar. Purchase state decides both how the
 * selected index maps to a tab and the order in which the titles are handed to the toolbar. Click
 * listeners turn a tab's level id into its position in the list, and an app-bar listener fades the
 * title bar as the header scrolls.
 */
package app.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.norvotix.french6000.R;
import com.norvotix.widgets.CustomToolbar;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import util.AppUtils;

public class DashTabsHeader {
	/**
	 * Level ids (1 to 3) the header shows; the caller's list is stored by reference, so
	 * isLevelSelected sees later changes to it.
	 */
	public ArrayList<Integer> selectedLevels;

	public TextViewCustom alphabetTab;
	public TextViewCustom wordsTab;
	public TextViewCustom phrasesTab;

	/**
	 * Indicator line that every highlight method recolours; it is handed to the toolbar together
	 * with lineOne.
	 */
	public LinearLayout lineTwo;

	public DashTabsHeader(final Activity currentActivity, final CustomToolbar toolbar, final ArrayList<Integer> levels)
	{
		selectedLevels = levels;

		boolean isNotPurchased = AppUtils.isNotPurchased(currentActivity);
		int selectedIndex = AppUtils.getLayoutMode(currentActivity);

		Window window = currentActivity.getWindow();

		if(window != null)
		{
			ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
			ViewGroup coursesContent = decorViewGroup.findViewById(android.R.id.content);

			if(coursesContent != null)
			{
				AppBarLayout appBar = coursesContent.findViewById(R.id.appBar);
				final LinearLayout titleContainer = decorViewGroup.findViewById(R.id.titleToolbarContainer);

				LinearLayout alphabetTabContainer = coursesContent.findViewById(R.id.levels_alphabet_tab);
				LinearLayout wordsTabContainer = coursesContent.findViewById(R.id.levels_words_tab);
				LinearLayout phrasesTabContainer = coursesContent.findViewById(R.id.levels_phrases_tab);

				LinearLayout lineOne = coursesContent.findViewById(R.id.line_one);
				LinearLayout dashTabsParent = coursesContent.findViewById(R.id.dashTabsParent);
				lineTwo = coursesContent.findViewById(R.id.line_two);

				alphabetTab = coursesContent.findViewById(R.id.title_tab_one);
				wordsTab = coursesContent.findViewById(R.id.title_tab_two);
				phrasesTab = coursesContent.findViewById(R.id.title_tab_three);

				// Apart from appBar, the views found here are used without null checks, so the
				// layout must contain every one of these ids.
				titleContainer.setVisibility(View.VISIBLE);
				// Both rows get one weight share per level, so with levels [2,3] each visible tab
				// and each indicator share takes half the row.
				titleContainer.setWeightSum(levels.size());
				dashTabsParent.setBackgroundColor(currentActivity.getResources().getColor(R.color.app_toolbar_background));

				LinearLayout linesContainer = coursesContent.findViewById(R.id.linesContainer);
				linesContainer.setWeightSum(levels.size());

				if(isLevelSelected(1))
				{
					alphabetTabContainer.setVisibility(View.VISIBLE);
				}else
				{
					alphabetTabContainer.setVisibility(View.GONE);
				}

				if(isLevelSelected(2))
				{
					wordsTabContainer.setVisibility(View.VISIBLE);
				}else
				{
					wordsTabContainer.setVisibility(View.GONE);
				}

				if(isLevelSelected(3))
				{
					phrasesTabContainer.setVisibility(View.VISIBLE);
				}else
				{
					phrasesTabContainer.setVisibility(View.GONE);
				}

				// With the weight sum equal to the level count, lineOne fills selectedIndex shares
				// of the row; index 1 with two levels gives it half the width.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lineOne.getLayoutParams();
				params.weight = selectedIndex;
				lineOne.setLayoutParams(params);

				// Not-purchased screens read selectedIndex through highlightTwoTabs, where 0 means
				// words, while purchased screens use highlightThreeTabs, where 0 means alphabet.
				if(isNotPurchased)
				{
					highlightTwoTabs(selectedIndex, currentActivity);
				}else
				{
					highlightThreeTabs(selectedIndex, currentActivity);
				}

				// Each tab goes to the position of its level id in levels, not to a fixed index;
				// with levels [2,3], tapping phrases calls setCurrentItem(1).
				alphabetTabContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						toolbar.setCurrentItem(levels.indexOf(1));
					}
				});

				wordsTabContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						toolbar.setCurrentItem(levels.indexOf(2));
					}
				});

				phrasesTabContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						toolbar.setCurrentItem(levels.indexOf(3));
					}
				});

				alphabetTab.refreshTextSize();
				alphabetTab.setText(coursesContent.getResources().getString(R.string.app_alphabet_tab_name));

				wordsTab.refreshTextSize();
				wordsTab.setText(coursesContent.getResources().getString(R.string.app_words_tab_name));

				phrasesTab.refreshTextSize();
				phrasesTab.setText(coursesContent.getResources().getString(R.string.app_phrases_tab_name));

				if(!isNotPurchased)
				{
					// Both branches pass the same colours and differ only in title order:
					// alphabet, words, phrases when purchased, and words, phrases, alphabet
					// otherwise, matching the index mapping of highlightTwoTabs.
					toolbar.setColors(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color),
							currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color),
							currentActivity.getResources().getColor(R.color.words_toolbar_background_color),
							currentActivity.getResources().getColor(R.color.words_toolbar_background_color),
							currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
					toolbar.setViews(lineOne, lineTwo, alphabetTab, wordsTab, phrasesTab);
				}else
				{
					toolbar.setColors(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color),
							currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color),
							currentActivity.getResources().getColor(R.color.words_toolbar_background_color),
							currentActivity.getResources().getColor(R.color.words_toolbar_background_color),
							currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
					toolbar.setViews(lineOne, lineTwo, wordsTab, phrasesTab, alphabetTab);
				}

				// Comes after setColors and setViews, so both have been supplied before the
				// starting page is selected.
				toolbar.selectPage(selectedIndex);

				if(appBar != null)
				{
					appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
						@Override
						public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
						{
							// Fade the title out over the first half of the scroll range.
							float maxScroll = appBarLayout.getTotalScrollRange()*0.5f;
							// Alpha is (maxScroll - |offset|) / maxScroll; a total range of 200
							// gives maxScroll 100, so offset -40 yields 0.6 and offset -150 yields
							// -0.5, which the else branch clamps to 0.
							float alpha = (((float)100/maxScroll*(maxScroll-Math.abs(verticalOffset)))/100);
							if(alpha >= 0)
							{
								titleContainer.setAlpha(alpha);
							}else
							{
								titleContainer.setAlpha(0f);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * False when the list is null or empty, otherwise whether it holds the id; the int is boxed,
	 * so contains compares by value.
	 */
	public final boolean isLevelSelected(int position)
	{
		boolean isSelected = false;
		if(selectedLevels != null && !selectedLevels.isEmpty())
		{
			isSelected = selectedLevels.contains(position);
		}
		return isSelected;
	}

	/**
	 * Index 0 selects words and 1 selects phrases; any other index leaves the colours as they are.
	 */
	public final void highlightTwoTabs(int position, Activity currentActivity)
	{
		switch (position)
		{
			case 0:
				highlightWordsTab(currentActivity);
				break;
			case 1:
				highlightPhrasesTab(currentActivity);
				break;
		}
	}

	/**
	 * Indexes 0, 1 and 2 select alphabet, words and phrases; other values change nothing.
	 */
	public final void highlightThreeTabs(int position, Activity currentActivity)
	{
		switch (position)
		{
			case 0:
				highlightAlphabetTab(currentActivity);
				break;
			case 1:
				highlightWordsTab(currentActivity);
				break;
			case 2:
				highlightPhrasesTab(currentActivity);
				break;
		}
	}

	/**
	 * Each highlight method paints lineTwo the same background and gives one title the selected
	 * colour and the other two the unselected colour, so the constructor must have assigned all
	 * four fields first.
	 */
	public final void highlightPhrasesTab(Activity currentActivity)
	{
		lineTwo.setBackgroundColor(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
		alphabetTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		wordsTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		phrasesTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color));
	}

	public final void highlightWordsTab(Activity currentActivity)
	{
		lineTwo.setBackgroundColor(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
		alphabetTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		wordsTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color));
		phrasesTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
	}

	public final void highlightAlphabetTab(Activity currentActivity)
	{
		lineTwo.setBackgroundColor(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
		alphabetTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color));
		wordsTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		phrasesTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
	}
}
