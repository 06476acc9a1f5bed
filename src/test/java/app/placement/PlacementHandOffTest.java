package app.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** The onboarding hands a learner who takes the placement test over to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class PlacementHandOffTest {

    @Test
    public void placementTestStartsTheGameScreenInPlacementMode() throws Exception {
        FreshApp.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        FreshApp.tap(splash, R.id.onboarding_main_skip);
        FreshApp.tap(splash, R.id.startup_main_button);
        FreshApp.tap(splash, R.id.start_up_settings_layout_next);
        FreshApp.tap(splash, "French");
        FreshApp.tap(splash, R.id.start_up_settings_layout_next);
        ((EditText) splash.findViewById(R.id.age_edit_text)).setText("30");
        FreshApp.tap(splash, R.id.nextButton);
        FreshApp.tap(splash, R.id.skip_button);
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag"));
        FreshApp.tap(splash, R.id.takeTestButton);
        FreshApp.tap(splash, R.id.beginnerButton);
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(11, game.getIntExtra("gameTypeFlag", 0));
        assertEquals(666, game.getIntExtra("TopicID", 0));
    }
}
