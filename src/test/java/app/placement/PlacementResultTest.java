package app.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.progress.SubscriptionManager;
import app.util.AppUtils;
import app.util.PlacementTest;

/** The end of the placement test taken in the onboarding: the level found, the trial, the free way on. */
@RunWith(RobolectricTestRunner.class)
public class PlacementResultTest {

    @Test
    public void levelFoundOffersTheTrialAndTheFreeWayGoesBackToTheOnboarding() throws Exception {
        FreshApp.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        FreshApp.tap(splash, R.id.onboarding_main_skip);
        FreshApp.tap(splash, R.id.startup_main_button);
        FreshApp.tap(splash, R.id.start_up_settings_layout_next);
        ((EditText) splash.findViewById(R.id.age_edit_text)).setText("30");
        FreshApp.tap(splash, R.id.nextButton);
        FreshApp.tap(splash, R.id.skip_button);
        FreshApp.tap(splash, R.id.takeTestButton);
        FreshApp.tap(splash, R.id.beginnerButton);
        Intent test = shadowOf(splash).getNextStartedActivity();
        wpActivity game = Robolectric.buildActivity(wpActivity.class, test).setup().get();
        FreshApp.settle();

        // the first sequence answered right, as the games record it
        PlacementTest placement = PlacementTest.getInstance(game);
        for (int step = 0; step < 3; step++) {
            placement.recordAnswer(2, placement.getCurrentId(), 1);
            placement.advance();
        }
        game.showPlacementResult();
        FreshApp.settle();
        String shown = FreshApp.texts(game.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Your level: 2"));
        FreshApp.tap(game, R.id.startButton);
        FreshApp.tap(game, R.id.startTrialButton);
        assertFalse(game.isFinishing());
        assertFalse(SubscriptionManager.getInstance(game).isSubscribedTo(AppUtils.getLanguageId2(game)));
        FreshApp.tap(game, R.id.learnDefaultButton);
        assertTrue(game.isFinishing());
        assertEquals(888, shadowOf(game).getResultCode());
    }
}
