/*
 * Robolectric tests of the Review tab's alphabet card. Setup prepares the alphabet data with
 * AlphabetTestSupport, copies the courses and phrases databases, and marks the first start-up. It
 * then writes five fully learned progressAbc rows for language 21: four subtopics of topic 1100
 * and one of 2100. After that it builds MainActivity, taps Review and keeps the ReviewFragment.
 * Each test opens a card section with launchSubtopic, taps review and checks the intent started
 * for the game activity.
 */
package app.review2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import alphabet.exercise.AlphabetTestSupport;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.util.AppPreferences;
import review.ReviewFragment;

/**
 * The Review tab's alphabet card: the letters learned (with progress) can be reviewed together,
 * and a rules topic whose sounds were all learned can be reviewed; each review opens its game.
 */
@RunWith(RobolectricTestRunner.class)
public class AlphabetReviewTest {
    /**
     * Context returned by prepare, used for the databases and preferences.
     */
    Context context;
    MainActivity main;
    /**
     * Stays null if no ReviewFragment is attached after the tap.
     */
    ReviewFragment review;

    @Before
    public void setUp() throws Exception {
        context = AlphabetTestSupport.prepare();
        // Both databases are copied from the assets before the main screen queries them.
        for (String db : new String[]{"Courses.db", "FEL_Phrases.db"}) {
            BaseDatabase.copyAsset(context, db);
        }
        AppPreferences.setFirstApplicationStartup(context);
        BaseDatabase user = LanguageUserDatabase.getUserInstance(context);
        // Each pair is {TopicID, SubtopicID}.
        int[][] learned = {{1100, 1110}, {1100, 1120}, {1100, 1210}, {1100, 1220}, {2100, 2110}};
        for (int[] subtopic : learned) {
            ContentValues values = new ContentValues();
            values.put("languageID", 21);
            values.put("TopicID", subtopic[0]);
            values.put("SubtopicID", subtopic[1]);
            // A progress of 1f marks the subtopic as fully learned.
            values.put("Progress", 1f);
            user.insertRow("progressAbc", null, values);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();
        FreshApp.tap(main, "Review");
        // The whole fragment list is scanned, and the last ReviewFragment found wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReviewFragment) {
                review = (ReviewFragment) fragment;
            }
        }
    }

    @Test
    public void learnedLettersAreReviewedTogether() throws Exception {
        // launchSubtopic(1, 1) opens the letters section; (1, 2) opens the rules section.
        review.launchSubtopic(1, 1);
        FreshApp.settle();
        FreshApp.tap(main, R.id.selectAllBtn);
        FreshApp.tap(main, R.id.reviewBtn);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AbcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("gameTypeFlag", 0));
        String[] letters = started.getStringArrayExtra("SubtopicsID");
        // Sorted so that the check does not depend on the order the screen collects the ids.
        Arrays.sort(letters);
        // Only the four subtopics of topic 1100 are expected; 2110 of topic 2100 is not among the
        // letters.
        assertArrayEquals(new String[]{"1110", "1120", "1210", "1220"}, letters);
    }

    @Test
    public void learnedRulesTopicIsReviewed() throws Exception {
        review.launchSubtopic(1, 2);
        FreshApp.settle();
        FreshApp.tap(main, R.id.rulesContainer);
        FreshApp.tap(main, R.id.reviewBtn);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("gameTypeFlag", 0));
        // The rules review carries topic 2100, whose only subtopic was marked learned.
        assertArrayEquals(new String[]{"2100"}, started.getStringArrayExtra("TopicsID"));
    }
}
