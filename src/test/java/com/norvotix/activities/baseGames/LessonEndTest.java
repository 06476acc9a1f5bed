/*
 * Plays word and phrase lessons of wpActivity, started through GameTestBase with the course's
 * first levels downloaded, and checks what ends up in the user database. count reads a single
 * number from a SQL query. The tests cover several paths: a game answered to the end screen
 * through its follow-up screens, the card pages to the levels screen, hints spent from the hints
 * table or bought once none are left, each follow-up screen opened by its game id, and a lesson
 * waiting for a level that is not downloaded yet.
 */
package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.calvotix.EndGameFragment;
import app.database.LanguageUserDatabase;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.util.AppUtils;

/**
 * A whole lesson to its end screen with the answers saved, and the hints: spent from the hints
 * table, and when none are left the hint-pack purchase, which the billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonEndTest extends GameTestBase {

    /**
     * Returns the first column of the first row. It suits Count(*) queries, which always give one
     * row, and the cursor is closed even when reading fails.
     */
    int count(String sql) {
        Cursor cursor = LanguageUserDatabase.getUserInstance(context).rawQuery(sql);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aLessonEndsOnTheEndScreenWithItsAnswersSaved() throws Exception {
        startLesson(2, 1, 1);
        // Only the first element of the course earnings is compared, before and after the lesson.
        int beesBefore = new BeeEarnings().getCurrentCourseEarnings(context)[0];
        play(208);
        // Two right answers, each followed by 3000 ms, so the game's delay before the next round
        // runs out.
        for (int round = 0; round < 2; round++) {
            tapAnswer("test_correct_choose");
            waitFor(3000);
        }
        assertEquals(2, answers(208).size());
        // the streak of the day, with the lesson just played in it, and the flowers come first
        assertEquals("1 day in a row", ((android.widget.TextView) byId(R.id.streakDescTxt)).getText().toString());
        // Continue is tapped through up to three follow-up screens. If the end screen is still not
        // shown, the cast below throws.
        for (int guard = 0; guard < 3 && !(shown() instanceof EndGameFragment); guard++) {
            tap(byId(R.id.continueBtn));
        }
        EndGameFragment end = (EndGameFragment) shown();
        assertEquals(2, end.getArguments().getInt("correctAnswers"));
        assertEquals(0, end.getArguments().getInt("wrongAnswers"));
        assertTrue(end.getArguments().getInt("localFlowers") > 0);
        // Lets the saving of answers and bees finish before the tables are read.
        waitFor(2000);
        // the progress tables: both words played, the bees of the course grown
        assertEquals(2, count("Select Count(*) from progressWords where languageID = " + AppUtils.getLanguageId2(context)
                + " and p_WP_ID in (1, 2) and gamesPlayedStatus != 0"));
        assertTrue(new BeeEarnings().getCurrentCourseEarnings(context)[0] > beesBefore);
    }

    @Test
    public void unlockOnTheLevelsScreenGoesOnWithTheCardsSaved() throws Exception {
        startLesson(2, 1, 1);
        // Up to eight card pages are turned until the screen is no longer the vocabulary cards.
        for (int guard = 0; guard < 8 && shown() instanceof app.calvotix.VocabularyFragment; guard++) {
            tap(byId(R.id.next_container));
        }
        tap(byId(R.id.continueBtn));
        assertTrue(String.valueOf(shown()), shown() instanceof endgame.EndGameLevelsFragment);
        tap(byId(R.id.yesBtn));
        // The loop also stops when the shown screen has no continue button, since byId then
        // returns null.
        for (int guard = 0; guard < 3 && byId(R.id.continueBtn) != null && !(shown() instanceof EndGameFragment); guard++) {
            tap(byId(R.id.continueBtn));
        }
        assertTrue(String.valueOf(shown()), shown() instanceof EndGameFragment);
        waitFor(2000);
        assertTrue(count("Select Count(*) from progressWords where languageID = " + AppUtils.getLanguageId2(context)
                + " and gamesPlayedStatus != 0") > 0);
    }

    @Test
    public void aHintIsSpentFromTheHintsTable() throws Exception {
        startLesson(2, 1, 1);
        // The first hint count must fall by exactly one after a hint tap, and the hint still
        // records one answer for game 202.
        int[] before = new HintsManager().loadHints(context);
        play(202);
        tap(byId(R.id.hint_btn));
        assertEquals(before[0] - 1, new HintsManager().loadHints(context)[0]);
        assertEquals(1, answers(202).size());
    }

    @Test
    public void withNoHintsLeftTheHintPackPurchaseOpensAndStaysUnpaid() throws Exception {
        startLesson(2, 1, 1);
        int[] hints = new HintsManager().loadHints(context);
        // Passing the negated counts leaves both at zero, which the checks after the purchase rely
        // on.
        new HintsManager().saveHints(context, -hints[0], -hints[1]);
        play(202);
        tap(byId(R.id.hint_btn));
        assertEquals(Arrays.asList(), answers(202));
        // With no hints, the tap records no answer and opens the hint-pack dialog instead.
        assertNotNull("the hint packs are offered", activity.hintsDialog);
        // buy_hints opens the pack dialog, and hints_buy starts the purchase in the newest dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.buy_hints));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.hints_buy));
        // the purchase flow ends unpaid: no hints are credited, the word is still to answer
        assertEquals(0, new HintsManager().loadHints(context)[0]);
        assertEquals(0, new HintsManager().loadHints(context)[1]);
        assertEquals(Arrays.asList(), answers(202));
    }

    @Test
    public void theEndGameFollowUpsOpen() throws Exception {
        startLesson(2, 1, 1);
        // The two arrays run in parallel: game id i must show the screen whose simple class name
        // is at index i.
        int[] ids = {27, 28, 29, 30, 31, 32, 33, 34, 35};
        String[] screens = {"EndGameLevelsFragment", "EndGameFlowersFragment", "SubtopicEndGameFragment", "StreakEndGameFragment",
                "EndGameGoalFragment", "EndGameInviteFragment", "EndGameRateFragment", "EndGameFavoriteFragment", "EndGame20kFragment"};
        for (int i = 0; i < ids.length; i++) {
            activity.openGame(2, ids[i], -1, 1, false);
            com.norvotix.activities.FreshApp.settle();
            assertEquals(screens[i], shown().getClass().getSimpleName());
        }
    }

    @Test
    public void aLevelNotDownloadedYetWaitsForItsDownload() throws Exception {
        int course = AppUtils.getLanguageId2(context);
        // Setting State to 0 marks the phrases level of the course as not downloaded, so the
        // lesson opens on the download wait screen.
        LanguageUserDatabase.getUserInstance(context).execSQL("Update LevelsState set State = 0 where AppID = 3 and LanguageID = " + course);
        startLesson(3, 1, 1);
        assertTrue(shown() instanceof download.DownloadWaitFragment);
        // the main screen's download of the level ends: the lesson goes on with its first game
        model.LevelInfo level = AppUtils.getDefaultCategory(context, 3, course);
        // The same download call GameTestBase uses. When it completes, the waiting lesson moves to
        // its first game.
        app.util.DownloadManager.getInstance(context, false).downloadLevel(3, course, level.getGroupId(), level.getItems().get(0).getLevelId());
        com.norvotix.activities.FreshApp.settle();
        assertEquals("VocabularyFragment", shown().getClass().getSimpleName());
    }
}
