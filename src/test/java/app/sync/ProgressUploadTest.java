/*
 * Checks how a signed-in learner's progress moves between the device and the account: a played
 * lesson is uploaded, device progress ahead of the account survives a sync, a second sync started
 * during a running one is refused, and a flowers change in the account is applied once. Each test
 * signs up and settles the main screen first. The lesson test builds the lesson activity from the
 * intent the main screen started, downloads its level and plays it to the end. onAction feeds the
 * settingsApplied counter only while the last test has this instance registered on EventBus.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainScreen;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import app.calvotix.EndGameFragment;
import app.dashboard2.DashboardFragment;
import app.events.ActionEvent;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.menu.MainScreenTestBase;
import app.util.AppUtils;

/** The words of a lesson played by a signed-in learner are uploaded to the account. */
public class ProgressUploadTest extends MainScreenTestBase {

    @Test
    public void signedInLearnersLessonIsUploaded() throws Exception {
        signUp("up@mail.example");
        MainScreen.settle(current());
        // Page 2 of the main screen holds the dashboard with the topic list.
        DashboardFragment words = MainScreen.page(current(), 2);
        // the first topic, closed after the sign-in, is opened first
        FreshApp.tap(current(), ((android.widget.TextView) words.scrollContainer.getChildAt(0).findViewById(R.id.topic_title_txt)).getText().toString());
        words.scrollContainer.findViewById(R.id.subtopicView).performClick();
        // Robolectric only records the started activity, so the lesson is built from that intent
        // here.
        Intent lesson = shadowOf(current()).getNextStartedActivity();
        wpActivity game = Robolectric.buildActivity(wpActivity.class, lesson).setup().get();
        FreshApp.settle();
        // the lesson waits for the level's download, as the main screen runs it
        int course = AppUtils.getLanguageId2(game);
        model.LevelInfo level = AppUtils.getDefaultCategory(game, 2, course);
        // The settle afterwards lets the download finish before a game is picked.
        app.util.DownloadManager.getInstance(game, false).downloadLevel(2, course, level.getGroupId(), level.getItems().get(0).getLevelId());
        FreshApp.settle();
        game.onCircleGameSelected(208, 1);
        FreshApp.settle();
        for (int round = 0; round < 2; round++) {
            View answer = shown(game).getView().findViewWithTag("test_correct_choose");
            while (!answer.hasOnClickListeners()) answer = (View) answer.getParent();
            answer.performClick();
            FreshApp.settle();
            // Three seconds of looper time let the delayed steps after an answer run before the
            // next round is looked at.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
            FreshApp.settle();
        }
        // the follow-up screens first (the invitation, for a signed-in learner, among them)
        for (int guard = 0; guard < 5 && !(shown(game) instanceof EndGameFragment); guard++) {
            View next = shown(game).getView().findViewById(R.id.continueBtn);
            (next != null ? next : shown(game).getView().findViewById(R.id.noBtn)).performClick();
            FreshApp.settle();
        }
        String user = AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser());
        // Only the presence of the uploaded entry under the account's document id is checked.
        assertNotNull(cloud(null, "v1/users/" + user + "/cs/" + course + "/2/si"));
    }

    /** A subtopic of the alphabet learned further on this device than in the account keeps the device's progress when synced. */
    @Test
    public void alphabetProgressAheadOfTheAccountIsKept() throws Exception {
        signUp("abc@mail.example");
        MainScreen.settle(current());
        BaseDatabase db = LanguageUserDatabase.getUserInstance(current());
        // Device row for topic 3, subtopic 7: progress 1 at time 1000.
        db.execute("INSERT INTO progressAbc (languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) VALUES (21, 3, 7, 0, 0, 1, 1000, 0)");
        Map<String, Object> line = new HashMap<>();
        // Account entry for the same subtopic: progress 0.5 at the later time 2000, so the account
        // is newer but behind.
        line.put("/3_7/pr/", 0.5);
        line.put("/3_7/ed/", 2000L);
        String user = AppUtils.getUserId(FirebaseAuth.getInstance().getCurrentUser());
        FirebaseDatabase.getInstance().getReference("v1/users/" + user + "/cs/21/1/sp").updateChildren(line);
        FreshApp.settle();

        new SyncManager().startSync(current(), 21, 1, 4);
        FreshApp.settle();

        // The sum reveals added rows: 1 means the device's value stayed, 0.5 that the account's
        // replaced it, 1.5 that both were kept.
        Cursor c = db.rawQuery("Select SUM(Progress) from progressAbc where languageID = 21 and TopicID = 3 and SubtopicID = 7");
        c.moveToFirst();
        assertEquals(1f, c.getFloat(0), 0.001f);
        c.close();
    }

    /** A sync asked for while another runs is refused, and the running one still holds the app's syncing mark. */
    @Test
    public void refusedSyncLeavesTheRunningOneMarked() throws Exception {
        signUp("two@mail.example");
        MainScreen.settle(current());
        new SyncManager().startSync(current(), 21, 1, 4);
        // The second call comes before any settle, so the first is still running and this one is
        // refused.
        new SyncManager().startSync(current(), 21, 1, 4);
        assertTrue(((com.norvotix.activities.Application) current().getApplication()).isSyncInProgress());
        // The settle lets the running sync end after the mark has been checked.
        FreshApp.settle();
    }

    private int settingsApplied;

    @Subscribe
    public void onAction(ActionEvent event) {
        if (event.getType() == 6) settingsApplied++;
    }

    /** The account's flowers changed after a second sync (as a second login runs one) are applied once. */
    @Test
    public void flowersChangedInTheAccountAreAppliedOnce() throws Exception {
        signUp("fl@mail.example");
        MainScreen.settle(current());
        // A first sync runs and settles before the listener is registered, so its events are not
        // counted.
        new Tracker().startSync(current(), 0);
        FreshApp.settle();
        EventBus.getDefault().register(this);
        Map<String, Object> flowers = new HashMap<>();
        flowers.put("/fl/", 7);
        FirebaseDatabase.getInstance().getReference("v1/users/" + AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser()) + "/ea").updateChildren(flowers);
        FreshApp.settle();
        // Unregistered before the assertion so the shared EventBus stops calling this instance.
        EventBus.getDefault().unregister(this);
        assertEquals(1, settingsApplied);
    }

    /**
     * The fragment in the game's main content container, the screen the learner currently sees.
     */
    private static Fragment shown(wpActivity game) {
        return game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
    }
}
