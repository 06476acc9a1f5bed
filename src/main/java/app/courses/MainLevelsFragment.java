/*
 * Shows the levels of one course in a ViewPager backed by LevelsPagerAdapter. The header has two
 * animated tabs for words (type 2) and phrases (type 3) when both are enabled, and a single header
 * otherwise. newInstance packs the course ID, initial tab, bottom-menu flag and game-origin flag
 * into arguments, which onViewCreated reads before building the pager and recording both types'
 * level settings. The back key and the left button lead to exitToCourses, and the info button
 * opens ReviewInfoFragment. onDestroyView writes back level record counts, checks the settings
 * snapshot to decide whether the courses list must reload, may return to a game, and releases the
 * adapter.
 */
package app.courses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.events.CourseEvent;
import androidx.core.graphics.ColorUtils;
import app.levels.group.LevelsPagerAdapter;
import app.progress.LevelStates;
import app.progress.UserSettings;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import org.greenrobot.eventbus.EventBus;

public class MainLevelsFragment extends Fragment 
{
    /**
     * Course whose levels are shown; read from the arguments and passed to LevelsPagerAdapter and
     * to the isGameEnabled checks.
     */
    public Integer courseId;
    /**
     * A value of 2 starts on the first page and 3 on the second page; any other value leaves the
     * two-tab header unstyled.
     */
    public Integer initialTab;
    /**
     * When true, onDestroyView asks MainActivity to return to the game, and exitToCourses sets
     * result 888 on a wpActivity before finishing it.
     */
    public Boolean startedFromGame;
    /**
     * Level settings of types 2 and 3 as read in onViewCreated; onDestroyView compares them with
     * the current values.
     */
    public String wordsSettingsKey, phrasesSettingsKey;
    public ViewPager viewPager;
    public LevelsPagerAdapter levelsAdapter;
    public boolean openBottomMenu;
    
    /**
     * Title scales of the unselected and selected tab; the page listener interpolates between
     * these two values.
     */
    public final float unselectedScale = 1.0f, selectedScale = 1.18f;

    public MainLevelsFragment() 
    {
    }

    /**
     * Values travel as arguments so the framework can rebuild the fragment with them; courseId and
     * initialTab are unboxed by putInt, so neither may be null.
     */
    public static MainLevelsFragment newInstance(Integer courseId, Integer initialTab, boolean openBottomMenu, boolean startedFromGame)
    {
        MainLevelsFragment fragment = new MainLevelsFragment();

        Bundle args = new Bundle();
        args.putBoolean("openBottomMenu", openBottomMenu);
        args.putInt("levels_main_arg_1", courseId);
        args.putInt("levels_main_arg_2", initialTab);
        args.putBoolean("levels_main_arg_3", startedFromGame);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // The toolbar is updated here only when no courses_main_fragment exists; when one does,
        // MainCoursesFragment.onConfigurationChanged refreshes the toolbar itself.
        if(getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment") == null)
            ((MainActivity)getActivity()).updateToolbar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.main_levels_fragment_layout, container, false);
        // Mirrors the layout from the language AppUtils reports, the same way the courses list
        // does.
        boolean rtl = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguage(getActivity()));

