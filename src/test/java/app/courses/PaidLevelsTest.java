package app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.menu.MainScreenTestBase;
import app.progress.LevelStates;

/**
 * The levels of a signed-in learner whose course the billing server records as bought: a level
 * not on the device is downloaded from the content server when chosen; the levels warning.
 */
public class PaidLevelsTest extends MainScreenTestBase {

    @Test
    public void levelToDownloadIsFetchedFromTheContentServerWhenChosen() throws Exception {
        signUp("levels@mail.example");
        grantCourseAccessOnServer();
        Lessons.openFromMore(current(), R.string.more_menu_item_levels);
        FreshApp.tap(current(), "Élémentaire");
        // on mobile data the app asks first
        assertEquals(current().getString(R.string.level_download_on_mobile_data_title), dialogTitle());
        tapDialog(R.id.right_btn);
        MainActivity main = current();
        assertEquals(2, new LevelStates(main).getLevelStatus(21, 2, 1, 2, true));
        // the level's words (113-116) unpacked from its sound and image zips
        assertTrue(new File(main.getFilesDir(), "SoundsDirectory/Words/21/116.zip").exists());
        assertTrue(new File(main.getFilesDir(), "ImagesDirectory/Words/116.zip").exists());
        // the row's download bar has reached its end
        assertEquals(100, ((ProgressBar) main.getWindow().getDecorView().findViewWithTag("2_21_1_2_bar")).getProgress());
    }

    @Test
    public void paidLearnerIsWarnedOnTheMainScreenAndSentToTheLevels() throws Exception {
        signUp("warned@mail.example");
        grantCourseAccessOnServer();
        // the warning comes when the main screen shows again
        current().recreate();
        FreshApp.settle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lang_warn_checkbox));
        tapDialog(R.id.level_up_choose_level_button_container);
        assertTrue(current().getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_LEVELS) instanceof MainLevelsFragment);
    }
}
