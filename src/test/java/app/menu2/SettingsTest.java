package app.menu2;

import com.norvotix.french6000.R;

import org.junit.Test;

import app.menu.MainScreenTestBase;
import app.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends MainScreenTestBase {

    private void openSettings() throws InterruptedException {
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
    }

    /** jobs.md #56: child mode, sound effects and animations are kept; child mode is uploaded for the account. */
    @Test
    public void settingsAreKeptAndUploaded() throws Exception {
        signUp("set@mail.example");
        openSettings();

        tapText(R.string.more_menu_item_child);
        assertEquals(1, AppPreferences.getGameSettings(activity).getChannelId());
        assertEquals(1L, ((java.util.Map<?, ?>) cloudSetting("ch")).get("st"));

        tapText(R.string.more_menu_item_sound);
        assertEquals(0, AppPreferences.getGameSettings(activity).getSoundEffects());

        boolean animations = AppPreferences.isAnimationsEnabled(activity);
        tapText(R.string.more_menu_item_app_animations);
        assertEquals(!animations, AppPreferences.isAnimationsEnabled(activity));
    }

    /** jobs.md #56: replaying the tutorial turns the guides on again after the user confirms. */
    @Test
    public void replayTutorial() throws Exception {
        AppPreferences.setDashboardTutorialShown(activity, true);
        openSettings();
        tapText(R.string.more_menu_item_tutorial);
        tapDialog(R.id.right_btn);
        assertTrue(AppPreferences.isDashFirstStart(activity, 2));
        assertTrue(AppPreferences.isTutorialScene(activity, 2));
        assertEquals(activity.getString(R.string.tu_re_ti), dialogTitle());
    }

    /** jobs.md #57: a course setting (fast mode) is kept and uploaded for the course. */
    @Test
    public void courseSettingIsKeptAndUploaded() throws Exception {
        signUp("course@mail.example");
        openSettings();
        tapText(R.string.more_menu_item_course_settings);
        assertTrue(moreScreen() instanceof MoreMenuFragment);

        tapText(R.string.more_menu_item_fast);
        assertEquals(1, AppPreferences.getGameSettings(activity).getScoreFactor());
        assertEquals(1L, ((java.util.Map<?, ?>) cloudSetting("sf/21")).get("st"));
    }

    /** The French course's options (Courses.db descriptors 3 and 6): the phoneme transcription, on, and the articles, kept and uploaded. */
    @Test
    public void phonemeAndArticleOptionsOfTheFrenchCourse() throws Exception {
        signUp("articles@mail.example");
        openSettings();
        tapText(R.string.more_menu_item_course_settings);
        assertEquals(0, AppPreferences.getGameSettings(activity).effectiveTryCount(activity));
        tapText(R.string.more_menu_item_trans_phoneme);
        assertEquals(-1, AppPreferences.getGameSettings(activity).effectiveTryCount(activity));
        tapText(R.string.more_menu_item_articles);
        assertEquals(0, AppPreferences.getGameSettings(activity).getLanguage());
        assertEquals(0L, ((java.util.Map<?, ?>) cloudSetting("la/21")).get("st"));
    }

    /** jobs.md #53: the old app's flowers (its own cloud database) are picked and moved into the signed-in account. */
    @Test
    public void transferFlowersFromTheOldApp() throws Exception {
        signUp("old@mail.example");
        String oldApp = "v_1/" + app.util.AppUtils.getUserDocId(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser()) + "/earnings/v_1/flowers";
        com.google.firebase.database.FirebaseDatabase.getInstance("https://app-data.example").getReference(oldApp)
                .updateChildren(java.util.Collections.singletonMap("amount", 120));
        int flowers = new app.progress.BeeEarnings().getCurrentCourseEarnings(activity)[0];
        openSettings();
        tapText(R.string.more_menu_item_transfer_progress);
        assertTrue(moreScreen() instanceof TransferProgressFragment);

        tap(R.id.allDataContainer);
        tap(R.id.transferBtn);
        assertEquals(flowers + 120, new app.progress.BeeEarnings().getCurrentCourseEarnings(activity)[0]);
        assertEquals(0L, cloud("https://app-data.example", oldApp + "/amount"));
    }
}
