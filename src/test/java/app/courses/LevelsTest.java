package app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.TestPurchases;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.progress.LevelStates;

/** The levels of a course (More › Levels): the limit of Courses.db, a level's download, the help page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LevelsTest {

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
    public void levelToDownloadIsFetchedFromTheContentServerWhenChosen() throws Exception {
        TestPurchases.record("com.fel.one.subscription.12month", "subs");
        MainActivity main = openWordLevels(Lessons.mainScreen());
        FreshApp.tap(main, "Elementary");
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        FreshApp.settle();
        assertEquals(2, new LevelStates(main).getLevelStatus(21, 2, 1, 2, true));
        assertTrue(new File(main.getFilesDir(), "SoundsDirectory/Words/21/116.zip").exists());
        assertTrue(new File(main.getFilesDir(), "ImagesDirectory/Words/116.zip").exists());
    }

    @Test
    public void paidLearnerIsWarnedOnTheMainScreenAndSentToTheLevels() throws Exception {
        TestPurchases.record("com.fel.one.subscription.12month", "subs");
        MainActivity main = Lessons.mainScreen();
        ShadowDialog.getLatestDialog().findViewById(R.id.level_up_choose_level_button_container).performClick();
        FreshApp.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_LEVELS) instanceof MainLevelsFragment);
    }

    @Test
    public void helpPageComesFromTheResourcesBucket() throws Exception {
        MainActivity main = openWordLevels(Lessons.mainScreen());
        FreshApp.tap(main, R.id.infoBtn);
        WebView page = main.findViewById(R.id.dialog_web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("info/16/app/choose_levels.html"));
    }
}
