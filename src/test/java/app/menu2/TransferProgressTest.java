/*
 * Tests of the screen that moves an old app's progress into the signed-in account. The old app
 * keeps its flowers in a second cloud database under a path built from the user's document id. A
 * transfer must add that amount to the current course's earnings and set the old amount to zero.
 * Two further tests use openTransferProgress and feed the screen's adapter by hand, to check where
 * rows are placed and what their status image shows.
 */
package app.menu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.Test;

import app.menu.MainScreenTestBase;
import app.model.LessonItem;
import app.progress.BeeEarnings;
import app.util.AppUtils;

/** The flowers of the old app are moved into the account, once. */
public class TransferProgressTest extends MainScreenTestBase {

    @Test
    public void oldAppFlowersAreTransferredOnce() throws Exception {
        signUp("old@mail.example");
        // The old record uses the same user document id as the account that signUp just created.
        String old = "v_1/" + AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser()) + "/earnings/v_1/flowers";
        // updateChildren writes only the amount, leaving any sibling keys under that path in
        // place.
        FirebaseDatabase.getInstance("https://app-data.example").getReference(old).updateChildren(java.util.Collections.singletonMap("amount", 40));
        FreshApp.settle();
        // The baseline is read after the old record is written; index 0 of the earnings holds the
        // flowers.
        int before = new BeeEarnings().getCurrentCourseEarnings(current())[0];
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.more_menu_item_transfer_progress);
        Thread.sleep(400);
        FreshApp.settle();
        tap(R.id.allDataContainer);
        tap(R.id.transferBtn);
        assertEquals(before + 40, new BeeEarnings().getCurrentCourseEarnings(current())[0]);
        // The database returns whole numbers as Long, hence 0L; a zero amount is what prevents a
        // second transfer.
        assertEquals(0L, cloud("https://app-data.example", old + "/amount"));
    }

    @Test
    public void courseFoundLaterTakesItsPlaceAndTheOtherRowsStay() throws Exception {
        TransferProgressFragment transfer = openTransferProgress();
        // the courses of the old app as their answers come in: the two of this app's course list, then one it does not offer
        int[] courses = {transfer.courseIds.get(0), transfer.courseIds.get(1), 15};
        for (int course : courses) {
            transfer.adapter.updateItem(new LessonItem(course, R.drawable.flag_21, "course " + course, "", false, 1, 0));
            // Each answer is settled before the next one, so every update lands in a list that has
            // already been laid out.
            FreshApp.settle();
        }
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < transfer.adapter.getItemCount(); i++) {
            // findViewHolderForLayoutPosition returns null for rows that are not laid out, so all
            // three rows must fit on screen.
            shown.append(((TextView) transfer.recyclerView.findViewHolderForLayoutPosition(i).itemView.findViewById(R.id.titleTxt)).getText()).append('\n');
        }
        assertEquals("course 15\ncourse " + courses[0] + "\ncourse " + courses[1] + "\n", shown.toString());
    }

    @Test
    public void aCourseSyncedAfterLoadingShowsTheCloudWithoutALoadingFrame() throws Exception {
        TransferProgressFragment transfer = openTransferProgress();
        int course = transfer.courseIds.get(0);
        transfer.adapter.updateItem(new LessonItem(course, R.drawable.flag_21, "course", "", false, 1, 1));
        // a few frames of the endless loading animation (settle would wait for its end)
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // the course is synced: the same holder shows the cloud
        transfer.updateItemStatus(course);
        // Settled only after the sync call, so the holder that was already showing the loading
        // animation is the one rebound.
        FreshApp.settle();
        ImageView status = transfer.recyclerView.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.statusImg);
        // No drawable left on the status image means the loading frame was cleared from the same
        // holder.
        assertNull(status.getDrawable());
    }

    /**
     * Signs up first so that the screen has an account to move progress into; the cast fails if a
     * different screen is showing.
     */
    private TransferProgressFragment openTransferProgress() throws Exception {
        signUp("old@mail.example");
        openMoreTab();
        tapText(R.string.more_menu_item_settings);
        tapText(R.string.more_menu_item_transfer_progress);
        Thread.sleep(400);
        FreshApp.settle();
        return (TransferProgressFragment) moreScreen();
    }
}
