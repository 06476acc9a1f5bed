package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The other way through the onboarding: signing in from the intro. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingRoutesTest {

    private SplashActivity splash;

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
    }

    /** jobs.md A3: a learner with an account signs in from the intro and reaches the main screen. */
    @Test
    public void signInFromTheIntroLeadsToTheMainScreen() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        FreshApp.tap(splash, R.id.onboarding_main_skip);
        FreshApp.tap(splash, R.id.onboarding_sing_in_text);
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("first_start_up_login_fragment") instanceof OnboardingSignInFragment);
        ((EditText) splash.findViewById(R.id.email_edit_text)).setText("ann@mail.example");
        ((EditText) splash.findViewById(R.id.password_edit_text)).setText("secret1");
        FreshApp.tap(splash, R.id.sign_in_button);
        assertEquals("ann@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
