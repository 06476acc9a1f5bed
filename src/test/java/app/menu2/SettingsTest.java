package app.menu2;

import android.view.View;
import android.widget.TextView;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainScreen;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.menu.MainScreenTestBase;
import app.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends MainScreenTestBase {

    private void openSettings() throws InterruptedException {
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
    }

    /**
     * Child mode, sound effects and animations are kept; child mode is uploaded for the account, and
     * the sign-up uploads the display-points setting as it is.
     */
    @Test
    public void settingsAreKeptAndUploaded() throws Exception {
        signUp("set@mail.example");
        assertEquals((long) AppPreferences.getGameSettings(activity).getDisplayPoints(), ((java.util.Map<?, ?>) cloudSetting("dp")).get("st"));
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

    /** Replaying the tutorial turns the guides on again after the user confirms. */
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

    /** A course setting (fast mode) is kept and uploaded for the course. */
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

    /**
     * The French course's options (Courses.db descriptors 3 and 6): the phoneme transcription, on, shown on the word card
     * and hidden there once switched off; the articles, kept and uploaded.
     */
    @Test
    public void phonemeAndArticleOptionsOfTheFrenchCourse() throws Exception {
        // as a new user, before a sign-up stores the course's settings again
        String phoneme = phonemeOfTheFirstCard();
        assertTrue(phoneme, phoneme.matches("/.+/"));
        signUp("articles@mail.example");
        openSettings();
        tapText(R.string.more_menu_item_course_settings);
        assertEquals(0, AppPreferences.getGameSettings(activity).effectiveTryCount(activity));
        tapText(R.string.more_menu_item_trans_phoneme);
        assertEquals(-1, AppPreferences.getGameSettings(activity).effectiveTryCount(activity));
        tapText(R.string.more_menu_item_articles);
        assertEquals(0, AppPreferences.getGameSettings(activity).getLanguage());
        assertEquals(0L, ((java.util.Map<?, ?>) cloudSetting("la/21")).get("st"));
        current().selectMenu(R.id.dash_menu_learn, -1, 0);
        assertEquals("", phonemeOfTheFirstCard());
    }

    /** The phoneme line of the first word card of the first subtopic's lesson, started from the Learn page ("" when hidden). */
    private String phonemeOfTheFirstCard() throws InterruptedException {
        MainScreen.settle(current());
        View topic = MainScreen.page(current(), 2).scrollContainer.getChildAt(0);
        if (topic.findViewById(R.id.subtopicView) == null) {
            // the first topic is closed: it opens
            topic.findViewById(R.id.topicBackContainer).performClick();
            MainScreen.settle(current());
            topic = MainScreen.page(current(), 2).scrollContainer.getChildAt(0);
        }
        topic.findViewById(R.id.subtopicView).performClick();
        wpActivity lesson = Robolectric.buildActivity(wpActivity.class, shadowOf(current()).getNextStartedActivity()).setup().get();
        FreshApp.settle();
        TextView phoneme = lesson.findViewById(R.id.phoneme_word);
        String shown = phoneme.isShown() ? phoneme.getText().toString() : "";
        lesson.finish();
        FreshApp.settle();
        return shown;
    }

    /** The old app's flowers (its own cloud database) are picked and moved into the signed-in account. */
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
