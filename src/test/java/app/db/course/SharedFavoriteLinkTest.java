/*
 * Drives a guest who is not signed in through a shared favourites link. The splash screen receives
 * a view intent whose link parameter wraps a URL carrying favid=list42, and then the main screen
 * is started. The test searches the shown dialogs for the one whose text includes
 * R.string.fa_sh_di_lo and clicks its go_to_login_button label through withText. That click must
 * put the register fragment up, while AppPreferences still holds the list id.
 */
package app.db.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppPreferences;

/**
 * A favourites list shared as a link (favid), opened by someone not signed in: the link is kept,
 * and the main screen's favourites sync asks to sign in to open it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedFavoriteLinkTest {

    @Test
    public void aSharedListsLinkAsksAGuestToSignIn() throws Exception {
        FreshApp.start();
        Uri link = Uri.parse("https://favorites.share.example/?favid=list42");
        // The favourites URL is encoded with Uri.encode into the link parameter of an outer URL,
        // so its own query, favid, stays inside that one parameter value; the splash activity
        // receives it before any main screen is built.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.example/?link=" + Uri.encode(link.toString())))).setup();
        FreshApp.settle();
        AppPreferences.setFirstApplicationStartup(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();

        Dialog asked = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a dialog that is still showing and whose texts include fa_sh_di_lo is kept; if
            // several match, the last one in shown order wins.
            if (dialog.isShowing() && FreshApp.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.fa_sh_di_lo))) asked = dialog;
        }
        assertNotNull(asked);
        // withText returns a clickable ancestor of the label, because the label view itself may
        // have no click listener.
        withText(asked.getWindow().getDecorView(), main.getString(R.string.go_to_login_button)).performClick();
        FreshApp.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_REGISTER));
        // the link stays kept for after the sign-in
        assertEquals("list42", AppPreferences.getSavedFavorite(main));
    }

    /** The clickable view showing this text (or its clickable parent). */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climbs from the matching TextView through each parent and returns the first view
            // with a click listener; if none has one, the child loop below does not run for a
            // TextView leaf, so null comes back and the caller goes on to its next child.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        // Depth-first over children in index order, and the first match found is returned; the
        // instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
