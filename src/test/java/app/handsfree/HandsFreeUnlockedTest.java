package app.handsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.junit.Test;

import app.menu.MainScreenTestBase;
import model.WordListParcel;

/**
 * Hands-free for a signed-in user whose course the billing server records as bought: topics are
 * picked and their words play as a hands-free review (game type 9, review type 111).
 */
public class HandsFreeUnlockedTest extends MainScreenTestBase {

    @Test
    public void aBoughtCoursePicksTopicsAndListens() throws Exception {
        signUp("hands@mail.example");
        grantCourseAccessOnServer();
        current().selectMenu(R.id.dash_menu_learn, -1, 0);
        FreshApp.settle();
        current().getWindow().getDecorView().findViewWithTag("hands_free_btn_2").performClick();
        FreshApp.settle();
        Fragment handsFree = current().getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_HANDS_FREE);
        View practise = handsFree.getView().findViewById(R.id.main_hands_free_button);
        assertEquals(View.VISIBLE, practise.getVisibility());

        // "select all", touched as a finger does
        View all = handsFree.getView().findViewById(R.id.handFreeCheckBox);
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        all.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        FreshApp.settle();
        String shown = FreshApp.texts(handsFree.getView());
        assertTrue(shown, practise.isEnabled());
        practise.performClick();
        FreshApp.settle();
        Intent listen = shadowOf(current()).getNextStartedActivityForResult().intent;
        assertEquals(wpActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(9, listen.getIntExtra("gameTypeFlag", 0));
        assertEquals(111, listen.getIntExtra("reviewType", 0));
        assertTrue(listen.<WordListParcel>getParcelableExtra("listWordsID").getItems().size() > 0);
    }
}
