package app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events.CourseEvent;
import app.progress.LevelStates;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * The levels of a course (More › Levels) of an unpaid learner: the limit of Courses.db, the help
 * page, the locked levels (closing the screen, a start), a download that fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LevelsTest {

    // the downloads that failed (reported on the download thread)
    private final List<String> failed = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onDownload(CourseEvent event) {
        if (event.getKey() != null && event.getStatus() == 2) failed.add(event.getKey());
    }

    /** The app closed (the main screen's stop ends the first run) and started again: its splash screen. */
    private static void restart(MainActivity main) throws Exception {
        AppPreferences.setFirstApplicationStartup(main);
        Robolectric.buildActivity(SplashActivity.class).setup();
        FreshApp.settle();
    }

    /** More › Levels. */
    private MainActivity openWordLevels(MainActivity main) throws Exception {
        Lessons.openFromMore(main, R.string.more_menu_item_levels);
        return main;
    }

    @Test
    public void levelsAboveTheCourseLimitAreNotListed() throws Exception {
        MainActivity main = openWordLevels(Lessons.mainScreen());
        String shown = FreshApp.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Beginner\n12 words") && shown.contains("Elementary\n4 words"));
        assertFalse(shown.contains("Intermediate"));
    }

    @Test
    public void helpPageComesFromTheResourcesBucket() throws Exception {
        MainActivity main = openWordLevels(Lessons.mainScreen());
        FreshApp.tap(main, R.id.infoBtn);
        WebView page = main.findViewById(R.id.dialog_web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("info/16/app/choose_levels.html"));
    }

    @Test
    public void closingTheLevelsUnlocksNothingAndKeepsALevelChosen() throws Exception {
        MainActivity main = openWordLevels(Lessons.mainScreen());
        // the last "Beginner" shown: the phrases' level 1, their only level chosen, is unticked
        FreshApp.tap(main, "Beginner");
        FreshApp.tap(main, R.id.leftCourseButton);
        // it is chosen again; the words' levels 2 and 3 stay locked
        assertEquals("1:2;2:4;3:4; 1:2;", AppUtils.getLevelSettings(main, 2) + " " + AppUtils.getLevelSettings(main, 3));
    }

    @Test
    public void aStartFetchesNoLockedLevel() throws Exception {
        MainActivity main = Lessons.mainScreen();
        restart(main);
        assertEquals("1:2;2:4;3:4;", AppUtils.getLevelSettings(main, 2));
    }

    @Test
    public void aLevelMissingOnTheServerFailsOncePerStart() throws Exception {
        MainActivity main = Lessons.mainScreen();
        new LevelStates(main).saveLevelState(21, 2, 1, 3, 5);
        EventBus.getDefault().register(this);
        restart(main);
        restart(main);
        assertEquals("[2_21_1_3, 2_21_1_3]", failed.toString());
    }
}
