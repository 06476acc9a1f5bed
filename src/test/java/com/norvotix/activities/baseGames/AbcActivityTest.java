/*
 * Drives AbcActivity, the letters lesson screen, under Robolectric. setUp prepares the app through
 * AlphabetTestSupport, and AbcGamesTest builds each activity as a lesson or a review. The tests
 * read the activity's game list and counters directly. They call recordGameResult to feed answers,
 * post CloseAbcEvent on the default EventBus to pause, and step through screens with play and idle
 * until the end screen's buttons can be clicked.
 */
package com.norvotix.activities.baseGames;

import static alphabet.exercise.AlphabetTestSupport.click;
import static alphabet.exercise.AlphabetTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import abcdata.AbcGamesData;
import alphabet.exercise.AbcGamesTest;
import alphabet.exercise.AlphabetEndGameFragment;
import alphabet.exercise.AlphabetTestSupport;
import app.progress.BeeEarnings;
import gamedata.CloseAbcEvent;

/**
 * The alphabet review as AbcActivity builds it, how it merges results, and its pause.
 */
@RunWith(RobolectricTestRunner.class)
public class AbcActivityTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AlphabetTestSupport.prepare();
    }

    /**
     * Copies the game id of each gameList entry, in list order, so position-by-position assertions
     * can be made on the lesson plan.
     */
    public static List<Integer> ids(AbcActivity activity) {
        List<Integer> ids = new ArrayList<>();
        for (AbcGamesData entry : activity.gameList) {
            ids.add(entry.getGameId());
        }
        return ids;
    }

    @Test
    public void alphabetReviewTracesAndQuizzesEveryChosenLetter() {
        AbcActivity activity = AbcGamesTest.review();
        List<Integer> ids = ids(activity);
        // The review's twenty entries, in order: game 5 four times, game 111 four times, 113, game
        // 127 four times, 112 and 114, game 129 four times, and the end screen 117 at index 19.
        assertEquals(Collections.nCopies(4, 5), ids.subList(0, 4));
        assertEquals(Collections.nCopies(4, 111), ids.subList(4, 8));
        assertEquals(113, (int) ids.get(8));
        assertEquals(Collections.nCopies(4, 127), ids.subList(9, 13));
        assertEquals(Arrays.asList(112, 114), ids.subList(13, 15));
        assertEquals(Collections.nCopies(4, 129), ids.subList(15, 19));
        assertEquals(117, (int) ids.get(19));
        // one share of the progress per scored task: 111 x4, 113, 127 x4, 112, 114, 129 x4
        assertEquals(15, activity.taskCount);
    }

    @Test
    public void resultsOfAGameAreMergedAndLongStaysCountAsHalfAMinute() {
        AbcActivity activity = AbcGamesTest.lesson();
        // A lone result for game 3, recorded right after start, leaves getGameResults null.
        activity.recordGameResult(1100, 1110, 3, 1, 1, 0);
        assertEquals(null, activity.getGameResults());
        // Moving the start back by 120000 ms makes the next two results count as a long stay. The
        // merged entry's timeInGame is then asserted to be 60000 ms.
        activity.timeOnStart = util.AppUtils.getNetworkTime() - 120000L;
        // The same lesson, subtopic and game are sent twice, once right and once wrong, so they
        // merge into one entry holding 1 true and 1 wrong answer.
        activity.recordGameResult(1100, 1110, 127, 1, 1, 0);
        activity.recordGameResult(1100, 1110, 127, 1, 0, 1);
        assertEquals(1, activity.getGameResults().size());
        assertEquals(1, activity.getGameResults().get(0).getTrueAnswers());
        assertEquals(1, activity.getGameResults().get(0).getWrongAnswers());
        assertEquals(1.0f / 3, activity.getGameResults().get(0).getPercent(), 0.001f);
        assertEquals(60000L, activity.getGameResults().get(0).getTimeInGame());
    }

    @Test
    public void pausingAfterAnAnswerAsksBeforeLeaving() {
        AbcActivity activity = AbcGamesTest.lesson();
        // With no answer recorded, the close event finishes the activity at once. idle lets the
        // posted event be handled first.
        EventBus.getDefault().post(new CloseAbcEvent(1));
        idle(100);
        assertTrue(activity.isFinishing());

        activity = AbcGamesTest.lesson();
        // After one recorded answer, the same event shows a dialog instead, and the activity
        // finishes only once its left button is clicked.
        activity.recordGameResult(1100, 1110, 127, 1, 1, 0);
        EventBus.getDefault().post(new CloseAbcEvent(1));
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getWindow().getDecorView(), R.id.left_btn);
        assertTrue(activity.isFinishing());
    }

    /** Opens the lesson's end screen (117), the day's streak screen first. */
    static Fragment toEndScreen(AbcActivity activity) {
        Fragment shown = AbcGamesTest.open(activity, 117);
        // The day's streak screen can come before the end screen, so up to three shown screens are
        // played. Whatever is shown afterwards is returned even if it is not the end screen, so
        // callers check its type.
        for (int i = 0; i < 3 && !(shown instanceof AlphabetEndGameFragment); i++) {
            AbcGamesTest.play(activity, shown);
            idle(5000);
            shown = AlphabetTestSupport.shown(activity);
        }
        return shown;
    }

    /**
     * The letters lesson's end screen (117) adds the bees won to the earnings; replay starts the
     * lesson again from its first game, continue ends it.
     */
    @Test
    public void endScreenKeepsTheBeesWonAndReplaysOrEndsTheLesson() {
        AbcActivity activity = AbcGamesTest.lesson();
        AbcGamesTest.playAndCheck(activity, 127);
        // The bees won so far and the stored total are read before the end screen opens. Reaching
        // it must add exactly the bees won.
        int won = activity.getBees(), before = new BeeEarnings().getTotalBees(context);
        assertTrue(won > 0);
        Fragment end = toEndScreen(activity);
        assertTrue(end instanceof AlphabetEndGameFragment);
        assertEquals(before + won, new BeeEarnings().getTotalBees(context));
        click(end.getView(), R.id.replayBtn);
        idle(1000);
        // Replay resets the lesson to index 0 and game 110, with no bees.
        assertEquals(Arrays.asList(0, 110, 0), Arrays.asList(activity.currentGameIndex, activity.gameId, activity.getBees()));
        AbcGamesTest.playAndCheck(activity, 127);
        click(toEndScreen(activity).getView(), R.id.continueBtn);
        assertTrue(activity.isFinishing());
    }
}
