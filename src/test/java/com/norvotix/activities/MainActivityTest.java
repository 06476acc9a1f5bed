/*
 * Drives MainActivity under Robolectric after a later start, checking three paths into its
 * screens: bottom navigation selections, NavigationEvent posts on the default EventBus, and the
 * survey's result handed to onActivityResult. Each test reaches the main screen through
 * MainScreen.secondStart, then checks the fragment manager's tags and the CoursesContentContainer,
 * the review pager and the activity's fields. ShadowLooper.idleMainLooper follows each action so
 * that posted fragment transactions and event deliveries have run before the asserts.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.courses.MainCoursesFragment;
import app.courses.MainLevelsFragment;
import app.favorites.FavoriteTabFragment;
import app.handsfree.HandsFreeMainFragment;
import app.menu.MoreSettingsFragment;
import app.model4.NavigationEvent;
import app.profile.RegisterFragment;
import app.progress2.ProgressFragment;
import app.util.AppPreferences;
import review.ReviewFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshInstall() throws Exception {
        // Resets the listed singletons' static state before each test, EventBus among them, so an
        // activity from an earlier test cannot still receive the events posted here.
        FreshApp.start();
    }

    /**
     * The bottom tabs: Review shows the Progress / Review / Favourites pager, More the More menu,
     * Learn the course pager again.
     */
    @Test
    public void bottomTabsOpenTheirScreens() throws Exception {
        // secondStart returns only after the word and phrase pages have loaded (or after ten
        // seconds), so the Learn fragment already exists for the first check.
        MainActivity activity = MainScreen.secondStart().get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigation);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_LEARN).isVisible());

        // setSelectedItemId calls the item listener as a tap would; the fragment changes it posts
        // run only in the idle that follows.
        navigation.setSelectedItemId(R.id.dash_menu_review);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.reviewPager.getVisibility());
        // The adapter's order is 0 Progress, 1 Review, 2 Favourites, and opening the tab lands on
        // position 1.
        assertTrue(activity.reviewAdapter.getItem(0) instanceof ProgressFragment);
        assertTrue(activity.reviewAdapter.getItem(1) instanceof ReviewFragment);
        assertTrue(activity.reviewAdapter.getItem(2) instanceof FavoriteTabFragment);
        assertEquals(1, activity.reviewPager.getCurrentItem());

        navigation.setSelectedItemId(R.id.dash_menu_more);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_MORE) instanceof MoreSettingsFragment);
        assertEquals(View.GONE, activity.reviewPager.getVisibility());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_LEARN).isVisible());

        navigation.setSelectedItemId(R.id.dash_menu_learn);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_LEARN).isVisible());
        // Going back to Learn removes the More fragment rather than hiding it, so its tag then
        // finds nothing.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_MORE));
    }

    /**
     * Navigation requests posted by other screens open the screen each names over the tabs.
     */
    @Test
    public void navigationEventsOpenTheirScreens() throws Exception {
        MainActivity activity = MainScreen.secondStart().get();
        // Each pair holds an event id and the fragment class the container must show afterwards;
        // ids 3 and 19 both lead to the More menu.
        Object[][] screens = {
                {3, MoreSettingsFragment.class}, {4, MainCoursesFragment.class}, {10, MainLevelsFragment.class},
                {18, RegisterFragment.class}, {19, MoreSettingsFragment.class}};
        for (Object[] screen : screens) {
            // Empties the container first, so each check can only see the screen that its own
            // event opened.
            activity.clearCoursesFragments(false);
            EventBus.getDefault().post(new NavigationEvent((Integer) screen[0]));
            ShadowLooper.idleMainLooper();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer);
            assertTrue("event " + screen[0], ((Class<?>) screen[1]).isInstance(shown));
        }
        activity.clearCoursesFragments(false);
        EventBus.getDefault().post(new NavigationEvent(32, 2));
        ShadowLooper.idleMainLooper();
        // Only the two-argument form of event 32 is checked here.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer) instanceof HandsFreeMainFragment);

        // 13 / 36: the Review tab on Favourites / Progress
        EventBus.getDefault().post(new NavigationEvent(13, 3));
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.dash_menu_review, activity.selectedMenuId);
        assertEquals(2, activity.reviewPager.getCurrentItem());
        EventBus.getDefault().post(new NavigationEvent(36));
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.reviewPager.getCurrentItem());
    }

    /**
     * A survey score of 9 or 10, sent with a suggestion, leads to the store review when the main screen is back.
     */
    @Test
    public void highSurveyScoreAsksForAStoreReview() throws Exception {
        // The controller is kept, not just the activity, so the test can drive pause and resume.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = MainScreen.secondStart();
        MainActivity activity = controller.get();
        NPSActivity survey = NPSActivityTest.answerNineWithASuggestion();
        assertTrue(AppPreferences.isNeedShowGoogleReview(activity));
        // 987 is the request code the main screen starts the survey with (the survey test checks
        // it); the survey's result code, its score, goes in by hand because the two activities are
        // not linked here.
        activity.onActivityResult(987, org.robolectric.Shadows.shadowOf(survey).getResultCode(), null);
        // The review prompt is handled when the main screen comes back, so a pause and resume has
        // to follow the result before the flags are checked.
        controller.pause().resume();
        assertFalse(AppPreferences.isNeedShowGoogleReview(activity));
        assertFalse(activity.npsPending);
    }
}
