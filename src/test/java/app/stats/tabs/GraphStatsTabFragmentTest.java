/*
 * Checks the words graphs of the statistics screen after lessons are played: signed in, the day,
 * week and month pages each report the day's words as their best result; signed out, the screen
 * shows zeros. The helpers search the fragment tree for the graphs fragment whose appId is 2, tap
 * a period by its text, and read the best-result line of the page the inner pager shows.
 */
package app.stats.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.courses.Lessons;
import app.model4.NavigationEvent;

/** The statistics (Progress tab): the words learned by day, week and month, and the best result. */
@RunWith(RobolectricTestRunner.class)
public class GraphStatsTabFragmentTest {

    @Test
    public void wordsLearnedTodayAreTheBestResultOfEachPeriod() throws Exception {
        MainActivity main = Lessons.mainScreen();
        // Creating the account signs the learner in, so the played lessons count; the second test
        // skips this and sees zeros.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        Lessons.play(main, 1, 2, 3);
        EventBus.getDefault().post(new NavigationEvent(36));
        FreshApp.settle();
        GraphAppsTabFragment words = wordsGraphs(main.getSupportFragmentManager());
        String best = bestResult(words);
        tapText(words.getView(), "Week");
        best += bestResult(words);
        tapText(words.getView(), "Month");
        best += bestResult(words);
        // Each line is the page's statsField, a colon and its text, in day, week, month order.
        assertEquals("5:Best result: 3 words\n4:Best result: 3 words\n2:Best result: 3 words\n", best);
    }

    /** The best result on the period page shown. */
    private static String bestResult(GraphAppsTabFragment words) {
        // Falls back to the first child page; the loop then takes the page whose menu is visible,
        // which a ViewPager's fragment adapter sets on the current page.
        GraphStatsTabFragment period = (GraphStatsTabFragment) words.getChildFragmentManager().getFragments().get(0);
        for (Fragment page : words.getChildFragmentManager().getFragments()) {
            if (page.isMenuVisible()) period = (GraphStatsTabFragment) page;
        }
        return period.statsField + ":" + ((TextView) period.getView().findViewById(R.id.itemsTxt)).getText() + "\n";
    }

    private static GraphAppsTabFragment wordsGraphs(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof GraphAppsTabFragment && ((GraphAppsTabFragment) f).appId == 2) return (GraphAppsTabFragment) f;
            // Only added fragments are descended into, since getChildFragmentManager needs an
            // attached fragment.
            GraphAppsTabFragment inside = f.isAdded() ? wordsGraphs(f.getChildFragmentManager()) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    /**
     * Clicks each TextView whose text equals the given one, settling after each click; the search
     * goes on after a match, so every matching view is clicked.
     */
    private static void tapText(View view, String text) throws InterruptedException {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            FreshApp.settle();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tapText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void signedOutLearnerSeesNoFigures() throws Exception {
        MainActivity main = Lessons.mainScreen();
        Lessons.play(main, 1, 2, 3);
        EventBus.getDefault().post(new NavigationEvent(36));
        FreshApp.settle();
        String shown = FreshApp.texts(main.getWindow().getDecorView());
        // The shown text is the assertion's message, so a failure prints what the screen held.
        assertTrue(shown, shown.contains("Best result: 0 words") && shown.contains("Current streak: 0 days"));
    }
}
