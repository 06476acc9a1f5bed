/*
 * Tests of the phrase games, each driven through a Robolectric-run wpActivity. Every test first
 * calls startLesson and then opens one game by its id with play. It reads the current item's word
 * id, answers by tapping (a choice, tiles, the hint button), and checks the answers recorded for
 * that game as "wordId=result" strings. The inherited activity, context and played fields are
 * shared with the base class. The word id must be read before answering, because an answer can
 * move the game on to its next item.
 */
package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvotix.activities.FreshApp;
import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.calvotix.CalvoTixFragment;
import app.calvotix.ListenAndChooseFragment;
import app.calvotix.VocabularyFragment;
import app.calvotix.WordChooseFragment;
import app.database.PhrasesDatabase;
import app.game.quiz.WordListFragment;
import app.phrase.CompletePhraseFragment;
import app.phrase.FindMistakePhrasesFragment;
import app.phrase.ListenAndWritePhrasesFragment;
import app.phrase.MakePhrasesFragment;
import app.phrase.TranslateListenFragment;
import phrase.ArrangePhrasesFragment;
import phrase.ListenPhrasesFragment;

/**
 * The phrase games (appId 3) of the first phrases subtopic ("Bonjour !", "Comment ça va ?"), each
 * opened from the game chooser of wpActivity and answered: right (1), or with a hint (2) where
 * the phrase is written or built.
 */
@RunWith(RobolectricTestRunner.class)
public class PhraseGamesTest extends GameTestBase {

    /**
     * Casts the shown fragment, so it is valid only while a WordListFragment game is on screen; it
     * returns the id of the item being asked.
     */
    int word() {
        return ((WordListFragment) shown()).currentItem.getWordId();
    }