        if(rtl)
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        else
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        return view;
    }

    @Override
    public void onDestroyView() 
    {

        // Level states are written back only while the activity is not finishing. Each type that
        // already has a stored state for the course from UserSettings, not the courseId argument,
        // gets its current AppUtils record count saved.
        if(getActivity() != null && !getActivity().isFinishing())
        {
            LevelStates levelStates = new LevelStates(getActivity());
            UserSettings us = new UserSettings(getActivity());

            int currentCourseId = us.getCourseId();
            if(levelStates.hasLevelState(currentCourseId, 2, 1))
            {
                int wordRecords = AppUtils.getRecordCount(getActivity(), 2);
                levelStates.updateLevelState(currentCourseId, 2, 1, wordRecords, 2);
            }

            if(levelStates.hasLevelState(currentCourseId, 3, 1))
            {
                int phraseRecords = AppUtils.getRecordCount(getActivity(), 3);
                levelStates.updateLevelState(currentCourseId, 3, 1, phraseRecords, 2);
            }
        }

        // The bottom menu is restored only when the fragment was created with openBottomMenu true
        // and the host is MainActivity.
        if (this.openBottomMenu && getContext() instanceof MainActivity) 
        {
            ((MainActivity) getContext()).showBottomMenu();
            ((MainActivity) getContext()).updateBottomMenu();
        }

        // Relies on onViewCreated having filled both keys. If the courses fragment exists, it is
        // marked so that its own onDestroyView reloads the course; otherwise CourseEvent(1) is
        // posted.
        if (!wordsSettingsKey.equals(AppUtils.getLevelSettings(getActivity(), 2)) ||
                !phrasesSettingsKey.equals(AppUtils.getLevelSettings(getActivity(), 3))) 
        {
            // level settings changed: the courses list has to be reloaded
            if (getContext() != null) 
            {
                MainCoursesFragment coursesFragment = (MainCoursesFragment)((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
                if (coursesFragment != null) 
                    coursesFragment.markCourseChanged();
                else 
                    EventBus.getDefault().post(new CourseEvent(1));
                
            } 
            else 
            {
                EventBus.getDefault().post(new CourseEvent(1));
            }
        }

        // Returning to the game comes after the level state and settings work above, and only for
        // a MainActivity host.
        if(startedFromGame && getContext() instanceof MainActivity)
        {
            ((MainActivity) getContext()).returnToGame();
        }

        // The adapter is released and cleared before the view is destroyed; onViewCreated builds a
        // new one if the view is created again.
        levelsAdapter.release();
        levelsAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        // The root view has to be focusable in touch mode and hold focus to receive key events;
        // the key listener is set again on every resume.
        if (getView() != null) 
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() 
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) 
                {
                    // Only the key-up of BACK is consumed and leads to exitToCourses; its key-down
                    // and all other keys return false and pass on.
                    if (event.getAction() == KeyEvent.ACTION_UP) 
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK) 
                        {
                            exitToCourses();
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        // Each argument is read only when its key is present, so a missing key leaves the field
        // unchanged (null on a new instance); openBottomMenu defaults to false.
        Bundle args = getArguments();
        if(args != null)
        {
            openBottomMenu = args.getBoolean("openBottomMenu", false);
            if(args.containsKey("levels_main_arg_1"))
                courseId = args.getInt("levels_main_arg_1");

            if(args.containsKey("levels_main_arg_2"))
                initialTab = args.getInt("levels_main_arg_2");

            if(args.containsKey("levels_main_arg_3"))
                startedFromGame = args.getBoolean("levels_main_arg_3");
        }

        viewPager = view.findViewById(R.id.levels_viewpager);
        // The pager adapter is built for courseId, which is why the arguments have to be read
        // first.
        levelsAdapter = new LevelsPagerAdapter(getActivity(), courseId);
        viewPager.setAdapter(levelsAdapter);
        // These are snapshots of both types' level settings taken at view creation, which
        // onDestroyView compares against.
        wordsSettingsKey = AppUtils.getLevelSettings(getActivity(), 2);
        phrasesSettingsKey = AppUtils.getLevelSettings(getActivity(), 3);

        RelativeLayout menuBtn = view.findViewById(R.id.infoBtn);
        menuBtn.setVisibility(View.VISIBLE);
        ClickHelper btn = new ClickHelper(menuBtn, true);
        btn.setListener(new ClickHelper.ClickListener() 
        {
            @Override
            public boolean onClick(View v) 
            {
                showPopupMenu();

                return false;
            }
        });

        RelativeLayout leftButton = view.findViewById(R.id.leftCourseButton);
        leftButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                exitToCourses();
            }
        });

        final LinearLayout lineOne = view.findViewById(R.id.line_one);
        final LinearLayout lineTwo = view.findViewById(R.id.line_two);
        final TextViewCustom firstTitle = view.findViewById(R.id.title_tab_one);
        final TextViewCustom secondTitle = view.findViewById(R.id.title_tab_two);
        View levels_words_container = view.findViewById(R.id.levels_words_tab);
        View levels_phrases_container = view.findViewById(R.id.levels_phrases_tab);

        // When both types are enabled there are two tappable tabs with an animated indicator;
        // otherwise only the enabled type's header is shown and no listeners are attached.
        boolean wordsEnabled = AppUtils.isGameEnabled(getActivity(), 2, this.courseId);
        boolean phrasesEnabled = AppUtils.isGameEnabled(getActivity(), 3, this.courseId);

        if(wordsEnabled && phrasesEnabled)
        {
            ClickHelper levels_words_btn = new ClickHelper(levels_words_container, true);
            levels_words_btn.setListener(new ClickHelper.ClickListener()
            {
                @Override
                public boolean onClick(View v)
                {
                    // Tapping a tab scrolls the pager with animation, and the header then follows
                    // through onPageScrolled.
                    viewPager.setCurrentItem(0, true);

                    return false;
                }
            });

            ClickHelper levels_phrases_btn = new ClickHelper(levels_phrases_container, true);
            levels_phrases_btn.setListener(new ClickHelper.ClickListener() 
            {
                @Override
                public boolean onClick(View v) 
                {
                    viewPager.setCurrentItem(1, true);
                    
                    return false;
                }
            });

            // Styles the starting page. Tab 2 keeps page 0 with the first title selected. Tab 3
            // jumps to page 1 and gives lineOne a weight of 1, the same state the scroll listener
            // reaches at progress 1.
            if(initialTab == 2)
            {
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));
                firstTitle.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                secondTitle.setTextColor(getResources().getColor(R.color.dash_unselected_tab_text_color));
                firstTitle.setScaleX(selectedScale);
                firstTitle.setScaleY(selectedScale);
                secondTitle.setScaleX(unselectedScale);
                secondTitle.setScaleY(unselectedScale);
            }
            else if(initialTab == 3)
            {
                viewPager.setCurrentItem(1);
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));
                firstTitle.setTextColor(getResources().getColor(R.color.dash_unselected_tab_text_color));
                secondTitle.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                firstTitle.setScaleX(unselectedScale);
                firstTitle.setScaleY(unselectedScale);
                secondTitle.setScaleX(selectedScale);
                secondTitle.setScaleY(selectedScale);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineOne.getLayoutParams();
                layoutParams.weight = 1f;
                lineOne.setLayoutParams(layoutParams);
            }

            // Drives the header from the scroll progress between pages 0 and 1. Example at
            // progress 0.5: lineOne weight 0.5, both titles halfway between the unselected and
            // selected colours, and both scales 1.18 - 0.5 × 0.18 = 1.09.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() 
            {
                @Override
                public void onPageScrolled(int position, float progress, int offsetPixels) 
                {
                    // A frame with progress 0 leaves the header exactly as the last non-zero frame
                    // set it.
                    if(progress > 0.0f)
                    {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineOne.getLayoutParams();
                        layoutParams.weight = progress;
                        lineOne.setLayoutParams(layoutParams);
                        lineTwo.setBackgroundColor(ColorUtils.blendARGB(getResources().getColor(R.color.words_toolbar_background_color), getResources().getColor(R.color.words_toolbar_background_color), progress));
                        // first weights the selected colour of the first title and falls as the
                        // pager moves toward page 1; second does the opposite for the second
                        // title.
                        float first = 1.0f - progress;
                        float second = progress;
                        firstTitle.setTextColor(ColorUtils.blendARGB(getResources().getColor(R.color.dash_unselected_tab_text_color), getResources().getColor(R.color.dash_selected_tab_text_color), first));
                        secondTitle.setTextColor(ColorUtils.blendARGB(getResources().getColor(R.color.dash_unselected_tab_text_color), getResources().getColor(R.color.dash_selected_tab_text_color), second));
                        
                        firstTitle.setScaleX(selectedScale - (second) * (selectedScale - unselectedScale));
                        firstTitle.setScaleY(selectedScale - (second) * (selectedScale - unselectedScale));
                        
                        secondTitle.setScaleX(unselectedScale + (second) * (selectedScale - unselectedScale));
                        secondTitle.setScaleY(unselectedScale + (second) * (selectedScale - unselectedScale));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) 
                {
                }

                @Override
                public void onPageSelected(int i) 
                {
                }
            });
        }
        else
        {
            // Single-type case: the enabled container gets weight 2 while the other collapses to
            // zero height and zero weight, and lineTwo also takes weight 2.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) levels_words_container.getLayoutParams();
            if(wordsEnabled)
                layoutParams.weight = 2;
            else
            {
                layoutParams.height = 0;
                layoutParams.weight = 0f;
            }
            levels_words_container.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) levels_phrases_container.getLayoutParams();
            if(wordsEnabled)
            {
                layoutParams.height = 0;
                layoutParams.weight = 0f;
            }
            else
                layoutParams.weight = 2;

            levels_phrases_container.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams) lineTwo.getLayoutParams();
            layoutParams.weight = 2;
            lineTwo.setLayoutParams(layoutParams);

            // Only the enabled type's title gets the selected colour; lineTwo gets the same
            // background either way.
            if(wordsEnabled)
            {
                firstTitle.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));
            }
            else
            {
                secondTitle.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));
            }
        }
    }

    /**
     * Adds ReviewInfoFragment over popup_menu_container with no tag and no back stack entry; in
     * RTL the slide directions are mirrored, entering from the left and leaving to the right.
     */
    public final void showPopupMenu() 
    {
        if (getActivity() != null) 
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            transaction.setCustomAnimations( AppUtils.isRtl(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right,
                    AppUtils.isRtl(getContext()) ? R.animator.slide_out_to_right :  R.animator.slide_out_to_left);

            transaction.add(R.id.popup_menu_container, new ReviewInfoFragment(), null).commit();
        }
    }

    /**
     * Refreshes the courses list if its fragment exists, then removes the fragment tagged
     * courses_all_list_fragment. When the host is a wpActivity, the activity is also finished,
     * with result 888 set first if the screen was opened from a game.
     */
    public final void exitToCourses()
    {
        if(getActivity() != null)
        {
            MainCoursesFragment levelsMainFragment = (MainCoursesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
            if(levelsMainFragment != null)
                levelsMainFragment.refreshContent();

            AppUtils.removeFragment(getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment"));
        }

        if(getActivity() instanceof wpActivity)
        {
            if(startedFromGame)
                getActivity().setResult(888);

            getActivity().finish();
        }
    }
}
