/*
 * Opens the alphabet page of a fresh MainActivity and checks which lesson each of its entry points
 * starts. setUp copies the two course databases from the assets and marks the first startup before
 * building the activity, then picks the DashboardFragment with appId 1. Each test calls that
 * fragment's click handler directly, reads the Intent it started from the activity's shadow, and
 * then starts the lesson from that Intent to play it.
 */
package com.norvotix.activities.baseGames;

import static alphabet.exercise.AlphabetTestSupport.idle;
import static alphabet.exercise.AlphabetTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import alphabet.exercise.AbcGamesTest;
import alphabet.exercise.AlphabetTestSupport;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.dashboard2.DashboardFragment;
import app.rules.RulesGamesTest;
import app.util.AppPreferences;
import model.ItemModel;
import model.ItemRow;

/**
 * The alphabet page of the main screen's Learn tab: its first topic's letter opens the letters
 * lesson, its rules topic the rules lesson and the tutorial button the rules tutorial; each lesson
 * plays through all its games, and the letter's progress shows on the page afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class AlphabetFromDashboardTest {
    Context context;
    MainActivity main;
    DashboardFragment alphabet;

    @Before
    public void setUp() throws Exception {
        context = AlphabetTestSupport.prepare();
        for (String db : new String[]{"Courses.db", "FEL_Phrases.db"}) {
            BaseDatabase.copyAsset(context, db);
        }
        AppPreferences.setFirstApplicationStartup(context);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // If several dashboard fragments have appId 1, the last one found is kept.
            if (fragment instanceof DashboardFragment && ((DashboardFragment) fragment).appId == 1) {
                alphabet = (DashboardFragment) fragment;
            }
        }
    }

    @Test
    public void firstLetterPlaysTheWholeLettersLessonAndShowsItsProgress() throws Exception {
        // The click on the "Aa" item of subtopic 1110 must start AbcActivity with gameTypeFlag 1.
        alphabet.onSubitemClicked(21, 1, "Lettres", 1100, 0, "Aa", 1110);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AbcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("gameTypeFlag", 0));
        AbcActivity lesson = AlphabetTestSupport.startLetters(started);

        List<Integer> played = new ArrayList<>();
        // The cap of 20 stops a lesson that never reaches 117. The end screen is recorded but not
        // played, which ends the loop.
        while (played.size() < 20 && !lesson.isFinishing()) {
            played.add(lesson.gameId);
            if (lesson.gameId == 117) {
                break;
            }
            AbcGamesTest.play(lesson, shown(lesson));
            idle(5000);
        }
        // Two passes over games 3, 4 and 5 (the first led by 110, the second by 2), then 127, 128,
        // 129, 30 and the end screen.
        assertEquals(Arrays.asList(110, 3, 4, 5, 2, 3, 4, 5, 127, 128, 129, 30, 117), played);

        float saved = 0;
        // The progress row is polled up to 100 times, each try idling the looper and sleeping 50
        // ms, until it reaches 1. A missing row reads as 0 and keeps the loop going.
        for (int i = 0; i < 100 && saved < 1; i++) {
            idle(100);
            Thread.sleep(50);
            Cursor cursor = LanguageUserDatabase.getUserInstance(context).rawQuery("Select Progress from progressAbc where SubtopicID = 1110");
            saved = cursor.moveToFirst() ? cursor.getFloat(0) : 0;
            cursor.close();
        }
        // The topics are reloaded so the page reads the progress just saved.
        alphabet.loadTopics();
        FreshApp.settle();
        float shownProgress = -1;
        // Item 1110 is searched in every section of the first topic. If it is absent,
        // shownProgress stays -1 and the assertion fails.
        for (ItemRow row : alphabet.topics.get(0).getSections()) {
            for (ItemModel item : row.getItems()) {
                if (item.getId() == 1110) {
                    shownProgress = item.getProgress().getActive();
                }
            }
        }
        assertEquals(1f, shownProgress, 0.001f);
    }

    @Test
    public void rulesTopicPlaysTheWholeRulesLesson() throws Exception {
        alphabet.onSubitemClicked(21, 1, "Le son [o]", 2100, 2, "au", 2110);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("gameTypeFlag", 0));
        assertTrue(started.getBooleanExtra("firstRule", false));
        RulesActivity lesson = AlphabetTestSupport.startRules(started);

        List<Integer> played = new ArrayList<>();
        // The rules lesson may repeat games, so only the first game (101), the last (109) and the
        // set of games played are asserted, not the full order.
        while (played.size() < 30 && !lesson.isFinishing()) {
            played.add(lesson.gameId);
            if (lesson.gameId == 109) {
                break;
            }
            RulesGamesTest.play(lesson, shown(lesson));
            idle(5000);
        }
        assertEquals(101, (int) played.get(0));
        assertEquals(109, (int) played.get(played.size() - 1));
        assertEquals(new HashSet<>(Arrays.asList(101, 102, 105, 106, 107, 108, 121, 30, 109)), new HashSet<>(played));
    }

    @Test
    public void tutorialButtonOpensTheRulesTutorial() {
        // The tutorial button's call must start RulesActivity on subtopic 2110 with
        // tutorialAlphabet set.
        alphabet.onTopicOpened(21, 1, -145, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2110, started.getIntExtra("SubtopicID", 0));
        assertTrue(started.getBooleanExtra("tutorialAlphabet", false));
    }
}
