package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.progress.BeeEarnings;
import app.util.AppPreferences;

/** The main screen's survey after enough visits and bees, and the discount after a low score. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSurveyTest {

    private Context context;

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** A later start after more visits and bees than the survey waits for opens the survey (request 987). */
    @Test
    public void surveyOpensAfterEnoughVisitsAndBees() throws Exception {
        AppPreferences.setFirstApplicationStartup(context);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        FreshApp.settle();
        for (int visit = 0; visit < 5; visit++) AppPreferences.incrementAppSessionCount(context);
        new BeeEarnings().addBees(splash, 101);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        FreshApp.settle();
        ShadowActivity.IntentForResult survey = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(survey);
        assertEquals(NPSActivity.class.getName(), survey.intent.getComponent().getClassName());
        assertEquals(987, survey.requestCode);
    }

    /** A survey score below 9 from a learner without a subscription offers the discounted year. */
    @Test
    public void lowScoreOffersTheDiscountedYear() throws Exception {
        AppPreferences.setRemoteConfigJson(context, "offer_variant", "year_30off");
        MainActivity main = MainScreen.secondStart().get();
        main.onActivityResult(987, 5, null);
        FreshApp.settle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotNull(offer.findViewById(R.id.npsAnimation));
    }
}
