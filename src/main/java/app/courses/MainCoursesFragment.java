/*
 * Shows the user's courses in a RecyclerView backed by CourseListAdapter, with buttons to open the
 * full course catalogue, collapse or expand the list, and remove the fragment. onViewCreated
 * records the current course ID and builds the views. onDestroyView reloads the course when
 * markCourseChanged was called or UserSettings now holds a different course ID: it closes the old
 * databases, switches subscription and course data, starts downloads and posts events. Between
 * onStart and onStop the fragment listens on EventBus for LevelsEvent type 2 to reload the list.
 * Orientation changes rebind the adapter while keeping the scroll position.
 */
package app.courses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.events.ActionEvent;
import app.events.CourseEvent;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.events.FavoriteEvent;
import app.levelevents.LevelsEvent;
import app.levels.group.CourseListAdapter;
import app.model4.NavigationEvent;
import com.google.firebase.perf.FirebasePerformance;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.DownloadManager;
import app.util.ScreenTracker;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainCoursesFragment extends Fragment 
{
    public RecyclerView recyclerView;

    public CourseListAdapter adapter;
    public LinearLayout addCoursesButton;
    public TextView addCourseButtonText;

    public ImageView rightCourseImage;

    /**
     * Orientation value from AppUtils.getScreenOrientation, taken at view creation and at each
     * configuration change; a differing new value triggers the adapter rebind.
     */
    public Integer layoutMode;
    /**
     * Set by markCourseChanged; it forces the reload in onDestroyView even when the course ID has
     * not changed.
     */
    public boolean needsReload = false;
    /**
     * Course ID read from UserSettings in onViewCreated or markCourseChanged; onDestroyView
     * compares it with the current ID and closes the Words_ and Phrases_ databases named with it.
     */
    public int lastCourseId;

    public MainCoursesFragment()
    {

    }

    /**
     * MainLevelsFragment calls this when level settings change. Because lastCourseId is refreshed
     * to the current ID here, the later close calls in onDestroyView name the current course's
     * databases, and the reload runs only because needsReload is true.
     */
    public void markCourseChanged()
    {
        UserSettings us = new UserSettings(getActivity());
        lastCourseId = us.getCourseId();
        needsReload = true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);

        // The margins are re-read from the dimension resource because resource values can differ
        // per configuration; the null check covers a change arriving before onViewCreated has
        // found the view.
        if(addCourseButtonText != null)
        {
            LinearLayout.LayoutParams addCourseButtonParams = (LinearLayout.LayoutParams) addCourseButtonText.getLayoutParams();
            addCourseButtonParams.topMargin = (int) getResources().getDimension(R.dimen.course_button_margin);
            addCourseButtonParams.bottomMargin = (int) getResources().getDimension(R.dimen.course_button_margin);
           
            addCourseButtonText.setLayoutParams(addCourseButtonParams);
        }

        // Only an actual orientation change rebinds the list; other configuration changes just
        // refresh the margins and the toolbar.
        Integer currentMode = AppUtils.getScreenOrientation(getActivity());
        if(!layoutMode.equals(currentMode))
        {
            layoutMode = currentMode;
            if(recyclerView != null && adapter != null)
            {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Setting the adapter again makes the RecyclerView lay its rows out afresh, so the
                // first visible position is saved beforehand and scrolled back to afterwards;
                // positions 0 and -1 (no visible row) are not restored.
                int lastPosition = 0;
                if(llm != null)
                    lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                recyclerView.setAdapter(adapter);

                if(lastPosition > 0)
                    recyclerView.scrollToPosition(lastPosition);
            }
        }

        refreshToolbar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.main_courses_layout, container, false);
        // Layout direction is set from the language AppUtils reports and its RTL check, so
        // mirroring follows that language.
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
        // getContext is null once the fragment is detached; in that case no course switch or
        // bottom menu update happens and only super runs.
        if (getContext() != null) 
        {
            UserSettings us = new UserSettings(getContext());
            int currentCourseId = us.getCourseId();

            // Worked case: if lastCourseId is 4 and UserSettings now says 7, Words_4 and Phrases_4
            // are closed, the subscription and AppUtils switch to 7, course data is reset and
            // downloads start for 7.
            if (needsReload || lastCourseId != currentCourseId) 
            {
                // The steps run in this order: close the old course's databases, switch the
                // subscription and the course, reset course data, then start downloads using the
                // new course's subscription state.
                WordsDatabase.getInstance(getContext()).closeDatabase(getContext(), "Words_" + lastCourseId);
                PhrasesDatabase.getInstance(getContext()).closeDatabase(getContext(), "Phrases_" + lastCourseId);
                SubscriptionManager.getInstance(getContext()).switchCourse(currentCourseId);

                AppUtils.setCourse(getContext(), currentCourseId);
                AppUtils.resetCourseData(getContext());
                // The new course's databases (and what else it lacks) are fetched for its pages.
                DownloadManager.getInstance(getContext(), SubscriptionManager.getInstance(getContext()).isSubscribedTo(currentCourseId)).startDownload();

                // Five events are posted after the switch so EventBus subscribers can refresh
                // against the new course; their numeric types are interpreted by those
                // subscribers.
                EventBus.getDefault().post(new NavigationEvent(9));
                EventBus.getDefault().post(new CourseEvent(1));
                EventBus.getDefault().post(new ActionEvent(16));
                EventBus.getDefault().post(new ActionEvent(17));
                EventBus.getDefault().post(new FavoriteEvent(1));

                AppUtils.notifyCourseChanged(getContext());
            }

            // The bottom menu is shown and updated whether or not the course changed, but only
            // when the host is MainActivity.
            if (getContext() instanceof MainActivity) 
            {
                ((MainActivity) getContext()).showBottomMenu();
                ((MainActivity) getContext()).updateBottomMenu();
            }
        }
        super.onDestroyView();
    }

    /**
     * Runs on the main thread because it touches views; only LevelsEvent type 2 reloads the list,
     * while null and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LevelsEvent event) 
    {
        if(event != null)
        {
            if(event.getType() == 2)
            {
                refreshContent();
            }
        }
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        // The toolbar refresh is deferred by 303 ms on the main looper instead of running inside
        // onResume itself.
        new Handler().postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                refreshToolbar();
            }
        }, 303);
    }

    @Override
    public void onStart() 
    {
        super.onStart();

        // EventBus throws when an already registered subscriber registers again, so registration
        // is checked first.
        if (!EventBus.getDefault().isRegistered(this)) 
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() 
    {
        super.onStop();

        // Pairs with onStart, so LevelsEvent posts made while the fragment is stopped are not
        // delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) 
    {
        // The performance trace spans the whole view setup and is stopped at the end of this
        // method.
        final Trace pt = FirebasePerformance.startTrace("MainCoursesFragment");

        super.onViewCreated(view, savedInstanceState);

        // Resets the stored SceneHintController.SCENE_POINT value to -1 each time this view is
        // created.
        AppPreferences.setValue(getContext(), SceneHintController.SCENE_POINT, -1);

        UserSettings us = new UserSettings(getActivity());
        lastCourseId = us.getCourseId();   // let's store current course ID

        layoutMode = AppUtils.getScreenOrientation(getActivity());
        recyclerView = view.findViewById(R.id.main_courses_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts from the course data kept in AppPreferences; refreshContent later
        // reloads it through adapter.loadData.
        adapter = new CourseListAdapter(getActivity(), AppPreferences.getCourseData(getActivity()));
        adapter.setSelectListener(new CourseListAdapter.ItemSelectListener() 
        {
            @Override
            public void onItemSelected(final int position) 
            {
                // Scrolling to the chosen row waits 303 ms; a position of -1 means no row and is
                // skipped, and recyclerView is checked for null when the delay ends.
                new Handler().postDelayed(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        if (recyclerView != null && position > -1) 
                            recyclerView.smoothScrollToPosition(position);
                    }
                }, 303);
            }
        });
        recyclerView.setAdapter(adapter);

        addCoursesButton = view.findViewById(R.id.add_courses_button);
        ClickHelper ha = new ClickHelper(addCoursesButton, true);
        ha.setListener(new ClickHelper.ClickListener() 
        {
            @Override
            public boolean onClick(View v) 
            {
                openAllCourses();
                return false;
            }
        });
        
        addCourseButtonText = view.findViewById(R.id.add_course_button_text);

        RelativeLayout leftCourseSwitcher = view.findViewById(R.id.leftCourseButton);
        leftCourseSwitcher.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                if (getActivity() != null) 
                {
                    // Removes whichever fragment is registered under the tag courses_main_fragment
                    // from the activity's fragment manager.
                    AppUtils.removeFragment(getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment"));
                }
            }
        });

        RelativeLayout rightCourseSwitcher = view.findViewById(R.id.rightCourseButton);
        rightCourseImage = view.findViewById(R.id.rightCourseImageButton);
        // With one course or none the collapse/expand icon is made INVISIBLE, not GONE, so it
        // still keeps its space in the header.
        if(!hasMultipleCourses())
            rightCourseImage.setVisibility(View.INVISIBLE);

        // The add button is hidden when AppUtils lists no available courses or reports the add
        // option as hidden.
        if(isCoursesEmpty() || AppUtils.isAddCoursesHidden(getActivity()))
            addCoursesButton.setVisibility(View.GONE);

        rightCourseSwitcher.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                toggleRightButton();
            }
        });

        new ScreenTracker().setScreenName(getActivity(), "Courses");

        pt.stop();
    }

    /**
     * The host activity must be a MainActivity for the cast; the null check only covers a detached
     * fragment.
     */
    public final void refreshToolbar()
    {
        if(getActivity() != null)
            ((MainActivity)getActivity()).updateToolbar();
    }

    /**
     * Reloads the adapter's data and jumps to the top, then syncs the right-hand icon and the add
     * button with the current course count.
     */
    public void refreshContent()
    {
        if(adapter != null)
        {
            adapter.loadData();
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        }

        if(hasMultipleCourses())
        {
            rightCourseImage.setVisibility(View.VISIBLE);

            if(adapter.isCollapsed())   // courses list is collapsed
            {
                rightCourseImage.setImageResource(R.drawable.ic_courses_collapse);
            }
            else  // courses list is expanded
            {
                rightCourseImage.setImageResource(R.drawable.ic_courses_expand);
            }
        }
        else  // there are no active courses in the list or we have only 1 active course
        {
            rightCourseImage.setVisibility(View.INVISIBLE);
        }

        // Hiding here uses zero height, not GONE. The visible case writes WRAP_CONTENT into the
        // same params object and sets VISIBLE, which undoes a GONE applied in onViewCreated.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addCoursesButton.getLayoutParams();
        if(isCoursesEmpty() || AppUtils.isAddCoursesHidden(getActivity()))
        {
            params.height = 0;
            addCoursesButton.setLayoutParams(params);
        }
        else
        {
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            addCoursesButton.setVisibility(View.VISIBLE);
        }
    }

    public void scrollToTop()
    {
        if(recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Adds AllCoursesFragment inside CoursesContentContainer under the tag
     * courses_all_list_fragment, which MainLevelsFragment.exitToCourses looks up to remove it; no
     * back stack entry is added.
     */
    public void openAllCourses()
    {
        if (getActivity() != null) 
        {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            ft.add(R.id.CoursesContentContainer, new AllCoursesFragment(), "courses_all_list_fragment").commit();
        }
    }

    /**
     * Collapsing first brings row 1 to the top of the list and only then shrinks the list.
     * Expanding happens at once. The icon is switched before either action.
     */
    public void toggleRightButton() 
    {
        if(adapter != null)
        {
            if(!adapter.isCollapsed())   // courses list is expanded: collapse it
            {
                if(getActivity() != null)
                {
                    rightCourseImage.setImageResource(R.drawable.ic_courses_collapse);

                    final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // SNAP_TO_START aligns the target row's top with the list's top instead of
                    // scrolling just far enough to show it.
                    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getActivity())
                    {
                        @Override
                        public int getVerticalSnapPreference() 
                        {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }
                    };

                    smoothScroller.setTargetPosition(1);

                    if(llm != null)
                    {
                        int firstVisibleItemIndex = llm.findFirstCompletelyVisibleItemPosition();
                        int lastVisibleItemIndex = llm.findFirstVisibleItemPosition();

                        // Worked case: if row 1 is both the first completely visible row and the
                        // first visible row, it already sits at the top and the list collapses
                        // without scrolling.
                        if(firstVisibleItemIndex == 1 && lastVisibleItemIndex == 1)
                        {
                            adapter.collapse();
                        }
                        else  // scroll item 1 to the top, then collapse once scrolling stops
                        {
                            // The listener is added before the scroll starts so the idle state at
                            // its end is caught; clearOnScrollListeners removes every scroll
                            // listener on the list, not only this one, before collapsing.
                            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                            {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                {
                                    super.onScrollStateChanged(recyclerView, newState);
                                    if(newState == RecyclerView.SCROLL_STATE_IDLE)
                                    {
                                        MainCoursesFragment.this.recyclerView.clearOnScrollListeners();
                                        adapter.collapse();
                                    }
                                }

                            });
                            llm.startSmoothScroll(smoothScroller);
                        }
                    }
                }
            }
            else  // courses list is collapsed: expand it
            {
                // Expanding needs no scroll: the icon and the adapter state change immediately.
                rightCourseImage.setImageResource(R.drawable.ic_courses_expand);
                adapter.expand();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Emptiness comes from AppUtils.getAvailableCourses, while hasMultipleCourses uses the
     * UserSettings course count, so the two checks read different sources.
     */
    public final boolean isCoursesEmpty()
    {
        return AppUtils.getAvailableCourses(getActivity()).size() == 0;
    }

    public final boolean hasMultipleCourses()
    {
        UserSettings us = new UserSettings(getActivity());
        return us.getCourseCount() > 1;
    }
}
