package app.menu;

import android.content.Intent;

import com.norvotix.french6000.R;

import org.junit.Test;

import app.menu2.AboutMenuFragment;
import app.menu2.MoreMenuFragment2;
import app.menu2.MoreMenuFragment3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreMenuTest extends MainScreenTestBase {

    /** The More tab lists its rows, on a phone's screen down to About; each opens its screen, back returns to the menu. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void moreMenuRowsOpenTheirScreens() throws Exception {
        openMoreTab();
        assertTrue(moreScreen() instanceof MoreMenuFragment2);

        tapText(R.string.more_menu_item_settings);
        assertTrue(moreScreen() instanceof MoreMenuFragment3);

        tap(R.id.buttonBack);
        assertTrue(moreScreen() instanceof MoreMenuFragment2);

        tapText(R.string.more_menu_item_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());

        tapText(R.string.more_menu_item_about);
        assertTrue(moreScreen() instanceof AboutMenuFragment);
    }

    /** After the main screen is rebuilt (a new appearance), a More screen's back still returns to the More menu. */
    @Test
    public void backReturnsToTheMenuAfterARebuild() throws Exception {
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.more_menu_item_appearance);
        tap(R.id.darkBtn);
        tap(R.id.buttonBack);
        assertTrue(moreScreen() instanceof MoreMenuFragment2);
    }
}