    @Test
    public void vocabulary301_opensFirstAndPlaysThePhrase() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(shown() instanceof VocabularyFragment);
        assertFalse(played.isEmpty());
    }

    @Test
    public void listenAndChoose302() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(play(302) instanceof ListenAndChooseFragment);
        int word = word();
        tapAnswer("test_correct_choose");
        assertEquals(Arrays.asList(word + "=1"), answers(302));
    }

    @Test
    public void chooseThePhrase303() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(play(303) instanceof WordChooseFragment);
        int word = word();
        tapAnswer("test_correct_choose");
        assertEquals(Arrays.asList(word + "=1"), answers(303));
    }

    @Test
    public void matchThePairs304() throws Exception {
        startLesson(3, 1, 1);
        CalvoTixFragment match = (CalvoTixFragment) play(304);
        // a wrong pair first: both words are then recorded as they were made, the first one tapped as missed
        int[] pair = match.findPair();
        // Picks a bottom slot that is surely not the partner: for pair {2, 0} the partner is
        // bottom 0, so bottom 1 is tapped instead.
        int other = pair[1] == 0 ? 1 : 0;
        // The word id of the tapped top is read before the wrong tap, so the expected "id=0" entry
        // can be checked after the game ends.
        int missed = match.tops.get(pair[0]);
        tap(tagged("Top_" + pair[0]));
        tap(tagged("Bottom_" + other));
        assertTrue(match.mistakes.contains(missed));
        // At most five rounds of right pairs, so a board that never finishes fails the assertion
        // below instead of looping forever.
        for (int guard = 0; guard < 5 && !match.finished; guard++) {
            pair = match.findPair();
            tap(tagged("Top_" + pair[0]));
            tap(tagged("Bottom_" + pair[1]));
        }
        assertTrue(match.finished);
        assertTrue(answers(304).toString(), answers(304).contains(missed + "=0"));
        // One entry per phrase of the subtopic, the missed one included.
        assertEquals(2, answers(304).size());
    }

    @Test
    public void translateByEar305() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(play(305) instanceof TranslateListenFragment);
        int word = word();
        tapAnswer("correct");
        assertEquals(Arrays.asList(word + "=1"), answers(305));
    }

    @Test
    public void completeThePhrase306_withAHint() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(play(306) instanceof CompletePhraseFragment);
        tap(byId(R.id.hint_btn));
        // The hint's result is recorded after a delay, so the test waits before reading the
        // answers; it checks only the "=2" suffix, as no word id was taken.
        waitFor(3000);
        assertFalse(answers(306).isEmpty());
        assertTrue(answers(306).toString(), answers(306).get(0).endsWith("=2"));
    }

    @Test
    public void arrangeThePhrase307() throws Exception {
        startLesson(3, 1, 1);
        ArrangePhrasesFragment game = (ArrangePhrasesFragment) play(307);
        int word = word();
        assertTrue(game.chunks.size() >= 1);
        // More tiles than chunks means decoy tiles are dealt alongside the phrase's own.
        assertTrue("words of other phrases are mixed in", game.tiles.size() > game.chunks.size());
        // Tapping chunk_0, chunk_1, … in order builds the phrase, which completes the game and
        // records a right answer.
        for (int i = 0; i < game.chunks.size(); i++) {
            tap(tagged("chunk_" + i));
        }
        assertTrue(game.completed);
        assertEquals(game.currentItem.getPhrase(), game.phraseText.getText().toString());
        assertEquals(Arrays.asList(word + "=1"), answers(307));
    }

    @Test
    public void arrangeThePhrase307_aWrongWordCountsAsMissed() throws Exception {
        startLesson(3, 1, 1);
        ArrangePhrasesFragment game = (ArrangePhrasesFragment) play(307);
        int word = word();
        // A decoy tile is tapped first; finishing with the hint afterwards then records 0 rather
        // than 2.
        tap(tagged("other_0"));
        assertFalse(game.completed);
        tap(byId(R.id.hint_btn));
        assertTrue(game.completed);
        assertEquals(Arrays.asList(word + "=0"), answers(307));
    }

    @Test
    public void makeThePhrase308_withAHint() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(play(308) instanceof MakePhrasesFragment);
        int word = word();
        tap(byId(R.id.hint_btn));
        assertEquals(Arrays.asList(word + "=2"), answers(308));
    }

    @Test
    public void findTheMistake309_withAHint() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(play(309) instanceof FindMistakePhrasesFragment);
        int word = word();
        tap(byId(R.id.hint_btn));
        waitFor(3000);
        assertEquals(Arrays.asList(word + "=2"), answers(309));
    }

    /** The words offered to swap in are whole words of the course's phrases (split at their spaces). */
    @Test
    public void findTheMistake309_offersWholeWords() throws Exception {
        startLesson(3, 1, 1);
        play(309);
        Set<String> words = new HashSet<>();
        // Every translation in the course's phrase table makes up the set of words a choice may
        // come from.
        Cursor phrases = PhrasesDatabase.getInstance(context).rawQuery("Select LanguageTranslation from Phrases_21.PhraseTranslations");
        while (phrases.moveToNext()) {
            // Each phrase is lowercased, stripped of . , ! and ?, trimmed and split at runs of
            // spaces; for example "Comment ça va ?" gives comment, ça and va.
            words.addAll(Arrays.asList(phrases.getString(0).toLowerCase().replaceAll("[.,!?]", "").trim().split(" +")));
        }
        phrases.close();
        ViewGroup choices = (ViewGroup) byId(R.id.find_mistake_bottom_container);
        assertTrue(choices.getChildCount() > 1);
        for (int i = 0; i < choices.getChildCount(); i++) {
            String word = ((TextView) choices.getChildAt(i).findViewById(R.id.drag_item_text)).getText().toString();
            // The choice text is lowercased too, so a capitalised first word still matches.
            assertTrue(word + " in " + words, words.contains(word.toLowerCase()));
        }
    }

    @Test
    public void listenToPhrases310() throws Exception {
        startLesson(3, 1, 1);
        ListenPhrasesFragment game = (ListenPhrasesFragment) play(310);
        int word = word();
        assertTrue(game.optionIds.size() >= 2);
        // Clearing the sounds played so far lets the check below see only the sound triggered by
        // the right tap.
        played.clear();
        tap(tagged("correct_phrase"));
        assertTrue(game.completed);
        assertFalse("the phrase is played again", played.isEmpty());
        assertEquals(Arrays.asList(word + "=1"), answers(310));
    }

    @Test
    public void listenAndWrite311_withAHint() throws Exception {
        startLesson(3, 1, 1);
        assertTrue(play(311) instanceof ListenAndWritePhrasesFragment);
        int word = word();
        tap(byId(R.id.hint_btn));
        waitFor(3000);
        assertFalse(answers(311).isEmpty());
        assertEquals(word + "=2", answers(311).get(0));
    }

    /** A rotation before the next letter is written leaves all the blanks to write: none is filled by itself. */
    @Test
    public void listenAndWrite311_aRotationFillsNoBlank() throws Exception {
        startLesson(3, 1, 1);
        ListenAndWritePhrasesFragment game = (ListenAndWritePhrasesFragment) play(311);
        // A -1 in listIndex marks a blank still to be written; their count before the rotation is
        // the expected count after it.
        int blanks = java.util.Collections.frequency(game.listIndex, -1);
        assertTrue(blanks > 0);
        // recreate builds a new activity instance, so after settling the resumed wpActivity is
        // looked up and stored, and shown() then reads from the new instance.
        activity.recreate();
        FreshApp.settle();
        for (android.app.Activity a : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (a instanceof wpActivity) activity = (wpActivity) a;
        }
        game = (ListenAndWritePhrasesFragment) shown();
        assertEquals(blanks, java.util.Collections.frequency(game.listIndex, -1));
    }

    @Test
    public void allTheGames312_dealsThePhrasesToTheGames() throws Exception {
        startLesson(3, 1, 1);
        play(312);
        // Game 312 hands the subtopic's phrases to two games, and the first of them is the one
        // stored as current.
        assertEquals(2, activity.games.size());
        assertEquals(activity.games.get(0).getGameId(), activity.getStoredGameId());
    }
}
