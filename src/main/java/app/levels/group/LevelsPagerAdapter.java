package app.levels.group;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.courses.LevelsFromCourseFragment;
import app.util.AppUtils;

import java.util.ArrayList;

/**
 * Pages of the levels screen (MainLevelsFragment): the words levels (type 2) then the phrases
 * levels (type 3) of a course, each a LevelsFromCourseFragment; a type the course does not offer
 * has no page. The pages live in the activity's fragment manager, so release() removes them when
 * the levels screen goes.
 */
public class LevelsPagerAdapter extends FragmentStatePagerAdapter {

    public FragmentActivity activity;
    public final Integer courseId;
    public final ArrayList<Integer> types = new ArrayList<>();
    public final ArrayList<Fragment> pages = new ArrayList<>();

    public LevelsPagerAdapter(FragmentActivity activity, Integer courseId) {
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.courseId = courseId;
        for (int type = 2; type <= 3; type++) {
            if (AppUtils.isGameEnabled(activity, type, courseId)) {
                types.add(type);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment page = LevelsFromCourseFragment.newInstance(courseId, types.get(position));
        pages.add(page);
        return page;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment && !pages.contains(item)) {
            pages.add((Fragment) item);
        }
        return item;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    public void release() {
        FragmentManager manager = activity != null ? activity.getSupportFragmentManager() : null;
        if (manager != null && !manager.isDestroyed()) {
            for (Fragment page : pages) {
                if (page.isAdded()) {
                    manager.beginTransaction().remove(page).commitAllowingStateLoss();
                }
            }
        }
        pages.clear();
        activity = null;
    }
}
