/*
 * Walks two routes into the main screen's notification list. The first seeds a server record for
 * an existing account, signs out, and signs in again through the intro. It checks that the list's
 * like reminder opens a web page and records an earning of 1. After the screen leaves and returns,
 * the reward dialog shows and the reminder is gone, leaving two stored notifications. The second
 * adds the Spanish course from the courses menu and checks that the list holds its speaking and
 * stress-marks messages. It then checks that yes opens the course settings listing both options.
 */
package endgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.MainScreen;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import app.courses.Lessons;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * The main screen's notification list: the social reminders that the sync of a sign-in from the
 * intro stores ("Like" opens the page, sets the earning and, back in the app, shows the reward), and a course's
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPopupTest {

    @Test
    public void facebookLikeReminderOfTheSignInOpensThePageAndRewardsOnReturn() throws Exception {
        FreshApp.start();
        // an account used before: the server holds its native language and a setting
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        Map<String, Object> record = new HashMap<>();
        // The keys are slash paths, so the single updateChildren call writes each value as a
        // nested child under the user's node.
        record.put("is/cc/tr/id", AppUtils.getCurrentIndex(RuntimeEnvironment.getApplication()));
        record.put("is/cc/tr/ed", 1L);
        record.put("cg/ua/st", 30);
        record.put("cg/ua/ed", 1L);
        FirebaseDatabase.getInstance().getReference("v1/users/" + AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser())).updateChildren(record);
        // Signing out makes the splash start on the intro, so the sign-in below is what triggers
        // the sync of this record.
        FirebaseAuth.getInstance().signOut();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        // Skip, the sign-in link and then the form's button are tapped in the order the intro
        // shows them.
        FreshApp.tap(splash, R.id.onboarding_main_skip);
        FreshApp.tap(splash, R.id.onboarding_sing_in_text);
        ((EditText) splash.findViewById(R.id.email_edit_text)).setText("ann@mail.example");
        ((EditText) splash.findViewById(R.id.password_edit_text)).setText("secret1");
        FreshApp.tap(splash, R.id.sign_in_button);
        // The controller is kept so the same screen can later be sent to the background and
        // brought back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        MainScreen.settle(main);

        FreshApp.tap(main, R.id.notifications_btn);
        RecyclerView list = main.findViewById(R.id.notif_recycler_view);
        // The list text is passed as the failure message, so a miss shows what was actually
        // listed.
        assertTrue(FreshApp.texts(list), FreshApp.texts(list).contains(main.getString(R.string.n_fb_lk_ms, "10")));
        FreshApp.tap(main, main.getString(R.string.n_fb_lk_bt));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://www.facebook.com/"));
        // The earning is already 1 right after the tap, before the user returns, while the reward
        // dialog only appears on return.
        assertEquals(1, AppPreferences.getFbLikeEarning(main));

        // Stopping and restarting the controller is how the test returns to the app after the web
        // page, which is when the reward is shown.
        controller.pause().stop().restart().resume();
        FreshApp.settle();
        assertTrue(FreshApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Reward received"));
        assertFalse(FreshApp.texts(list).contains(main.getString(R.string.n_fb_lk_tl)));
        // Two stored notifications remain after the like reminder has left the list.
        assertEquals(2, AppUtils.getNotifications(main).size());
    }

    /**
     * Spanish added from My courses: the course's notifications (Courses.db descriptors 4 and 5) show in the
     * list; "yes" opens the course settings, with the options they tell of, the one it answers (stress marks) on.
     */
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    public void courseNotificationsOfTheSpanishCourseOpenItsSettings() throws Exception {
        MainActivity main = Lessons.mainScreen();
        Lessons.openFromMore(main, R.string.more_menu_item_courses);
        FreshApp.tap(main, R.id.add_courses_button);
        FreshApp.tap(main, "Spanish");
        // The left course button is tapped twice in the add-course flow; the language id 53 that
        // follows shows the added course became current.
        FreshApp.tap(main, R.id.leftCourseButton);
        FreshApp.tap(main, R.id.leftCourseButton);
        assertEquals(53, AppUtils.getLanguageId2(main));

        // The learn tab is selected before the notifications button is tapped, so the list is
        // opened from there.
        main.selectMenu(R.id.dash_menu_learn, -1, 0);
        FreshApp.tap(main, R.id.notifications_btn);
        String shown = FreshApp.texts(main.findViewById(R.id.notif_recycler_view));
        assertTrue(shown, shown.contains(main.getString(R.string.notification_just_to_speak_message)));
        assertTrue(shown, shown.contains(main.getString(R.string.notification_stress_marks_message)));
        FreshApp.tap(main, main.getString(R.string.button_yes));
        Fragment more = main.getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer);
        // The options are read from the child fragment inside the settings container, where the
        // course settings list is shown.
        String options = FreshApp.texts(more.getChildFragmentManager().findFragmentById(R.id.moreContainerFrame).getView());
        assertTrue(options, options.contains(main.getString(R.string.more_menu_item_just_to_speak)));
        assertTrue(options, options.contains(main.getString(R.string.more_menu_item_stress_marks)));
        assertEquals(1, AppPreferences.getGameSettings(main).getStreakMax());
    }
}
