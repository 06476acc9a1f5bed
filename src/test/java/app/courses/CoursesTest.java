/*
 * Robolectric tests of My courses: before each test, a learner who has finished onboarding and
 * played a lesson on words 1 to 3 is on the main screen, held in main. Each test then reaches the
 * courses list through openCourses, taps through it, and checks the current language id, the
 * course databases on the device, the course list in UserSettings and whether the adapter is
 * collapsed. openCourses and database both read main, so they only work after the @Before method
 * has run.
 */
package app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import app.database.LanguageUserDatabase;
import app.progress.UserSettings;
import app.util.AppUtils;

/** My courses (More › Courses): the current course with its progress, adding, switching, removing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CoursesTest {

    private MainActivity main;

    @Before
    public void afterALesson() throws Exception {
        main = Lessons.mainScreen();
        // Three word ids make BeeEarnings get a count of 3, the bee number the first test expects
        // next to French.
        Lessons.play(main, 1, 2, 3);
    }

    /** More › Courses. */
    private MainCoursesFragment openCourses() throws Exception {
        Lessons.openFromMore(main, R.string.more_menu_item_courses);
        // The fragment is looked up by tag; if it is not there, this returns null and the test
        // fails on first use.
        return (MainCoursesFragment) main.getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
    }

    private File database(String name) {
        return main.getDatabasePath(name);
    }

    @Test
    public void currentCourseIsShownWithItsBees() throws Exception {
        MainCoursesFragment courses = openCourses();
        String shown = FreshApp.texts(courses.getView());
        // Names and numbers are joined with line breaks, so "French\n3\n" means the course row
        // directly followed by its 3 bees.
        assertTrue(shown, shown.contains("French\n3\n"));
    }

    @Test
    public void addedCourseBecomesCurrentAndTheFirstIsChosenBackFromMyCourses() throws Exception {
        openCourses();
        FreshApp.tap(main, R.id.add_courses_button);
        FreshApp.tap(main, "Spanish");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment") instanceof MainLevelsFragment);
        FreshApp.tap(main, R.id.leftCourseButton);
        FreshApp.tap(main, R.id.leftCourseButton);
        // Adding Spanish switches the current language id to 53, and its words and phrases
        // databases are then on disk.
        assertEquals(53, AppUtils.getLanguageId2(main));
        assertTrue(database("Words_53.db").exists());
        assertTrue(database("Phrases_53.db").exists());

        // the first course chosen again in my courses: it is current once the list closes
        MainCoursesFragment courses = openCourses();
        FreshApp.tap(main, "French");
        // Only the rows the RecyclerView has bound are searched; a row without a name view is
        // skipped, and clicking French's expandable item selects it.
        for (int i = 0; i < courses.recyclerView.getChildCount(); i++) {
            View row = courses.recyclerView.getChildAt(i);
            TextView name = row.findViewById(R.id.courses_item_text);
            if (name != null && "French".contentEquals(name.getText())) row.findViewById(R.id.course_expandable_item).performClick();
        }
        FreshApp.settle();
        FreshApp.tap(main, R.id.leftCourseButton);
        // Closing the list makes French, id 21, current again.
        assertEquals(21, AppUtils.getLanguageId2(main));
    }

    @Test
    public void courseRemovedInDeleteModeLeavesTheList() throws Exception {
        new UserSettings(main).addCourse(53);
        MainCoursesFragment courses = openCourses();
        FreshApp.tap(main, R.id.rightCourseButton);
        // The right button turns on delete mode, which draws the rows collapsed.
        assertTrue(courses.adapter.isCollapsed());
        courses.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        FreshApp.settle();
        // The right button of the confirmation dialog confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        FreshApp.settle();
        assertEquals(Arrays.asList(21), new UserSettings(main).getCourses());
        // With one course left, the list is no longer collapsed.
        assertFalse(courses.adapter.isCollapsed());
    }

    @Test
    public void completedCourseKeepsItsFullCupWhenTheListIsDrawnAgain() throws Exception {
        new UserSettings(main).addCourse(53);
        // Progress of 1 for apps 1, 2 and 3 marks course 53 as complete.
        for (int app = 1; app <= 3; app++) {
            ContentValues done = new ContentValues();
            done.put("course", 53);
            done.put("app", app);
            done.put("progress", 1f);
            LanguageUserDatabase.getUserInstance(main).insertRow("totalProgress", null, done);
        }
        MainCoursesFragment courses = openCourses();
        // delete mode, back, and delete mode again: the course is a compact row the second time too
        for (int i = 0; i < 3; i++) {
            FreshApp.tap(main, R.id.rightCourseButton);
            // Taps 0 and 2 turn delete mode on and tap 1 turns it off, so the list is collapsed
            // exactly when i != 1.
            assertEquals(i != 1, courses.adapter.isCollapsed());
        }
        View spanish = courses.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Spanish", ((TextView) spanish.findViewById(R.id.courses_item_text)).getText().toString());
        // An alpha of 1 means the full cup still shows after the row is drawn again.
        assertEquals(1f, spanish.findViewById(R.id.course_progress_cup_background).getAlpha(), 0);
    }
}
