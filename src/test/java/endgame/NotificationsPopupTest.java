package endgame;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.MainScreen;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.menu.MoreSettingsFragment;
import app.menu2.MoreMenuFragment;
import app.util.AppUtils;

/** jobs.md J79: the main screen's notification list; a course notification's "yes" opens the course settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPopupTest {

    @Test
    public void courseNotificationOpensTheCourseSettings() throws Exception {
        FreshApp.start();
        MainActivity main = MainScreen.secondStart().get();
        // as the course's notifications are stored for a course with the just-to-speak option
        AppUtils.saveNotification(main, 3, 3, AppUtils.getLanguageId2(main), main.getString(R.string.n_t_js),
                main.getString(R.string.notification_just_to_speak_message), main.getString(R.string.notification_just_to_speak_message_question));
        FreshApp.tap(main, R.id.notifications_btn);
        DashboardPopupFragment popup = (DashboardPopupFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_NOTIFICATIONS);
        RecyclerView list = popup.getView().findViewById(R.id.notif_recycler_view);
        assertTrue(FreshApp.texts(list), FreshApp.texts(list).contains(main.getString(R.string.notification_just_to_speak_message)));
        FreshApp.tap(main, main.getString(R.string.button_yes));
        assertTrue(AppUtils.getNotifications(main).isEmpty());
        Fragment more = main.getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer);
        assertTrue(more instanceof MoreSettingsFragment);
        assertTrue(more.getChildFragmentManager().findFragmentById(R.id.moreContainerFrame) instanceof MoreMenuFragment);
    }
}
