package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.menu.MoreSettingsFragment;
import app.util.AppPreferences;

/**
 * The dictionary, opened from the main screen's toolbar. Nothing is bought (the billing stand-in
 * answers unpaid), so it shows its locked page, whose button leads to the store. (Typing a query,
 * the results, filters, sounds and stars need a course subscription, or the favourites' search,
 * which needs one too.)
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void withoutACourseSubscriptionTheDictionaryShowsItsLockedPageAndLeadsToTheStore() throws Exception {
        FreshApp.start();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        FreshApp.settle();
        AppPreferences.setFirstApplicationStartup(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();

        FreshApp.tap(main, R.id.search_btn);
        Fragment search = main.getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        assertTrue(search instanceof SearchFragment2);
        // the search field is hidden and the only page is the locked one
        assertEquals(View.GONE, search.getView().findViewById(R.id.search_edit_text_container).getVisibility());
        Fragment page = search.getChildFragmentManager().getFragments().get(0);
        assertTrue(page instanceof NoSubscriptionFragment);

        // closed, the Learn tab shows its own tab titles again (the dictionary had hidden them)
        FreshApp.tap(main, R.id.buttonBack);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fav_search_frag"));
        assertTrue(main.findViewById(R.id.titleToolbarContainer).isShown());

        FreshApp.tap(main, R.id.search_btn);
        FreshApp.tap(main, R.id.locked_layout_button);
        Fragment store = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_OVERLAY_MENU);
        assertTrue(store instanceof MoreSettingsFragment);
        assertEquals(1, store.getArguments().getInt("MenuID"));
    }
}
