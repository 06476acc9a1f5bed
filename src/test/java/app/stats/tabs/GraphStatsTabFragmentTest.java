package app.stats.tabs;

import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.courses.Lessons;
import app.model4.NavigationEvent;

/** The statistics (Progress tab, words, by day): the learned words of the day and the best result. */
@RunWith(RobolectricTestRunner.class)
public class GraphStatsTabFragmentTest {

    @Test
    public void wordsLearnedTodayAreTheBestResult() throws Exception {
        MainActivity main = Lessons.mainScreen();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        Lessons.play(main, 1, 2, 3);
        EventBus.getDefault().post(new NavigationEvent(36));
        FreshApp.settle();
        String shown = FreshApp.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Day\nWeek\nMonth\nBest result: 3 words"));
    }

    @Test
    public void signedOutLearnerSeesNoFigures() throws Exception {
        MainActivity main = Lessons.mainScreen();
        Lessons.play(main, 1, 2, 3);
        EventBus.getDefault().post(new NavigationEvent(36));
        FreshApp.settle();
        String shown = FreshApp.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Best result: 0 words") && shown.contains("Current streak: 0 days"));
    }
}
