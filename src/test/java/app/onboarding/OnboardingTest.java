/*
 * Tests of SplashActivity's onboarding as a new install sees it, from the intro and sign-in
 * through language and age to the paywall. Unlike MainScreenTestBase, it does not mark the first
 * startup as done and does not retry on busy ports. Every step is driven through FreshApp.tap on
 * the one splash activity, and each screen is recognised by the tag its fragment was added under.
 * The tests check what each answer stores, such as the language ids, the age, the channel and the
 * subscription state. They also check which fragment or activity comes next.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.events.ActionEvent;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;

/** The onboarding of a fresh install, from the intro to the paywall, as SplashActivity runs it. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The whole onboarding runs inside this activity, so every test taps and looks up fragments
     * through it.
     */
    private SplashActivity splash;

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
    }

    /**
     * Reaches the age question: after the first next it picks French on the following page and
     * goes on.
     */
    private void toAge() throws Exception {
        FreshApp.tap(splash, R.id.onboarding_main_skip);
        FreshApp.tap(splash, R.id.startup_main_button);
        FreshApp.tap(splash, R.id.start_up_settings_layout_next);
        FreshApp.tap(splash, "French");
        FreshApp.tap(splash, R.id.start_up_settings_layout_next);
    }

    /**
     * The age is typed into the field and sent with the next button; the stored result is read
     * afterwards through AppPreferences.
     */
    private void enterAge(String age) throws Exception {
        ((EditText) splash.findViewById(R.id.age_edit_text)).setText(age);
        FreshApp.tap(splash, R.id.nextButton);
    }

    /**
     * Returns null when no fragment has that tag, and the instanceof checks then fail.
     */
    private Object fragment(String tag) {
        return splash.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void introLeadsToTheLanguageChoice() throws Exception {
        FreshApp.tap(splash, R.id.onboarding_main_skip);
        FreshApp.tap(splash, R.id.startup_main_button);
        assertTrue(fragment("start_up_settings_fragment_tag") instanceof StartUpSettingsFragment);
    }

    @Test
    public void chosenLanguagesBecomeTheNativeLanguageAndTheCourseThenTheAgeIsAsked() throws Exception {
        FreshApp.tap(splash, R.id.onboarding_main_skip);
        FreshApp.tap(splash, R.id.startup_main_button);
        FreshApp.tap(splash, "French");
        FreshApp.tap(splash, R.id.start_up_settings_layout_next);
        FreshApp.tap(splash, "Espagnol");
        FreshApp.tap(splash, R.id.start_up_settings_layout_next);
        // The first choice becomes the native language and the second the course; these asserts
        // check that French gives index 21 and Espagnol gives course id 53.
        assertEquals(21, AppUtils.getCurrentIndex(splash));
        assertEquals(53, AppUtils.getLanguageId2(splash));
        assertTrue(fragment("first_start_up_age_fragment") instanceof AgeFragment);
    }

    @Test
    public void ageUpToThirteenIsTheChildrensChannelThenTheInvitationIsAsked() throws Exception {
        toAge();
        // Thirteen is the highest age that still maps to channel 1, as this test's name states.
        enterAge("13");
        assertEquals(13, AppPreferences.getUserAge(splash));
        assertEquals(1, AppPreferences.getSettingsForCurrentUser(splash).getChannelId());
        assertTrue(fragment("first_start_up_refer_fragment") instanceof OnboardingReferFragment);
    }

    @Test
    public void paywallAnswersUnpaidAndSkippingItOpensTheMainScreen() throws Exception {
        toAge();
        // An adult age, then skipping the invitation, picking beginner and skipping again leads to
        // the paywall fragment.
        enterAge("30");
        FreshApp.tap(splash, R.id.skip_button);
        FreshApp.tap(splash, R.id.beginnerButton);
        FreshApp.tap(splash, R.id.skip_button);
        assertTrue(fragment("first_start_up_premium_fragment") instanceof PremiumTrialFragment);
        FreshApp.tap(splash, R.id.activate_btn);
        // Tapping activate completes no purchase, so the course must still report no subscription.
        assertFalse(SubscriptionManager.getInstance(splash).isSubscribedTo(AppUtils.getLanguageId2(splash)));
        FreshApp.tap(splash, R.id.skip_btn);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetForAKnownAddress() throws Exception {
        // Creating and then signing out leaves the address known to auth with nobody signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        // The event with code 14 carries the address; settle lets its subscribers handle it before
        // the reset button is tapped.
        EventBus.getDefault().post(new ActionEvent(14, "ann@mail.example"));
        FreshApp.settle();
        FreshApp.tap(splash, R.id.password_reset);
        // The texts of the latest dialog's whole window are collected, so the title is found
        // wherever the dialog places it.
        assertTrue(FreshApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(splash.getString(R.string.password_forgot_title)));
    }

    /** A learner with an account signs in from the intro and reaches the main screen. */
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
        // The account is signed in before the splash hands over to MainActivity.
        assertEquals("ann@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
