/*
 * Checks, on the shared main-screen base, that the notifications button opens a list whose only
 * text is the empty-list message. It also checks that the list's back button removes the
 * notifications fragment.
 */
package endgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import org.junit.Test;

import app.menu.MainScreenTestBase;

/** The main screen's notifications button: the stored messages (none yet), closed by its back button. */
public class NotificationListTest extends MainScreenTestBase {

    @Test
    public void theNotificationsButtonShowsTheListAndItsBackButtonClosesIt() throws Exception {
        tap(R.id.notifications_btn);
        MainActivity main = current();
        assertEquals("No notifications\n", FreshApp.texts(main.findViewById(R.id.popup_menu_container)));
        tap(R.id.buttonBack);
        // findFragmentByTag still finds hidden fragments, so null here means the back button
        // removed the fragment rather than hiding it.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_NOTIFICATIONS));
    }
}
