/*
 * Robolectric test that takes a fresh install to the placement offer, checks that the placement
 * fragment is attached, and taps take-test and beginner. It then inspects only the intent the
 * splash started, not a running game screen: it must target wpActivity with gameTypeFlag 11 and
 * TopicID 666.
 */
package app.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The onboarding hands a learner who takes the placement test over to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class PlacementHandOffTest {

    @Test
    public void placementTestStartsTheGameScreenInPlacementMode() throws Exception {
        FreshApp.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        FreshApp.toPlacementOffer(splash);
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag"));
        FreshApp.tap(splash, R.id.takeTestButton);
        FreshApp.tap(splash, R.id.beginnerButton);
        // Takes the intent Robolectric recorded; the activity is never built here.
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), game.getComponent().getClassName());
        // With a default of 0, an extra that is missing fails the check.
        assertEquals(11, game.getIntExtra("gameTypeFlag", 0));
        assertEquals(666, game.getIntExtra("TopicID", 0));
    }
}
