/*
 * Robolectric tests of the Progress tab after one words lesson by a signed-in learner, run on a
 * 400dp by 1600dp screen configuration. The @Before step creates an account, plays a lesson,
 * switches to the tab by posting a NavigationEvent on EventBus, and keeps one snapshot of all the
 * texts shown. Tests read counters and the circle, search the snapshot, and take a new snapshot
 * after any tap that changes the screen.
 */
package app.progress2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.circleProgress.CircleProgressView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.courses.Lessons;
import app.model4.NavigationEvent;

/** The Progress tab of a signed-in learner after a words lesson. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ProgressFragmentTest {

    private MainActivity main;
    /**
     * The text snapshot from setup; tests re-read it after taps.
     */
    private String shown;

    @Before
    public void afterALesson() throws Exception {
        main = Lessons.mainScreen();
        // The account is created before the lesson, so the lesson's progress belongs to this user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        Lessons.play(main, 1, 2, 3);
        // Event 36 opens the Progress tab; settle runs the switch before the texts are read.
        EventBus.getDefault().post(new NavigationEvent(36));
        FreshApp.settle();
        shown = FreshApp.texts(main.getWindow().getDecorView());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void countersAndCircleShowTheLessonsEarningsAndLearnedWords() {
        assertEquals("1", text(R.id.flowersCount_txt));
        assertEquals("3", text(R.id.beesCount_txt));
        assertEquals("3", text(R.id.easyHint_txt));
        CircleProgressView circle = main.findViewById(R.id.circleProgress);
        // The words counts are the circle's second-to-last item: 1 learned of 3.
        CircleProgressView.CircleProgressItem words = circle.getItems().get(circle.getItems().size() - 2);
        assertEquals(1, words.getFirstValue());
        assertEquals(3, words.getSecondValue());
    }

    /** The share banner and the share screen it opens name the referral reward as flowers, for the friend and the learner. */
    @Test
    public void shareTextsNameTheRewardInFlowers() throws Exception {
        assertTrue(shown, shown.contains("your friend gets 50 flowers and you get 50."));
        FreshApp.tap(main, R.id.shareAdBtn);
        shown = FreshApp.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Each friend who signs up with it gets 50 flowers, and you get 50."));
    }

    @Test
    public void streakWeekCountsTodaysLesson() {
        assertTrue(shown, shown.contains("Best streak: 1 day\nCurrent streak: 1 day"));
    }

    @Test
    public void dailyGoalGraphShowsTodaysMinutesAndTheGoalChosenFromIt() throws Exception {
        assertTrue(shown, shown.contains("Daily goal: 5 min") && shown.contains("Today: 5 min"));
        FreshApp.tap(main, R.id.openGoalBtn);
        // The goal option is tapped by its string text, not by an id.
        FreshApp.tap(main, main.getString(R.string.dg_v_t3));
        FreshApp.tap(main, R.id.buttonBack);
        shown = FreshApp.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Daily goal: 15 min"));
    }

    /** A learner who is not signed in taps "have account" and leaves the tab at once: the app goes on. */
    @Test
    public void leavingTheTabRightAfterHaveAccountKeepsTheAppRunning() throws Exception {
        // After sign-out the tab is opened again, so it shows the register view with its
        // have-account button.
        FirebaseAuth.getInstance().signOut();
        EventBus.getDefault().post(new NavigationEvent(36));
        FreshApp.settle();
        main.findViewById(R.id.register_have_account_button).performClick();
        main.selectMenu(R.id.dash_menu_learn, -1, 0);
        FreshApp.settle();
        // selectedMenuId still names the Learn tab, so the menu switch completed after the tap.
        assertEquals(R.id.dash_menu_learn, main.selectedMenuId);
    }
}
