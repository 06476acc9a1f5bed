package review;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.Test;

import app.menu.MainScreenTestBase;
import app.util.AppUtils;
import app.util.ConfigFactory;

/** A signed-in user's items per review (the review by time's options) go up to the account's settings. */
public class ItemsPerReviewUploadTest extends MainScreenTestBase {

    @Test
    public void itemsPerReviewAreUploadedForTheAccount() throws Exception {
        signUp("review@mail.example");
        current().selectMenu(R.id.dash_menu_review, 1, 0);
        FreshApp.settle();
        for (Fragment fragment : current().getSupportFragmentManager().getFragments()) {
            // the Words card's "By time"
            if (fragment instanceof ReviewFragment) ((ReviewFragment) fragment).launchSubtopic(2, 3);
        }
        FreshApp.settle();
        tap(R.id.infoBtn);
        SeekBar slider = current().findViewById(R.id.seekBar);
        slider.setProgress(5);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        FreshApp.settle();
        // words (2) of the review by time (1), under the course
        assertEquals((long) new ConfigFactory().getMinItemCount(activity) + 5,
                cloudSetting("ir/" + AppUtils.getLanguageId2(activity) + "/2/1"));
    }
}
