/*
 * Shows the available languages from AppUtils.getAvailableLanguages in a vertical RecyclerView
 * through CoursesAdapter, laid out right to left when AppUtils.isRtlLanguageId says so for the
 * current index. onViewCreated builds the list and records the value of
 * AppUtils.getScreenOrientation. onConfigurationChanged compares the new value against that record
 * and rebinds the same adapter only when it changed, keeping the first visible row. The back row
 * passes the fragment tagged "courses_all_list_fragment" to AppUtils.showFragment.
 */
package app.courses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import app.levels.group.CoursesAdapter;
import app.util.AppUtils;
import app.util.ScreenTracker;

public class AllCoursesFragment extends Fragment {

    public CoursesAdapter coursesAdapter;
    public RecyclerView coursesList;
    /**
     * Holds the last value from AppUtils.getScreenOrientation, set in onViewCreated; it stays null
     * until then.
     */
    public Integer lastScreenWidth;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Integer newScreenWidth = AppUtils.getScreenOrientation(getActivity());
        // Needs onViewCreated to have run first, since a null lastScreenWidth would throw here; an
        // unchanged value skips the rebind.
        if (lastScreenWidth.equals(newScreenWidth)) {
            return;
        }

        lastScreenWidth = newScreenWidth;

        if (coursesList != null && coursesAdapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) coursesList.getLayoutManager();
            int position = 0;

            if (layoutManager != null) {
                // Returns -1 when no row is laid out, which the check below treats like 0.
                position = ((LinearLayoutManager) coursesList.getLayoutManager()).findFirstVisibleItemPosition();
            }

            // Setting the adapter again drops the current item views so every row is rebound for
            // the new configuration; it also resets scrolling, hence the saved position.
            coursesList.setAdapter(coursesAdapter);

            if (position > 0) {
                coursesList.scrollToPosition(position);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_courses_list_layout, container, false);
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lastScreenWidth = AppUtils.getScreenOrientation(getActivity());

        coursesList = view.findViewById(R.id.all_courses_list_recycle_view);
        coursesList.setHasFixedSize(true);
        coursesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        coursesAdapter = new CoursesAdapter(getActivity(), AppUtils.getAvailableLanguages(getActivity()));
        coursesList.setAdapter(coursesAdapter);

        RelativeLayout backButtonLayout = view.findViewById(R.id.leftCourseButton);

        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // findFragmentByTag returns null when no fragment has that tag, and that null
                    // is passed on as is.
                    AppUtils.showFragment(getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment"));
                }
            }
        });

        new ScreenTracker().setScreenName(getActivity(), "Add Course - Courses");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
