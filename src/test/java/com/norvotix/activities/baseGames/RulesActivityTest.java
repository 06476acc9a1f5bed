/*
 * Tests of RulesActivity as it builds a rules lesson or a rules review, records results and wrong
 * words, saves progress and ends the lesson. setUp prepares a fresh context before each test, and
 * the activities come from the AlphabetTestSupport and RulesGamesTest helpers. The static helpers
 * count levels per game id, read a single count from a query, and drive a lesson to its end
 * screen. Rows written by the activity are checked in the user database through raw SQL on topic
 * 2100, subtopic 2110 and formula 2111.
 */
package com.norvotix.activities.baseGames;

import static alphabet.exercise.AlphabetTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alphabet.exercise.AlphabetTestSupport;
import app.database.AlphabetDatabase;
import app.database.LanguageUserDatabase;
import app.progress.BeeEarnings;
import app.model.AlphabetLevelData;
import app.rules.RulesEndGameFragment;
import app.rules.RulesGamesTest;
import app.rules2.RulesVocabularyFragment;

/**
 * The rules lesson and the rules review as RulesActivity builds and ends them.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {
    /**
     * Set by setUp before each test and used to reach the media and user databases.
     */
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AlphabetTestSupport.prepare();
    }

    /**
     * Tallies the levels per game id; an id with no level stays absent, so get returns null, which
     * the review test relies on.
     */
    public static Map<Integer, Integer> counts(List<AlphabetLevelData> levels) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (AlphabetLevelData level : levels) {
            Integer count = counts.get(level.getGameId());
            counts.put(level.getGameId(), count == null ? 1 : count + 1);
        }
        return counts;
    }

    public static int count(Cursor cursor) {
        // Reads column 0 of the first row, or 0 when the cursor is null or empty; the cursor is
        // closed in either case.
        int count = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    @Test
    public void rulesLessonPlaysEveryRulesGameAndSavesProgressAndAnswers() throws Exception {
        RulesActivity activity = RulesGamesTest.lesson();
        List<AlphabetLevelData> levels = activity.levels;
        // A lesson opens with game 101 and, before its end screens are added, closes with game
        // 121.
        assertEquals(101, levels.get(0).getGameId());
        assertEquals(121, levels.get(levels.size() - 1).getGameId());
        Map<Integer, Integer> counts = counts(levels);
        // one round per word of the rule (3), the rule pages once, the exceptions game once
        for (int game : new int[]{102, 105, 106, 107, 108}) {
            assertEquals(Integer.valueOf(3), counts.get(game));
        }
        assertEquals(Integer.valueOf(1), counts.get(101));
        assertEquals(Integer.valueOf(1), counts.get(121));

        // Results and wrong words are recorded for topic 2100, subtopic 2110, the ids the database
        // checks below use.
        activity.recordGameResult(2100, 2110, 102, 2, 1, 0);
        activity.recordWrongWord(2100, 2110, 2, 2111, 2112, true);
        activity.recordWrongWord(2100, 2110, 2, 2111, 2113, false);
        activity.recordWrongWord(2100, 2110, 2, 2111, 2113, true);
        // The two calls for word 2113, one false and one true, merge into a single entry with one
        // wrong and one correct, so with 2112 there are two entries.
        assertEquals(2, activity.getWrongWords().size());
        assertEquals(1, activity.getWrongWords().get(1).getWrong());
        assertEquals(1, activity.getWrongWords().get(1).getCorrect());

        // Placing the index on the last level makes advanceToNextGame go past the lesson's games,
        // which appends the streak screen (30) and the end screen (109).
        activity.currentGameIndex = levels.size() - 1;
        activity.advanceToNextGame(1, 0);
        idle(3000);
        // the streak screen of the day's first session, then the end screen
        assertEquals(Arrays.asList(30, 109), Arrays.asList(levels.get(levels.size() - 2).getGameId(), levels.get(levels.size() - 1).getGameId()));
        // The streak screen is skipped by opening the next level, the end screen, directly.
        activity.openGameAt(++activity.currentGameIndex);
        idle(3000);
        assertTrue(AlphabetTestSupport.shown(activity) instanceof RulesEndGameFragment);

        app.database.BaseDatabase user = LanguageUserDatabase.getUserInstance(context);
        int words = 0;
        // the end screen writes them from a background task
        for (int i = 0; i < 100 && words < 2; i++) {
            idle(100);
            Thread.sleep(50);
            words = count(user.rawQuery("Select count() from alphabetWordsState where TopicID = 2100 and SubtopicID = 2110 and FormulaID = 2111"));
        }
        assertEquals(2, words);
        // One progress row is written for the subtopic.
        assertEquals(1, count(user.rawQuery("Select count() from progressAbc where TopicID = 2100 and SubtopicID = 2110")));
    }

    @Test
    public void aRuleWithoutWordsOpensWithNoGames() {
        // a rule whose words (TypeID 14) are not in the course, only its exception word (16)
        AlphabetDatabase.getInstance(context).deleteRows("Media", "TypeID = 14 and ParentMediaID = 2111", null);
        RulesActivity activity = AlphabetTestSupport.startRules(AlphabetTestSupport.intent(RulesActivity.class, 2, AlphabetTestSupport.RULES_TOPIC, AlphabetTestSupport.RULES_SOUND));
        assertTrue(activity.levels.isEmpty());
    }

    @Test
    public void rulesReviewLeavesOutTheRulePagesAndTheExceptions() {
        // Mode 4 with the topic ids passed in the TopicsID extra builds a review rather than a
        // lesson.
        Intent intent = AlphabetTestSupport.intent(RulesActivity.class, 4, 0, 0);
        intent.putExtra("TopicsID", new String[]{"2100"});
        RulesActivity activity = AlphabetTestSupport.startRules(intent);
        Map<Integer, Integer> counts = counts(activity.levels);
        assertEquals(null, counts.get(101));
        assertEquals(null, counts.get(121));
        List<Integer> ids = new ArrayList<>();
        for (AlphabetLevelData level : activity.levels) {
            ids.add(level.getGameId());
        }
        // A review deals at most four levels, and each is one of the five word games.
        assertTrue(ids.toString(), !ids.isEmpty() && ids.size() <= 4);
        assertTrue(new ArrayList<>(Arrays.asList(102, 105, 106, 107, 108)).containsAll(ids));
    }

    @Test
    public void rulePagesAndTheExceptionsShareTheProgressWithTheOtherGames() {
        RulesActivity activity = RulesGamesTest.lesson();
        // Taken before any result is recorded, this is the divisor of the expected percent below.
        int games = activity.iterationsSize;
        activity.recordGameResult(2100, 2110, 101, 2, 1, 0);
        activity.recordGameResult(2100, 2110, 121, 2, 1, 0);
        activity.recordGameResult(2100, 2110, 102, 2, 1, 0);
        activity.recordGameResult(2100, 2110, 105, 2, 1, 1);
        // The expected spread: results of 101 and 121 show as 0.1 in entry 1, and the 102 result
        // as 0.9 divided by iterationsSize in entry 2 (with 15 iterations, 0.06); the 105 result,
        // whose last argument is 1, leaves entry 3 at 0.
        assertEquals(0f, activity.getUserData().get(0).getPercent(), 0.0001f);
        assertEquals(0.1f, activity.getUserData().get(1).getPercent(), 0.0001f);
        assertEquals(0.9f / games, activity.getUserData().get(2).getPercent(), 0.0001f);
        assertEquals(0f, activity.getUserData().get(3).getPercent(), 0.0001f);
    }

    /**
     * A rule with four formulas (the first one's words and three more, three words each), two words
     * of each most often missed: every formula still gives all its words to the lesson.
     */
    @Test
    public void everyFormulaGivesItsWordsWhenItsMissedWordsComeFirst() {
        app.database.BaseDatabase media = app.database.AlphabetDatabase.getInstance(context);
        app.database.BaseDatabase user = LanguageUserDatabase.getUserInstance(context);
        // Formula ids 2111, 2121, 2131 and 2141; 2111 is already in the course, so Media rows are
        // inserted only for the other three, a formula row (TypeID 11) and three word rows (TypeID
        // 14, ids formula+1 to formula+3) each.
        for (int formula = 2111; formula <= 2141; formula += 10) {
            if (formula != 2111) {
                media.execute("INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoS1) VALUES (" + formula + ", 2110, 21, 11, 1, 'f')");
            }
            for (int word = 1; formula != 2111 && word <= 3; word++) {
                media.execute("INSERT INTO Media (MediaID, ParentMediaID, LanguageID, TypeID, OrderID, InfoS1) VALUES (" + (formula + word) + ", " + formula + ", 21, 14, " + word + ", 'w')");
            }
            // Each formula gets two word-state rows with 3 wrong and 0 correct, for its words
            // formula+1 and formula+2.
            for (int word = 1; word <= 2; word++) {
                user.execute("INSERT INTO alphabetWordsState (languageID, TopicID, SubtopicID, GameType, FormulaID, WordID, Correct, Wrong, LastType) VALUES (21, 2100, 2110, 2, " + formula + ", " + (formula + word) + ", 0, 3, -1)");
            }
        }
        // Four formulas of three words each give 12 words.
        assertEquals(12, new app.obteno.MediaQueries().getTopicWords(context, 2100, 2110).size());
    }

    /** Ends the lesson as its last game does: the end screen (109), the day's streak screen first. */
    static Fragment toEndScreen(RulesActivity activity) {
        // The index is put on the last level so that advancing ends the lesson.
        activity.currentGameIndex = activity.levels.size() - 1;
        activity.advanceToNextGame(1, 0);
        idle(3000);
        // When the streak screen comes first, the next level, the end screen, is opened by hand;
        // otherwise the end screen is already shown.
        if (!(AlphabetTestSupport.shown(activity) instanceof RulesEndGameFragment)) {
            activity.openGameAt(++activity.currentGameIndex);
            idle(3000);
        }
        return AlphabetTestSupport.shown(activity);
    }

    /**
     * The rules lesson's end screen adds the bees won to the earnings; replay starts the lesson
     * again with the rule pages, continue ends it.
     */
    @Test
    public void endScreenKeepsTheBeesWonAndReplaysOrEndsTheLesson() throws Exception {
        RulesActivity activity = RulesGamesTest.lesson();
        RulesGamesTest.play(activity, RulesGamesTest.open(activity, 102));
        // won is the bees earned by the game just played; before is the stored total ahead of the
        // end screen.
        int won = activity.getBees(), before = new BeeEarnings().getTotalBees(context);
        assertTrue(won > 0);
        Fragment end = toEndScreen(activity);
        assertTrue(end instanceof RulesEndGameFragment);
        // The end screen adds exactly the bees won to the stored total.
        assertEquals(before + won, new BeeEarnings().getTotalBees(context));
        AlphabetTestSupport.click(end.getView(), R.id.replayBtn);
        idle(1000);
        assertTrue(AlphabetTestSupport.shown(activity) instanceof RulesVocabularyFragment);
        // Replay resets both the game index and the bees to 0.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(activity.currentGameIndex, activity.getBees()));
        RulesGamesTest.play(activity, RulesGamesTest.open(activity, 102));
        AlphabetTestSupport.click(toEndScreen(activity).getView(), R.id.continueBtn);
        assertTrue(activity.isFinishing());
    }

    /** Back during a lesson with results opens the pause dialog; the minute played is banked once. */
    @Test
    public void backDuringTheLessonCountsThePlayedTimeOnce() {
        RulesActivity activity = RulesGamesTest.lesson();
        activity.recordGameResult(2100, 2110, 102, 2, 1, 0);
        // With the time in game zeroed and the start set 60 s back, a single banking gives between
        // 60000 and 90000 ms; banking twice would pass 120000 and fail the bound.
        activity.timeInGame = 0;
        activity.timeOnStart = app.util.AppUtils.getNetworkTime() - 60000;
        activity.onBackPressed();
        assertTrue(String.valueOf(activity.timeInGame), activity.timeInGame >= 60000 && activity.timeInGame < 90000);
    }
}
