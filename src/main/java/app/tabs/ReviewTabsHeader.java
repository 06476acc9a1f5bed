/*
 * Builds the review screen's three-tab header on the same layout ids as the level header,
 * relabelling the titles with other string resources. Here alphabet, words and phrases name slots,
 * not content. Ids run from 0 to 2, all three containers are always shown, and each click goes to
 * a fixed page index. Colours and titles are padded to three and passed to the CustomToolbar, the
 * title fades as the app bar scrolls, and clearTabListeners later detaches the click handlers.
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

public class ReviewTabsHeader {

	public LinearLayout titleContainer;
	public LinearLayout lineTwo;

	/**
	 * Containers kept as fields so clearTabListeners can detach their listeners.
	 */
	public LinearLayout alphabetLevelTab;
	public LinearLayout wordsLevelTab;
	public LinearLayout phrasesLevelTab;

	public TextViewCustom alphabetTab;
	public TextViewCustom wordsTab;
	public TextViewCustom phrasesTab;

	public ReviewTabsHeader(final Activity currentActivity, final CustomToolbar toolbar, final ArrayList<Integer> levels, int selectedPosition)
	{
		Window window = currentActivity.getWindow();

		if(window != null)
		{
			ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
			ViewGroup coursesContent = decorViewGroup.findViewById(android.R.id.content);

			if(coursesContent != null)
			{
				AppBarLayout appBar = coursesContent.findViewById(R.id.appBar);
				titleContainer = decorViewGroup.findViewById(R.id.titleToolbarContainer);

				alphabetLevelTab = coursesContent.findViewById(R.id.levels_alphabet_tab);
				wordsLevelTab = coursesContent.findViewById(R.id.levels_words_tab);
				phrasesLevelTab = coursesContent.findViewById(R.id.levels_phrases_tab);

				LinearLayout lineOne = coursesContent.findViewById(R.id.line_one);
				lineTwo = coursesContent.findViewById(R.id.line_two);

				alphabetTab = coursesContent.findViewById(R.id.title_tab_one);
				wordsTab = coursesContent.findViewById(R.id.title_tab_two);
				phrasesTab = coursesContent.findViewById(R.id.title_tab_three);

				titleContainer.setWeightSum(levels.size());

				LinearLayout linesContainer = coursesContent.findViewById(R.id.linesContainer);
				linesContainer.setWeightSum(levels.size());

				// All three containers are shown whatever levels holds, though the weight sums
				// above still use levels.size().
				alphabetLevelTab.setVisibility(View.VISIBLE);

				wordsLevelTab.setVisibility(View.VISIBLE);

				phrasesLevelTab.setVisibility(View.VISIBLE);

				// lineOne takes selectedPosition shares of levels.size(); position 1 of 3 gives it
				// a third of the row.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lineOne.getLayoutParams();
				params.weight = selectedPosition;
				lineOne.setLayoutParams(params);


				alphabetTab.refreshTextSize();
				alphabetTab.setText(coursesContent.getResources().getString(R.string.dash_menu_performance_tab));

				wordsTab.refreshTextSize();
				wordsTab.setText(coursesContent.getResources().getString(R.string.review_for_you_tab_review));

				phrasesTab.refreshTextSize();
				phrasesTab.setText(coursesContent.getResources().getString(R.string.review_for_you_tab_favorite));

				ArrayList<Integer> colors = new ArrayList<>();

				// Ids here equal slot indexes 0 to 2, so the id at selectedPosition is used
				// directly as the tab index in updateTabColors.
				if(levels.size() > selectedPosition)
				{
					highlightSelectedTab(levels.get(selectedPosition), currentActivity);
				}

				for(int i = 0; i < levels.size(); i++)
				{
					colors.add(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
				}

				// Needs at least one level, since the last colour is copied until there are three.
				if(colors.size() < 3)
				{
					int lastColor = colors.get(colors.size() - 1);
					for(int i = colors.size(); i < 3; i++)
					{
						colors.add(lastColor);
					}
				}

					// Clicks go to fixed pages 0, 1 and 2 and skip setCurrentItem when that page
					// is already current.
					alphabetLevelTab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							if(toolbar != null && toolbar.getCurrentItem() != 0)
							{
								toolbar.setCurrentItem(0);
							}
						}
					});

				wordsLevelTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(toolbar != null && toolbar.getCurrentItem() != 1)
						{
							toolbar.setCurrentItem(1);
						}
					}
				});

				phrasesLevelTab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(toolbar != null && toolbar.getCurrentItem() != 2)
						{
							toolbar.setCurrentItem(2);
						}
					}
				});

				ArrayList<TextViewCustom> textViews = new ArrayList<>();

				// Ids 0, 1 and 2 map to the first, second and third title in list order; levels
				// [0,2] give alphabet, phrases, and wordsTab is appended below.
				for(int levelId : levels)
				{
					switch (levelId) {
						case 0:
							textViews.add(alphabetTab);
							break;
						case 1:
							textViews.add(wordsTab);
							break;
						case 2:
							textViews.add(phrasesTab);
							break;
						default:
							break;
					}
				}

				// Appends each title whose id is not listed, filling the slots after the listed
				// ones.
				if(textViews.size() <= 3)
				{
					if(!levels.contains(0)) {
						textViews.add(alphabetTab);
					}
					if(!levels.contains(1)) {
						textViews.add(wordsTab);
					}
					if(!levels.contains(2)) {
						textViews.add(phrasesTab);
					}
				}

				toolbar.setColors(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color),
						currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color),
						colors.get(0),
						colors.get(1),
						colors.get(2));

				toolbar.setViews(lineOne, lineTwo, textViews.get(0), textViews.get(1), textViews.get(2));
				toolbar.selectPage(selectedPosition);

				if(appBar != null)
				{
					appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
						@Override
						public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
						{
							// Fade the title out over the first half of the scroll range.
							float maxScroll = appBarLayout.getTotalScrollRange()*0.5f;
							// Example: a range of 80 gives maxScroll 40, so offset -10 yields 0.75
							// and offset -60 yields -0.5, clamped to 0.
							float alpha = (((float)100/maxScroll*(maxScroll-Math.abs(verticalOffset)))/100);
							if(alpha >= 0)
							{
								ReviewTabsHeader.getTitleContainer(ReviewTabsHeader.this).setAlpha(alpha);
							}else
                            {
								ReviewTabsHeader.getTitleContainer(ReviewTabsHeader.this).setAlpha(0f);
                            }
						}
					});
				}
			}
		}
	}

	public static LinearLayout getTitleContainer(ReviewTabsHeader header)
	{
		return header.titleContainer;
	}

	public final void highlightSelectedTab(int position, Activity currentActivity)
	{
		updateTabColors(currentActivity, position);
	}


	/**
	 * Slot i (0 alphabet, 1 words, 2 phrases) gets the selected colour when it equals selectedTab;
	 * a value outside 0 to 2 leaves all three unselected.
	 */
	public final void updateTabColors(Activity context, int selectedTab)
	{
		lineTwo.setBackgroundColor(context.getResources().getColor(R.color.words_toolbar_background_color));
		ArrayList<TextViewCustom> tabs = new ArrayList<>();
		tabs.add(alphabetTab);
		tabs.add(wordsTab);
		tabs.add(phrasesTab);

		for(int i = 0; i < tabs.size(); i++)
		{
			if(selectedTab == i)
			{
				tabs.get(i).setTextColor(context.getResources().getColor(R.color.dash_selected_tab_text_color));
			}else
            {
				tabs.get(i).setTextColor(context.getResources().getColor(R.color.dash_unselected_tab_text_color));
            }
		}
	}

	/**
	 * Guarded because titleContainer stays null when the constructor found no window or content
	 * view.
	 */
	public void showTitleContainer() {
		if(titleContainer != null)
		{
			titleContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Detaches each click handler and drops the container reference; the fields are null
	 * afterwards, so call it only once and only after construction.
	 */
	public void clearTabListeners() {
		alphabetLevelTab.setOnClickListener(null);
		alphabetLevelTab = null;

		wordsLevelTab.setOnClickListener(null);
		wordsLevelTab = null;

		phrasesLevelTab.setOnClickListener(null);
		phrasesLevelTab = null;
	}
}
