/*
 * Robolectric tests that take a fresh install through the onboarding to the placement offer, and
 * then either skip the placement test or take it in the game screen. The @Before step builds
 * SplashActivity, walks it to the offer and resets the PlacementTest singleton, so every test
 * starts from the test's first step. takeTheTest builds wpActivity from the intent the splash
 * started. shown reads the fragment in the main content container, tapCorrect answers it, and
 * wordState reads back what PlacementTest stored for a word. The checks cover the course
 * preference after a skip, the recorded states and the game order, and the level screen with its
 * trial and free way.
 */
package app.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.calvotix.ListenAndChooseFragment;
import app.calvotix.WordChooseFragment;
import app.game.quiz.WordListFragment;
import app.onboarding.PremiumTrialFragment;
import app.phrase.FindMistakePhrasesFragment;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.PlacementTest;

/** The placement test of the onboarding: skipped, or taken in the game screen, and its result with the trial. */
@RunWith(RobolectricTestRunner.class)
public class PlacementFlowTest {

    /**
     * The onboarding activity; the tests and wordState reach the placement test through it.
     */
    private SplashActivity splash;

    /** A fresh install taken through the onboarding to the placement choice. */
    @Before
    public void toThePlacementChoice() throws Exception {
        FreshApp.start();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        FreshApp.toPlacementOffer(splash);
        // the test's steps are static and nothing else in this JVM's app starts them over
        PlacementTest.getInstance(splash).reset(splash);
    }

    private wpActivity takeTheTest() throws Exception {
        FreshApp.tap(splash, R.id.takeTestButton);
        FreshApp.tap(splash, R.id.beginnerButton);
        // Robolectric only records the intent, so the game screen is built from it and gets the
        // extras the onboarding put there.
        wpActivity game = Robolectric.buildActivity(wpActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        FreshApp.settle();
        return game;
    }

    private Object shown(wpActivity game) {
        // Returns Object so callers can both check the type and cast; when nothing is shown,
        // String.valueOf prints "null" in a failed assertion.
        return game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
    }

    @Test
    public void skippedTestIsOffForTheCourseAndTheOnboardingGoesOn() throws Exception {
        FreshApp.tap(splash, R.id.skipButton);
        // Skipping asks for confirmation in a dialog, and the yes button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
        FreshApp.settle();
        assertFalse(AppPreferences.isPlacementTestForCourse(splash, AppUtils.getLanguageId2(splash)));
        // skip_button is a different id from skipButton and passes the next onboarding step, which
        // leads to the premium trial fragment.
        FreshApp.tap(splash, R.id.skip_button);
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("first_start_up_premium_fragment") instanceof PremiumTrialFragment);
    }

    @Test
    public void answersInTheGamesAreRecordedAndTheNextGameOfTheSequenceOpens() throws Exception {
        wpActivity game = takeTheTest();
        // the test's pictures and sounds are fetched first; on mobile data the learner agrees
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        FreshApp.settle();
        // The fragment is the assertion message, so a wrong game shows its own type.
        assertTrue(String.valueOf(shown(game)), shown(game) instanceof ListenAndChooseFragment);
        // The order checked is listen-and-choose, then word choose, then find-mistake phrases, and
        // each right tap moves on one game.
        int first = tapCorrect(game);
        assertTrue(String.valueOf(shown(game)), shown(game) instanceof WordChooseFragment);
        int second = tapCorrect(game);
        assertTrue(String.valueOf(shown(game)), shown(game) instanceof FindMistakePhrasesFragment);
        // A word answered right is expected to be kept with state 1.
        assertEquals(1, wordState(first));
        assertEquals(1, wordState(second));
    }

    /** The state the placement test keeps for a word (the list holds the words before the phrases). */
    private int wordState(int id) {
        // Linear scan of group 1; an id not found returns -1, which fails the assertEquals.
        for (PlacementTest.Question item : PlacementTest.getInstance(splash).getItemsByGroup(1)) {
            if (item.getId() == id) return item.getState();
        }
        return -1;
    }

    /** Taps the right answer of the game shown; the word asked. */
    private int tapCorrect(wpActivity game) throws Exception {
        // The word id is read before the tap, because after the tap shown returns the next game's
        // fragment.
        int word = ((WordListFragment) shown(game)).currentItem.getWordId();
        View answer = ((androidx.fragment.app.Fragment) shown(game)).getView().findViewWithTag("test_correct_choose");
        while (!answer.hasOnClickListeners()) answer = (View) answer.getParent();
        answer.performClick();
        FreshApp.settle();
        return word;
    }

    @Test
    public void levelFoundOffersTheTrialAndTheFreeWayGoesBackToTheOnboarding() throws Exception {
        wpActivity game = takeTheTest();
        // the first sequence passed (no word of it missed)
        PlacementTest placement = PlacementTest.getInstance(game);
        // Three answers are recorded straight on the singleton with recordAnswer(2, id, 1) and
        // advance, without playing the games.
        for (int step = 0; step < 3; step++) {
            placement.recordAnswer(2, placement.getCurrentId(), 1);
            placement.advance();
        }
        // Opens the result screen directly instead of finishing the games.
        game.showPlacementResult();
        FreshApp.settle();
        String shown = FreshApp.texts(game.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Your level: 2"));
        FreshApp.tap(game, R.id.startButton);
        // The trial button leaves the game open, and no subscription exists for the course
        // afterwards.
        FreshApp.tap(game, R.id.startTrialButton);
        assertFalse(game.isFinishing());
        assertFalse(SubscriptionManager.getInstance(game).isSubscribedTo(AppUtils.getLanguageId2(game)));
        FreshApp.tap(game, R.id.learnDefaultButton);
        assertTrue(game.isFinishing());
        // The free way finishes the game screen with result code 888.
        assertEquals(888, shadowOf(game).getResultCode());
    }
}
