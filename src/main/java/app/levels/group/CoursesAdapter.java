/*
 * Binds each LanguageOption to a course row: its name, a flag and a course image looked up by
 * drawable name from the course id, and two colour bands from a CourseColorProvider; the row's
 * checkbox is hidden. A tap calls addCourse, which stores the course as the target language and
 * removes the fragment tagged courses_all_list_fragment. Only inside MainActivity does it then ask
 * that activity to show the courses list for the course.
 */
package app.levels.group;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.progress.UserSettings;
import app.ui.adapter.SelectionAdapter.CourseViewHolder;
import app.ui.adapter.SelectionAdapter.LanguageOption;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.CourseColorProvider;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.util.ArrayList;

/**
 * The courses that can still be added (AllCoursesFragment). Choosing one adds it to the user's
 * courses as the current course, closes this list and opens the new course's levels; leaving the
 * levels screen goes back to the refreshed course list, which applies the switch when it closes.
 */
public class CoursesAdapter extends RecyclerView.Adapter<CourseViewHolder> {

    public final FragmentActivity activity;
    public final ArrayList<LanguageOption> languages;
    public final LayoutInflater inflater;
    public final CourseColorProvider colorProvider = new CourseColorProvider();

    public CoursesAdapter(FragmentActivity activity, ArrayList<LanguageOption> languages) {
        this.activity = activity;
        // A null list is replaced by an empty one, so getItemCount returns 0 instead of throwing.
        this.languages = languages != null ? languages : new ArrayList<LanguageOption>();
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CourseViewHolder(inflater.inflate(R.layout.select_course_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, int position) {
        final LanguageOption course = languages.get(position);

        holder.title.setText(course.getName());
        holder.checkBox.setVisibility(View.GONE);
        // Image names are built from the id, so course 7 looks up flag_7 and course_7.
        holder.flagImage.setImageResource(AppUtils.getDrawableId(activity, "flag_" + course.getId()));
        holder.courseImage.setImageResource(AppUtils.getDrawableId(activity, "course_" + course.getId()));

        CourseColorProvider.CourseColors colors = colorProvider.getColors(course.getId());
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so the
        // provider's colours must be strings such as #RRGGBB.
        holder.partOne.setBackgroundColor(Color.parseColor(colors.getFirstColor()));
        holder.partTwo.setBackgroundColor(Color.parseColor(colors.getSecondColor()));

        // A new listener is set on each bind and captures this position's course, so a recycled
        // row never adds the course it showed before.
        new ClickHelper(holder.itemView, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                addCourse(course.getId());
                return false;
            }
        });
    }

    public final void addCourse(int courseId) {
        new UserSettings(activity).setTargetLanguage(courseId);
        AppUtils.removeFragment(activity, activity.getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment"));
        // In any other activity the course is still stored and the list removed, but nothing new
        // is shown.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showCoursesList(courseId, 2, false, false);
        }
    }
}
