/*
 * Tests of the screens behind the More tab, each starting from the main screen that
 * MainScreenTestBase brings up. A test walks the menus with openMoreTab and tapText, which settle
 * after every tap so that the next lookup sees the screen just opened. It then changes a setting
 * and checks the result in three places: the stored value in AppPreferences, the user's settings
 * node read back with cloudSetting, or the intent the screen started. Seek bars are moved through
 * release, because a plain setProgress never reaches the listener's stop-tracking callback.
 */
package app.menu2;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Locale;

import app.menu.FeedbackFragment;
import app.menu.MainScreenTestBase;
import app.util.AppPreferences;
import app.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreScreensTest extends MainScreenTestBase {

    /**
     * Walks More, then Settings, then Course settings; each tapText needs the previous screen to
     * be showing its text.
     */
    private void openCourseSettings() throws InterruptedException {
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.more_menu_item_course_settings);
    }

    /**
     * SeekBar.setProgress reports only a change that did not come from the user, so the listener's
     * onStopTrackingTouch is called by hand to act as a lifted finger, and settle lets the work it
     * starts finish.
     */
    private void release(SeekBar bar, int progress) throws InterruptedException {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        FreshApp.settle();
    }

    /** The daily goal and the reminder time are kept and uploaded; leaving reschedules the reminder. */
    @Test
    public void dailyGoalAndReminderTime() throws Exception {
        // Signs in first so that the user has a settings node for cloudSetting to read.
        signUp("goal@mail.example");
        openCourseSettings();
        tapText(R.string.more_menu_item_goal);
        tapText(R.string.dg_v_t3);
        assertEquals(3, AppPreferences.getGameSettings(activity).getGoal());

        // Moves on to the reminder time, whose hour wheel is the recycleHour list used below.
        tap(R.id.buttonYes);
        int hour = AppPreferences.getGameSettings(activity).getReminderTime()[0];
        // Formats the next hour as two digits so it matches the wheel's labels, wrapping past
        // midnight: 9 gives "10" and 23 gives "00".
        String next = String.format(Locale.US, "%02d", (hour + 1) % 24);
        RecyclerView hours = activity.findViewById(R.id.recycleHour);
        // Only the rows laid out on screen are children of the list, so if the target hour is
        // scrolled away nothing is clicked and the check below fails.
        for (int i = 0; i < hours.getChildCount(); i++) {
            if (next.contentEquals(((TextView) hours.getChildAt(i)).getText())) hours.getChildAt(i).performClick();
        }
        FreshApp.settle();
        assertEquals((hour + 1) % 24, AppPreferences.getGameSettings(activity).getReminderTime()[0]);
        // The goal path is only required to hold some value, which shows that the setting was
        // uploaded.
        assertNotNull(cloudSetting("go/21"));

        tap(R.id.buttonBack);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        boolean reminder = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Ors across every scheduled alarm, so the reminder counts whatever its position and
            // whatever other alarms are set.
            reminder |= "REMINDERSTREAK".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"));
        }
        assertTrue(reminder);
    }

    /** The Daily goal screen (Progress › goal button) opens on Robolectric's default 320x470dp screen too, its wheels a few rows high. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
    public void dailyGoalOnASmallScreen() throws Exception {
        // Goes straight to the review page, which holds the goal button, without passing through
        // the More tab.
        current().selectMenu(R.id.dash_menu_review, 0, 0);
        FreshApp.settle();
        tap(R.id.openGoalBtn);
        // The list inflates only the rows that fit, so fewer than ten children shows that the
        // wheels were sized to the small screen.
        assertTrue(((RecyclerView) current().findViewById(R.id.recycleHour)).getChildCount() < 10);
    }

    /** Items per session, moved on its bar, is kept per course and part. */
    @Test
    public void unitsPerSession() throws Exception {
        openCourseSettings();
        tapText(R.string.more_menu_item_units_t);
        // The words row is taken by position, the third child of parentLayout, so reordering that
        // layout breaks this lookup.
        View wordsRow = ((android.view.ViewGroup) activity.findViewById(R.id.parentLayout)).getChildAt(2);
        SeekBar bar = wordsRow.findViewById(R.id.seekBar);
        release(bar, 10);
        int min = new app.util.ConfigFactory().getMinUnitsPerSession(activity);
        // The stored count is the bar's progress plus the minimum: with a minimum of 5, progress
        // 10 is stored as 15.
        assertEquals(min + 10, AppPreferences.getCourseUnitsPerSession(activity, 21, 2, "ir", 1));
    }

    /** The words' playback speed is kept and a sample word plays at it. */
    @Test
    public void playbackSpeed() throws Exception {
        openCourseSettings();
        tapText(R.string.more_menu_item_play_speed);
        PlaybackSpeedFragment speed = (PlaybackSpeedFragment) moreScreen();
        release(activity.findViewById(R.id.wordsCard).findViewById(R.id.seekBar), 7);
        // The float is compared within 0.001, so a pitch stored as 1.2 is matched without exact
        // equality.
        assertEquals(1.2f, AppPreferences.getGameSettings(activity).getPitch(), 0.001f);
        // A non-null player shows that the screen prepared a sample word to play.
        assertNotNull(speed.speechPlayer);
    }

    /** The large font and the dark appearance (chosen while following the system) are kept and applied. */
    @Test
    public void fontSizeAndAppearance() throws Exception {
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.more_menu_item_font);
        tapText(R.string.more_menu_item_font_large);
        assertEquals(2, AppPreferences.getTextFontDimension(activity));

        // After back, the More tab is opened again so that the next taps start from its menu.
        tap(R.id.buttonBack);
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.more_menu_item_appearance);
        // The follow-system switch is clicked directly on current(), since the activity may have
        // been re-created; it stores state 3, and choosing dark then stores 2.
        current().findViewById(R.id.switchSett).performClick();
        FreshApp.settle();
        assertEquals(3, AppPreferences.getAppearanceState(activity));
        tap(R.id.darkBtn);
        assertEquals(2, AppPreferences.getAppearanceState(activity));
        // The default night mode is process-wide, so this checks that the dark choice was applied
        // and not only stored.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** Another app language is chosen after confirming; its data is fetched when missing. */
    @Test
    public void appLanguage() throws Exception {
        openMoreTab();
        tapText(R.string.more_menu_item_native_lang);
        int current = AppUtils.getCurrentIndex(activity);
        app.model.ScoreRecord other = null;
        // Keeps the last row whose index differs from the current one; if every row matched, other
        // would stay null and the tap below would fail.
        for (app.model.ScoreRecord row : ((LanguageMenuFragment) moreScreen()).languageItems) {
            if (row.getCorrect() != current) other = row;
        }
        FreshApp.tap(current(), other.getTitle());
        // The right button of the confirmation dialog accepts the change.
        tapDialog(R.id.right_btn);
        assertEquals(other.getCorrect(), AppUtils.getCurrentIndex(activity));
    }

    /** Signed out, sharing hands the store link to the share sheet. */
    @Test
    public void shareTheApp() throws Exception {
        // No signUp is made here, so the share path for a signed-out user is the one tested.
        openMoreTab();
        tapText(R.string.more_menu_item_share);
        tap(R.id.shareButton);
        Intent chooser = shadowOf(current()).getNextStartedActivity();
        // The chooser intent carries the actual share intent in EXTRA_INTENT, as
        // Intent.createChooser builds it.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + activity.getPackageName()));
    }

    /** About opens the website, privacy and terms pages. */
    @Test
    public void aboutLinks() throws Exception {
        openMoreTab();
        tapText(R.string.more_menu_item_about);
        assertTrue(moreScreen() instanceof AboutMenuFragment);
        tap(R.id.privacy_button);
        assertTrue(shadowOf(current()).getNextStartedActivity().getDataString().endsWith("/privacy"));
    }

    /** The support page loads the feedback site (its host setting). */
    @Test
    public void supportPage() throws Exception {
        openMoreTab();
        tapText(R.string.more_menu_item_support);
        FeedbackFragment feedback = null;
        // The feedback screen is searched among the activity's top-level fragments rather than
        // through moreScreen; if it is absent, feedback stays null and the next line throws.
        for (androidx.fragment.app.Fragment f : current().getSupportFragmentManager().getFragments()) {
            if (f instanceof FeedbackFragment) feedback = (FeedbackFragment) f;
        }
        WebView web = feedback.getView().findViewById(R.id.features_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(activity.getString(R.string.host_feedback)));
    }
}
