/*
 * Checks what SplashActivity does for each kind of start. On a first start it copies databases,
 * unpacks pictures and shows the intro; a later start, or a start after the onboarding, goes to
 * MainActivity. Other tests cover invitation links, offer actions, alphabet patch downloads and
 * the what's-new screen. The static start helper is shared with OfferLinkTest: it builds the
 * activity through resume and then settles, so the copies, downloads and AsyncTasks started during
 * create have finished before any test reads files, preferences or fragments.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;

import app.onboarding.OfferFragment;
import app.onboarding.StartupFragment;
import app.util.AppPreferences;
import app.util.ReferralManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
    }

    static SplashActivity start(Intent intent) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        FreshApp.settle();
        return splash;
    }

    @Test
    public void firstStartCopiesTheDatabasesUnpacksTheMediaAndShowsTheIntro() throws Exception {
        SplashActivity splash = start(new Intent(Intent.ACTION_MAIN));
        // File.length returns 0 for a missing file, so this check fails both when a copy is
        // missing and when it is empty.
        for (String db : new String[]{"Courses.db", "FEL_Words.db", "FEL_Phrases.db"}) {
            assertTrue(db, splash.getDatabasePath(db).length() > 0);
        }
        File pictures = new File(splash.getFilesDir(), "ImagesDirectory/Words");
        // list() returns null when the folder does not exist, so a missing folder ends the test
        // with a NullPointerException rather than an assert failure.
        assertTrue(pictures.list().length > 0);
        assertTrue(AppPreferences.isSaveImagesInDevices(splash));
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("first_start_up_fragment") instanceof StartupFragment);
    }

    @Test
    public void laterStartGoesStraightToTheMainScreen() throws Exception {
        // With the first startup marked as done, this becomes a later start.
        AppPreferences.setFirstApplicationStartup(RuntimeEnvironment.getApplication());
        SplashActivity splash = start(new Intent(Intent.ACTION_MAIN));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** In the first session, once the onboarding has opened the main screen, a new start (a notification, a link) goes to the main screen. */
    @Test
    public void startInTheFirstSessionAfterTheOnboardingGoesToTheMainScreen() throws Exception {
        app.courses.Lessons.mainScreen();
        SplashActivity splash = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dynamicLinkKeepsTheInvitationTheFavouriteAndTheOnboardingVariant() throws Exception {
        // Each query parameter is checked below in its own preference: the invitation as the
        // referral status, the favourite, and onboard and skip as the integers 2 and 1.
        String link = "https://www.vocabapp.example/invitation/?invitedby=friend1&favid=fav7&onboard=2&skip=1";
        SplashActivity splash = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://links.example/?link=" + URLEncoder.encode(link, "UTF-8"))));
        assertEquals("friend1", new ReferralManager().getStatus(splash));
        assertEquals("fav7", AppPreferences.getSavedFavorite(splash));
        assertTrue(AppPreferences.isDeepLinkOnboardingCaught(splash));
        assertEquals(2, AppPreferences.getDeepLinkOnboardParam(splash, "onboard"));
        assertEquals(1, AppPreferences.getDeepLinkOnboardParam(splash, "skip"));
    }

    /** A link whose onboarding variant is not a number still starts the app and keeps its invitation. */
    @Test
    public void dynamicLinkWithATextOnboardingVariantStillStartsTheIntro() throws Exception {
        // The onboard value is text, where the test above passes a number.
        String link = "https://www.vocabapp.example/invitation/?invitedby=friend1&onboard=new";
        SplashActivity splash = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://links.example/?link=" + URLEncoder.encode(link, "UTF-8"))));
        assertEquals("friend1", new ReferralManager().getStatus(splash));
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("first_start_up_fragment") instanceof StartupFragment);
    }

    /** Closing the offer goes on to the onboarding, with no offer left (the store's products, loaded then, bring neither the offer nor a second start again). */
    @Test
    public void offerLinkShowsTheDiscountOfferBeforeTheStart() throws Exception {
        SplashActivity splash = start(new Intent("open_deep_link"));
        assertNotNull(splash.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OfferFragment).findFirst().orElse(null));
        // tap settles, so the store products loaded after closing have come in before the checks
        // that no offer and no second start came back.
        FreshApp.tap(splash, com.norvotix.french6000.R.id.closeBtn);
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("first_start_up_fragment") instanceof StartupFragment);
        assertTrue(splash.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof OfferFragment));
    }

    /** A newer alphabet on the content host counts as installed only once its download has brought the file. */
    @Test
    public void newerAlphabetVersionIsRecordedOnlyOnceItsFileArrives() throws Exception {
        SplashActivity splash = start(new Intent(Intent.ACTION_MAIN));
        AppPreferences.incrementAppSessionCount(splash);
        AppPreferences.incrementAppSessionCount(splash);
        File patches = new File(splash.getFilesDir(), "patch/patches.json");
        patches.getParentFile().mkdirs();
        for (int course : new int[]{16, 21}) { // the host has no alphabet for 16: its download fails
            new app.progress.UserSettings(splash).setCurrentCourse(course);
            // The patch file is rewritten on each round, naming only that course's alphabet
            // database at version 5, for example {"v1": {"alphabet": {"db": {"21": 5}}}}.
            java.nio.file.Files.write(patches.toPath(), ("{\"v1\": {\"alphabet\": {\"db\": {\"" + course + "\": 5}}}}").getBytes());
            app.util.AppUtils.syncDatabaseVersions(splash);
            // Settling before the next round lets this course's download end before the file names
            // the next course.
            FreshApp.settle();
        }
        // 1 is the alphabet's app id, as in MainScreen.page. Course 16's failed download leaves
        // its version below 5, while course 21's file arrived and was recorded.
        assertTrue(app.database.PatchDatabase.getInstance(splash).getVersion(1, 16) < 5);
        assertEquals(5, app.database.PatchDatabase.getInstance(splash).getVersion(1, 21));
    }

    /** An update from a build before 1694 shows what is new first; continuing opens the main screen. */
    @Test
    public void updateFromAnOlderBuildShowsWhatIsNewFirst() throws Exception {
        AppPreferences.setFirstApplicationStartup(RuntimeEnvironment.getApplication());
        // as the older build left its number
        AppPreferences.getLanguagesPreferences(RuntimeEnvironment.getApplication()).edit().putInt("whats_new_build_number", 1600).commit();
        SplashActivity splash = start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("start_up_whats_new_fragment_tag"));
        FreshApp.tap(splash, com.norvotix.french6000.R.id.whats_new_continue_button);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The stored number becomes 1694, which is not before 1694, so the next start does not
        // show the what's-new screen again.
        assertEquals(1694, AppPreferences.getWhatsNewBuildNumber(splash));
    }
}
