package com.norvotix.activities.baseGames;

import static alphabet.exercise.AlphabetTestSupport.click;
import static alphabet.exercise.AlphabetTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;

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
import app.database.LanguageUserDatabase;
import gamedata.CloseAbcEvent;

/**
 * The letters lesson and the alphabet review as AbcActivity builds and ends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AbcActivityTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AlphabetTestSupport.prepare();
    }

    public static List<Integer> ids(AbcActivity activity) {
        List<Integer> ids = new ArrayList<>();
        for (AbcGamesData entry : activity.gameList) {
            ids.add(entry.getGameId());
        }
        return ids;
    }

    @Test
    public void letterLessonPlaysEveryLetterGameAndSavesItsProgress() throws Exception {
        AbcActivity activity = AbcGamesTest.lesson();
        assertEquals(Arrays.asList(110, 3, 4, 5, 2, 3, 4, 5, 127, 128, 129, 117), ids(activity));
        assertEquals("c", activity.gameList.get(1).getMode());
        assertEquals("s", activity.gameList.get(4).getMode());

        for (int gameId : new int[]{127, 128, 129}) {
            activity.recordGameResult(AlphabetTestSupport.LETTERS_TOPIC, AlphabetTestSupport.LETTER_A, gameId, 1, 1, 0);
        }
        activity.currentGameIndex = activity.gameList.size() - 1;
        activity.openGameAt(activity.currentGameIndex);
        // the first session of the day shows the streak screen before the end screen
        assertEquals(Arrays.asList(30, 117), ids(activity).subList(activity.currentGameIndex, activity.gameList.size()));
        activity.openGameAt(++activity.currentGameIndex);
        idle(3000);
        assertTrue(AlphabetTestSupport.shown(activity) instanceof AlphabetEndGameFragment);

        // the end screen writes it from a background task
        float progress = -1;
        for (int i = 0; i < 100 && progress < 0; i++) {
            idle(100);
            Thread.sleep(50);
            Cursor cursor = LanguageUserDatabase.getUserInstance(context).rawQuery("Select Progress from progressAbc where TopicID = 1100 and SubtopicID = 1110");
            assertNotNull(cursor);
            if (cursor.moveToFirst()) {
                progress = cursor.getFloat(0);
            }
            cursor.close();
        }
        assertEquals(1.0f, progress, 0.001f);
    }

    @Test
    public void alphabetReviewTracesAndQuizzesEveryChosenLetter() {
        AbcActivity activity = AbcGamesTest.review();
        List<Integer> ids = ids(activity);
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
        activity.recordGameResult(1100, 1110, 3, 1, 1, 0);
        assertEquals(null, activity.getGameResults());
        activity.timeOnStart = util.AppUtils.getNetworkTime() - 120000L;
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
        EventBus.getDefault().post(new CloseAbcEvent(1));
        idle(100);
        assertTrue(activity.isFinishing());

        activity = AbcGamesTest.lesson();
        activity.recordGameResult(1100, 1110, 127, 1, 1, 0);
        EventBus.getDefault().post(new CloseAbcEvent(1));
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getWindow().getDecorView(), R.id.left_btn);
        assertTrue(activity.isFinishing());
    }
}
