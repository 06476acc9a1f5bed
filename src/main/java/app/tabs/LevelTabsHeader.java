/*
 * Builds the level screen's tab header from views inside the activity's courses container. It
 * shows one tab per level id (1, 2 or 3) in the list and sizes the indicator to the selected
 * position. It pads the colour and title lists to three before handing them to the CustomToolbar,
 * listed tabs first in list order and absent ones after. Clicks map a level id to its list
 * position, the app bar fades the title as it scrolls, and show and hide toggle the app bar and
 * title together. The alphabet views are optional, but the others must exist.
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

public class LevelTabsHeader {

	/**
	 * Kept as fields so show, hide and the scroll listener can reach them after construction; they
	 * stay null if the window or courses container was not found.
	 */
	public LinearLayout titleContainer;
	public LinearLayout lineTwo;
	public AppBarLayout appBar;

	public TextViewCustom alphabetTab;
	public TextViewCustom wordsTab;
	public TextViewCustom phrasesTab;

	public LevelTabsHeader(final Activity currentActivity, final CustomToolbar toolbar, final ArrayList<Integer> levels, int selectedPosition)
	{
		Window window = currentActivity.getWindow();

		if(window != null)
		{
			ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
			ViewGroup coursesContent = decorViewGroup.findViewById(android.R.id.content);
			// Narrows the search to the courses container; the null check below covers this
			// lookup, not the content view it starts from.
			coursesContent = coursesContent.findViewById(R.id.CoursesContentContainer);

			if(coursesContent != null)
			{
				appBar = coursesContent.findViewById(R.id.appBar);
				titleContainer = decorViewGroup.findViewById(R.id.titleToolbarContainer);

				LinearLayout alphabetTabContainer = coursesContent.findViewById(R.id.levels_alphabet_tab);
				LinearLayout wordsTabContainer = coursesContent.findViewById(R.id.levels_words_tab);
				LinearLayout phrasesTabContainer = coursesContent.findViewById(R.id.levels_phrases_tab);

				LinearLayout lineOne = coursesContent.findViewById(R.id.line_one);
				lineTwo = coursesContent.findViewById(R.id.line_two);

				alphabetTab = coursesContent.findViewById(R.id.title_tab_one);
				wordsTab = coursesContent.findViewById(R.id.title_tab_two);
				phrasesTab = coursesContent.findViewById(R.id.title_tab_three);

				// Title and indicator rows both take one weight share per level.
				titleContainer.setWeightSum(levels.size());

				LinearLayout linesContainer = coursesContent.findViewById(R.id.linesContainer);
				linesContainer.setWeightSum(levels.size());

				// Only the alphabet container and title are null-checked, so a layout without them
				// still works; the words and phrases views are required.
				if(alphabetTabContainer != null)
				{
					if(levels.contains(1))
					{
						alphabetTabContainer.setVisibility(View.VISIBLE);
					}else
					{
						alphabetTabContainer.setVisibility(View.GONE);
					}
				}

				if(levels.contains(2))
				{
					wordsTabContainer.setVisibility(View.VISIBLE);
				}else
				{
					wordsTabContainer.setVisibility(View.GONE);
				}

				if(levels.contains(3))
				{
					phrasesTabContainer.setVisibility(View.VISIBLE);
				}else
				{
					phrasesTabContainer.setVisibility(View.GONE);
				}

				// lineOne's weight is selectedPosition shares out of levels.size(); position 2 of
				// 3 fills two thirds of the row.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lineOne.getLayoutParams();
				params.weight = selectedPosition;
				lineOne.setLayoutParams(params);

				if(alphabetTab != null)
				{
					alphabetTab.refreshTextSize();
					alphabetTab.setText(coursesContent.getResources().getString(R.string.app_alphabet_tab_name));
				}

				wordsTab.refreshTextSize();
				wordsTab.setText(coursesContent.getResources().getString(R.string.app_words_tab_name));

				phrasesTab.refreshTextSize();
				phrasesTab.setText(coursesContent.getResources().getString(R.string.app_phrases_tab_name));

				ArrayList<Integer> colors = new ArrayList<>();

				// selectedPosition is a list position, so it is turned into a level id before
				// highlighting; with levels [2,3] and position 1, id 3 highlights phrases. A
				// position past the end skips highlighting.
				if(levels.size() > selectedPosition)
				{
					highlightTab(levels.get(selectedPosition), currentActivity);
				}

				// One colour per level, all the same value; the padding below needs at least one
				// level, since it reads the last entry.
				for(int i = 0; i < levels.size(); i++)
				{
					colors.add(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
				}

				// setColors takes three page colours, so a shorter list repeats its last one; two
				// levels give [c, c, c].
				if(colors.size() < 3)
				{
					int lastColor = colors.get(colors.size() - 1);
					for(int i = colors.size(); i < 3; i++)
					{
						colors.add(lastColor);
					}
				}

				if(alphabetTabContainer != null)
				{
					alphabetTabContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							toolbar.setCurrentItem(levels.indexOf(1));
						}
					});
				}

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

				ArrayList<TextViewCustom> textViews = new ArrayList<>();

				// Titles are ordered by page position: listed ids first in list order, then
				// unlisted ones, so levels [2,3] give words, phrases, alphabet, with the hidden
				// alphabet title in the third slot.
				for(int levelId : levels)
				{
					switch (levelId) {
						case 1:
							textViews.add(alphabetTab);
							break;
						case 2:
							textViews.add(wordsTab);
							break;
						case 3:
							textViews.add(phrasesTab);
							break;
						default:
							break;
					}
				}

				// Runs only when fewer than three ids matched; with all three listed, every title
				// is already present.
				if(textViews.size() < 3)
				{
					if(!levels.contains(1)) {
						textViews.add(alphabetTab);
					}
					if(!levels.contains(2)) {
						textViews.add(wordsTab);
					}
					if(!levels.contains(3)) {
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
							// Example: a range of 300 gives maxScroll 150, so offset -75 yields
							// 0.5 and offset -225 yields -0.5, clamped to 0.
							float alpha = (((float)100/maxScroll*(maxScroll-Math.abs(verticalOffset)))/100);
							if(alpha >= 0)
							{
								// Reads titleContainer through the static accessor on each
								// callback, so it uses the field's current value.
								LevelTabsHeader.getTitleContainer(LevelTabsHeader.this).setAlpha(alpha);
							}else
                            {
								LevelTabsHeader.getTitleContainer(LevelTabsHeader.this).setAlpha(0f);
                            }
						}
					});
				}
			}
		}
	}

	/**
	 * The guards let show and hide be called even when the constructor found no window or
	 * container.
	 */
	public void show()
	{
		if(appBar != null) {
			appBar.setVisibility(View.VISIBLE);
		}
		if(titleContainer != null)
		{
			titleContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hide()
	{
		if(appBar != null) {
			appBar.setVisibility(View.GONE);
		}
		if(titleContainer != null)
		{
			titleContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Accessor used by the scroll listener; header must not be null.
	 */
	public static LinearLayout getTitleContainer(LevelTabsHeader header)
	{
		return header.titleContainer;
	}

	/**
	 * Takes a level id, not a position: 1, 2 and 3 select alphabet, words and phrases, and other
	 * values change nothing.
	 */
	public final void highlightTab(int position, Activity currentActivity)
	{
		switch (position)
		{
			case 1:
				highlightAlphabetTab(currentActivity);
				break;
			case 2:
				highlightWordsTab(currentActivity);
				break;
			case 3:
				highlightPhrasesTab(currentActivity);
				break;
		}
	}

	/**
	 * Paints lineTwo and gives one title the selected colour; alphabetTab may be null here, but
	 * wordsTab and phrasesTab may not.
	 */
	public final void highlightPhrasesTab(Activity currentActivity)
	{
		lineTwo.setBackgroundColor(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
		if(alphabetTab != null) {
			alphabetTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		}
		wordsTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		phrasesTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color));
	}

	public final void highlightWordsTab(Activity currentActivity)
	{
		lineTwo.setBackgroundColor(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
		if(alphabetTab != null) {
			alphabetTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		}
		wordsTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color));
		phrasesTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
	}

	public final void highlightAlphabetTab(Activity currentActivity)
	{
		lineTwo.setBackgroundColor(currentActivity.getResources().getColor(R.color.words_toolbar_background_color));
		if(alphabetTab != null) {
			alphabetTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_selected_tab_text_color));
		}
		wordsTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
		phrasesTab.setTextColor(currentActivity.getResources().getColor(R.color.dash_unselected_tab_text_color));
	}
}
