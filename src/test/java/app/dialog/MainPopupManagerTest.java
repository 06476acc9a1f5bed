/*
 * Checks that the main screen's popup manager shows due popups one at a time rather than stacking
 * them. A fresh install is started before each test. The test then dates the first open two days
 * back and records two referrals, starts the main screen a second time, and follows the manager's
 * referBonusDialog, dailyDialog and activePopup fields as the first popup is closed and the
 * activity is paused and resumed.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.MainScreen;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppPreferences;
import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainPopupManagerTest {

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
    }

    /**
     * With two popups due (the register-for-a-bonus prompt a day after the first start, and the
     * gift for referred friends) the main screen shows the first only; the second comes once the
     * first is closed.
     */
    @Test
    public void showsOnePopupAtATime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 86400000 ms is one day, so the first open is placed 2 × 86400000 ms before the network
        // time, two days back.
        AppPreferences.setFirstOpenTimestampIfUnset(context, AppUtils.getNetworkTime() - 2 * 86400000L);
        AppPreferences.addReferredCount(context, 2);
        ActivityController<MainActivity> controller = MainScreen.secondStart();
        MainPopupManager popups = controller.get().popupManager;

        // Only one dialog has been shown at this point: referBonusDialog is built and shown, and
        // dailyDialog is not built yet.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(popups.referBonusDialog);
        assertNull(popups.dailyDialog);

        Dialog bonus = ShadowDialog.getLatestDialog();
        // The popup is closed with its left button; the main looper is then idled so the dismissal
        // work runs before activePopup is checked.
        bonus.findViewById(R.id.left_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(popups.activePopup);
        assertFalse(bonus.isShowing());

        // Pausing and resuming the same activity is what brings the next due popup. The
        // shown-dialogs count reaches two because Robolectric's list keeps every dialog ever
        // shown, including the dismissed one.
        controller.pause().resume();
        assertNotNull(popups.dailyDialog);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
