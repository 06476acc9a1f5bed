package app.handsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.MediaPlayerService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.calvotix.VocabularyFragment;
import app.menu.MainScreenTestBase;
import model.WordListParcel;

/**
 * Hands-free for a signed-in user whose course the billing server records as bought: topics are
 * picked and their words play as a hands-free review (game type 9, review type 111).
 */
public class HandsFreeUnlockedTest extends MainScreenTestBase {

    @Test
    public void aBoughtCoursePicksTopicsAndListens() throws Exception {
        Fragment handsFree = openHandsFreeAndSelectAll("hands@mail.example");
        View practise = handsFree.getView().findViewById(R.id.main_hands_free_button);
        assertEquals(View.VISIBLE, practise.getVisibility());
        String shown = FreshApp.texts(handsFree.getView());
        assertTrue(shown, practise.isEnabled());
        Intent listen = practise(handsFree);
        assertEquals(wpActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(9, listen.getIntExtra("gameTypeFlag", 0));
        assertEquals(111, listen.getIntExtra("reviewType", 0));
        assertTrue(listen.<WordListParcel>getParcelableExtra("listWordsID").getItems().size() > 0);
    }

    /**
     * The settings, opened from the hands-free screen's options: a pause of 3.5 s set on its page shows on the
     * settings page, in the list's duration (the page's Setting event) and is the pause the playback waits.
     */
    @Test
    public void thePauseSetInTheSettingsIsTheOneTheListAndThePlaybackUse() throws Exception {
        Fragment handsFree = openHandsFreeAndSelectAll("pause@mail.example");
        TextView counts = handsFree.getView().findViewById(R.id.handsFreeCountsTxt);
        // each word takes (1 s + the pause, 2 s unless set) twice
        int words = Integer.parseInt(counts.getText().toString().split(" ")[0]);
        assertEquals(current().getString(R.string.h_f_w_t_b, "" + words, DateUtils.formatElapsedTime(6 * words)), counts.getText().toString());

        handsFree.getView().findViewById(R.id.settingsButton).performClick();
        FreshApp.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.hands_free_settings).performClick();
        FreshApp.settle();
        Fragment settings = current().getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer);
        assertTrue(settings instanceof HandsFreeSettingsFragment2);
        settings.getView().findViewById(R.id.hands_free_pause).performClick();
        FreshApp.settle();
        Fragment pausePage = current().getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer);
        SeekBar bar = pausePage.getView().findViewById(R.id.seekBar);
        // the bar let go at 3.5 s (0.5 s + 30 tenths)
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        pausePage.getView().findViewById(R.id.handsSettingsBackButton).performClick();
        FreshApp.settle();
        assertEquals(current().getString(R.string.h_f_s_i3_b, "3.5"),
                ((TextView) settings.getView().findViewById(R.id.descriptionTxt3)).getText().toString());
        assertEquals(current().getString(R.string.h_f_w_t_b, "" + words, DateUtils.formatElapsedTime(9 * words)), counts.getText().toString());

        // the playback connects to its media service (MediaPlayerService), bound as the system binds it
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(current().getApplication()).setComponentNameAndServiceForBindService(new ComponentName(current(), MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        wpActivity playback = Robolectric.buildActivity(wpActivity.class, practise(handsFree)).setup().get();
        FreshApp.settle();
        Fragment cards = playback.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
        Field wait = VocabularyFragment.class.getDeclaredField("durationMs");
        wait.setAccessible(true);
        assertEquals(3500L, wait.get(cards));
    }

    /** Each page of the settings (pause, filter, direction, order) stays shown, for the same mode, when the screen turns (the activity is made again). */
    @Test
    public void theSettingsPagesAreShownAgainWhenTheScreenTurns() throws Exception {
        Fragment handsFree = openHandsFreeAndSelectAll("turn@mail.example");
        handsFree.getView().findViewById(R.id.settingsButton).performClick();
        FreshApp.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.hands_free_settings).performClick();
        FreshApp.settle();
        for (int row : new int[] {R.id.hands_free_pause, R.id.hands_free_filter, R.id.hands_free_pronunciation, R.id.hands_free_pronunciation2}) {
            current().getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer).getView().findViewById(row).performClick();
            FreshApp.settle();
            Fragment page = current().getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer);
            int mode = page.getClass().getField("mode").getInt(page);

            current().recreate();
            FreshApp.settle();
            Fragment shown = current().getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer);
            assertEquals(page.getClass(), shown.getClass());
            assertEquals(mode, shown.getClass().getField("mode").getInt(shown));
            shown.getView().findViewById(R.id.handsSettingsBackButton).performClick();
            FreshApp.settle();
        }
    }

    /** The hands-free words screen, opened from the Learn tab by a user whose course is bought, all its topics selected. */
    private Fragment openHandsFreeAndSelectAll(String email) throws Exception {
        signUp(email);
        grantCourseAccessOnServer();
        current().selectMenu(R.id.dash_menu_learn, -1, 0);
        FreshApp.settle();
        current().getWindow().getDecorView().findViewWithTag("hands_free_btn_2").performClick();
        FreshApp.settle();
        Fragment handsFree = current().getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_HANDS_FREE);
        // "select all", touched as a finger does
        View all = handsFree.getView().findViewById(R.id.handFreeCheckBox);
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        all.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        FreshApp.settle();
        return handsFree;
    }

    /** Taps "practise"; the hands-free playback the screen starts. */
    private Intent practise(Fragment handsFree) throws Exception {
        handsFree.getView().findViewById(R.id.main_hands_free_button).performClick();
        FreshApp.settle();
        return shadowOf(current()).getNextStartedActivityForResult().intent;
    }
}
