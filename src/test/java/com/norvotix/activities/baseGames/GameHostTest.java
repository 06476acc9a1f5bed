package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.calvotix.EndGameFragment;
import app.database.LanguageUserDatabase;
import app.games.ui.ChooseGamesCircleFragment;
import app.util.AppPreferences;
import app.util.AppUtils;
import endgame.InGamePopupFragment;
import events.GameEvent;

/**
 * What the game screen (wpActivity) does around the games of a lesson: leaving, the toolbar's
 * counters and menu, the card's options, the end screen's bee and replay.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostTest extends GameTestBase {

    // the types of the game events posted while this test listens
    private final List<Integer> gameEvents = new ArrayList<>();

    @Subscribe
    public void onGameEvent(GameEvent event) {
        gameEvents.add(event.getType());
    }

    private View toolbar(int id) {
        return activity.toolbarView.findViewById(id);
    }

    /** A row of the card's options menu (OptionsMenuFragment). */
    private View option(int id) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container).getView().findViewById(id);
    }

    /** Leaving a game with bees earned asks whether to leave; yes drops the answers and goes back to the chooser. */
    @Test
    public void leavingWithEarnedBeesAsksThenGoesBackToTheChooser() throws Exception {
        startLesson(2, 1, 1);
        play(214);
        tapAnswer("test_correct_choose");
        assertEquals(1, answers(214).size());
        tap(toolbar(R.id.back_btn));
        assertTrue(dialogText().contains("Do you want to leave the game?"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.left_btn));
        assertTrue(shown() instanceof ChooseGamesCircleFragment);
        assertEquals(Arrays.asList(), answers(214));
    }

    /** A hint counter of the toolbar explains itself. */
    @Test
    public void hintCounterExplainsItself() throws Exception {
        startLesson(2, 1, 1);
        play(214);
        tap(toolbar(R.id.easyHintContainer));
        assertTrue(dialogText().contains(context.getString(R.string.info_dialog_easy_hint_message)));
    }

    /** The in-game menu shows the lesson's titles; its speech speed is kept for the course. */
    @Test
    public void inGameMenuKeepsTheSpeechSpeed() throws Exception {
        startLesson(2, 1, 1);
        play(214);
        assertEquals(View.VISIBLE, toolbar(R.id.notifications_btn).getVisibility());
        tap(toolbar(R.id.notifications_btn));
        InGamePopupFragment menu = (InGamePopupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container);
        ListView rows = menu.getView().findViewById(R.id.popupListView);
        assertTrue(com.norvotix.activities.FreshApp.texts(rows).contains("subtopic"));
        SeekBar speed = rows.findViewById(R.id.seekBar);
        speed.setProgress(100);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(2.0f, AppPreferences.getSettingsForCurrentUser(context).getSpeedRate(), 0.001f);
    }

    /** Back pressed again while the in-game menu slides out resumes the game only once. */
    @Test
    public void backTwiceOnTheInGameMenuResumesTheGameOnce() throws Exception {
        startLesson(2, 1, 1);
        play(214);
        tap(toolbar(R.id.notifications_btn));
        EventBus.getDefault().register(this);
        for (int time = 0; time < 2; time++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        com.norvotix.activities.FreshApp.settle();
        EventBus.getDefault().unregister(this);
        assertEquals(1, Collections.frequency(gameEvents, 2));
    }

    /** "I know it" in a card's options marks the word known in the user's progress. */
    @Test
    public void cardOptionsMarkTheWordKnown() throws Exception {
        startLesson(2, 1, 1);
        tap(tagged("options_view_1"));
        tap(option(R.id.checkBox));
        Cursor known = LanguageUserDatabase.getUserInstance(context).rawQuery("Select isKnow from progressWords where languageID = "
                + AppUtils.getLanguageId2(context) + " and p_WP_ID = 1");
        assertTrue(known.moveToFirst());
        assertEquals(1, known.getInt(0));
        known.close();
    }

    /** Reporting a mistake in a card asks to sign in first; going there leaves the lesson. */
    @Test
    public void reportingAMistakeAsksToSignInFirst() throws Exception {
        startLesson(2, 1, 1);
        tap(tagged("options_view_1"));
        tap(option(R.id.infoBtn));
        assertTrue(dialogText().contains(context.getString(R.string.dialog_login_for_report_message)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.right_btn));
        assertTrue(activity.isFinishing());
    }

    /** The end screen's bee reveals the result and its buttons; replay plays the game again. */
    @Test
    public void endScreenBeeRevealsTheButtonsAndReplayPlaysAgain() throws Exception {
        startLesson(2, 1, 1);
        play(214);
        for (int round = 0; round < 2; round++) {
            tapAnswer("test_correct_choose");
            waitFor(3000);
        }
        for (int guard = 0; guard < 3 && !(shown() instanceof EndGameFragment); guard++) {
            tap(byId(R.id.continueBtn));
        }
        waitFor(5000);
        assertEquals(View.VISIBLE, byId(R.id.buttonsContainer).getVisibility());
        tap(byId(R.id.replayBtn));
        assertTrue(shown() instanceof app.calvotix.WordChooseFragment);
    }

    /** The chooser's "next" opens the first game not finished yet. */
    @Test
    public void chooserNextOpensTheFirstUnfinishedGame() throws Exception {
        startLesson(2, 1, 1);
        ChooseGamesCircleFragment chooser = (ChooseGamesCircleFragment) play(23);
        int next = chooser.findNextGameId();
        tap(byId(R.id.nextGameBtn));
        assertEquals(next, activity.getStoredGameId());
        assertTrue(shown() instanceof app.game.quiz.WordListFragment);
    }

    /** The microphone refused twice offers the app's settings page. */
    @Test
    public void microphoneRefusedTwiceOffersTheAppSettings() throws Exception {
        startLesson(2, 1, 1);
        tap(byId(R.id.hint_btn));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        for (int time = 0; time < 2; time++) {
            activity.onRequestPermissionsResult(code, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        }
        assertTrue(dialogText().contains(context.getString(R.string.a_d_d_t)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.left_btn));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Skip on the levels upsell (27) goes on to the end screens. */
    @Test
    public void skipOnTheLevelsScreenGoesToTheEndScreen() throws Exception {
        startLesson(2, 1, 1);
        activity.openGame(2, 27, -1, 1, false);
        com.norvotix.activities.FreshApp.settle();
        assertTrue(shown() instanceof endgame.EndGameLevelsFragment);
        tap(toolbar(R.id.skipBtn));
        // the end screen (24), or first the follow-ups it leads to (the day's streak)
        assertTrue(String.valueOf(shown()), shown() instanceof EndGameFragment || shown() instanceof endgame.StreakEndGameFragment);
    }
}
