/*
 * Tests of the word games, each driven through a Robolectric-run wpActivity in the same way: start
 * the lesson, open a game by id with play, answer, then check the "wordId=result" entries recorded
 * for that game. They also cover the vocabulary cards' options and speech button, the pair picker
 * called on its own, typing with the system keyboard instead of the in-game letters, the game that
 * deals words to other games, and the game chooser. Where the word id is needed, it is read before
 * the answer, because an answer can move the game on.
 */
package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvotix.french6000.R;

import android.view.View;
import com.norvotix.activities.FreshApp;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.calvotix.CalvoTixFragment;
import app.calvotix.ListenAndChooseFragment;
import app.calvotix.VocabularyFragment;
import app.calvotix.WordChooseFragment;
import app.calvotix.WordPairPicker;
import app.game.quiz.ChooseArticleFragment;
import app.game.quiz.FindImageFragment;
import app.game.quiz.ListenAndWriteFragment;
import app.game.quiz.TrueOrFalseArticleFragment;
import app.game.quiz.WordListFragment;
import app.game.quiz.WriteWordFragment;
import app.game.quiz.WriteWordFragment2;
import app.games.ui.ChooseGamesCircleFragment;
import app.model4.DragDropData;

/**
 * The word games (appId 2) of the first words subtopic (two words), each opened from the game
 * chooser of wpActivity and answered: right (1), or with a hint (2) in the games where the answer
 * is written or built.
 */
@RunWith(RobolectricTestRunner.class)
public class WordGamesTest extends GameTestBase {

    @Test
    public void vocabulary201_opensFirstAndPlaysTheWord() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(shown() instanceof VocabularyFragment);
        assertFalse("the word's sound is played", played.isEmpty());
    }

    @Test
    public void vocabulary201_speechRecognitionIsNotAvailable() throws Exception {
        startLesson(2, 1, 1);
        // With the audio permission granted, the mic tap gets past the permission request, and the
        // test expects the recognizer-not-available dialog.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        android.view.View mic = byId(R.id.hint_btn);
        tap(mic);
        assertTrue(dialogText(), dialogText().contains(context.getString(R.string.dialog_speech_recognizer_not_available_title)));
    }

    @Test
    public void vocabulary201_aKnownWordComesBackWithTheHiddenWords() throws Exception {
        startLesson(2, 1, 1);
        androidx.viewpager2.widget.ViewPager2 pager = (androidx.viewpager2.widget.ViewPager2) byId(R.id.pager);
        // The card count before a word is marked known; showing the hidden words must bring the
        // count back to it.
        int cards = pager.getAdapter().getItemCount();
        tap(activity.findViewById(R.id.optionsBtn));
        tap(activity.findViewById(R.id.checkBox));
        waitFor(1000);
        tap(activity.findViewById(R.id.hiddenWordsBtn));
        waitFor(1000);
        assertEquals(cards, pager.getAdapter().getItemCount());
    }

    @Test
    public void listenAndChoose208() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(208) instanceof ListenAndChooseFragment);
        int word = ((WordListFragment) shown()).currentItem.getWordId();
        tapAnswer("test_correct_choose");
        assertEquals(Arrays.asList(word + "=1"), answers(208));
    }

    @Test
    public void listenAndChoose208_namesEveryPictureInTheNativeLanguage() throws Exception {
        startLesson(2, 1, 1);
        play(208);
        for (int i = 0; i < 4; i++) {
            // The labels text_0 to text_3 are looked up by resource name, and each must start with
            // the English article "the ".
            String text = ((TextView) byId(context.getResources().getIdentifier("text_" + i, "id", context.getPackageName()))).getText().toString();
            assertTrue(text, text.startsWith("the "));
        }
    }

    @Test
    public void chooseTheWord214() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(214) instanceof WordChooseFragment);
        int word = ((WordListFragment) shown()).currentItem.getWordId();
        tapAnswer("test_correct_choose");
        assertEquals(Arrays.asList(word + "=1"), answers(214));
    }

    @Test
    public void findTheImage213() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(213) instanceof FindImageFragment);
        int word = ((WordListFragment) shown()).currentItem.getWordId();
        tapAnswer("test_correct_choose");
        assertEquals(Arrays.asList(word + "=1"), answers(213));
    }

    @Test
    public void matchThePairs209_endsOnTheEndScreen() throws Exception {
        startLesson(2, 1, 1);
        CalvoTixFragment match = (CalvoTixFragment) play(209);
        assertEquals(2, match.words.size());
        for (int guard = 0; guard < 5 && !match.finished; guard++) {
            int[] pair = match.findPair();
            tap(tagged("Top_" + pair[0]));
            tap(tagged("Bottom_" + pair[1]));
        }
        assertTrue(match.finished);
        assertEquals(2, answers(209).size());
        assertTrue(answers(209).toString(), answers(209).get(0).endsWith("=1") && answers(209).get(1).endsWith("=1"));
        // the lesson's end: the streak of the day first, then the end screen
        waitFor(1500);
        // the day's streak (30) and the flowers earned (28) come first, each with its continue button
        assertTrue(shown() instanceof endgame.StreakEndGameFragment);
        tap(byId(R.id.continueBtn));
        assertTrue(shown() instanceof endgame.EndGameFlowersFragment);
        tap(byId(R.id.continueBtn));
        assertTrue(shown() instanceof app.calvotix.EndGameFragment);
        // Both answers were right, so the end screen is given 2 correct and 0 wrong in its
        // arguments.
        assertEquals(2, shown().getArguments().getInt("correctAnswers"));
        assertEquals(0, shown().getArguments().getInt("wrongAnswers"));
    }

    @Test
    public void matchThePairs209_dealsAPairWhenNoWordBelowCanGetItsPartnerOnTop() throws Exception {
        // words 3 and 6 share their French text with 2 and 5: the tops 2 and 5 were paired with the
        // bottoms 3 and 6, so the bottoms 2 and 5 have no partner left to come on top
        ArrayList<DragDropData> words = new ArrayList<>();
        // Ids 1 to 11; a multiple of 3 takes the French text of the id before it, so 3, 6 and 9
        // read as fr2, fr5 and fr8, while every English text is unique.
        for (int id = 1; id <= 11; id++) words.add(new DragDropData(id, "fr" + (id % 3 == 0 ? id - 1 : id), "en" + id, false, 0));
        WordPairPicker picker = new WordPairPicker(context);
        ArrayList<Integer> dealt = new ArrayList<>();
        // (on a thread of its own, so that a deal that never ends fails the case)
        Thread deals = new Thread(() -> {
            for (int round = 0; round < 20; round++) {
                // Each of the 20 rounds is expected to deal 2 words from the same fixed lists.
                dealt.add(picker.buildRound(0, 1, words, new ArrayList<>(Arrays.asList(8, 10, 6, 9, 3, 4)), new ArrayList<>(Arrays.asList(4, 8, 7, 10, 11, 9)),
                        new ArrayList<>(Arrays.asList(-1, 7, 1, 11)), new ArrayList<>(Arrays.asList(2, -1, 1, 5)),
                        new ArrayList<>(Arrays.asList(5, 7, 1, 2, 11)), new ArrayList<>(Arrays.asList(2, 3, 1, 5, 6))).size());
            }
        });
        // As a daemon the thread cannot keep the JVM alive if a deal never ends; join waits at
        // most 30 s, and a stuck deal leaves dealt short of 20 entries, so the assertion fails.
        deals.setDaemon(true);
        deals.start();
        deals.join(30000);
        assertEquals(Collections.nCopies(20, 2), dealt);
    }

    @Test
    public void chooseTheArticle212_withAHint() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(212) instanceof ChooseArticleFragment);
        int word = ((WordListFragment) shown()).currentItem.getWordId();
        // The hint of this game is make_phrases_hint_button, not hint_btn.
        assertEquals("the article is hidden until the hint", View.INVISIBLE, byId(R.id.prefixTxt).getVisibility());
        tap(byId(R.id.make_phrases_hint_button));
        assertEquals(Arrays.asList(word + "=2"), answers(212));
    }

    @Test
    public void writeTheWord202_withAHint() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(202) instanceof WriteWordFragment);
        int word = ((WordListFragment) shown()).currentItem.getWordId();
        tap(byId(R.id.hint_btn));
        assertEquals(Arrays.asList(word + "=2"), answers(202));
    }

    @Test
    public void writeTheWord202_asksEveryLetter() throws Exception {
        startLesson(2, 1, 1);
        WriteWordFragment game = (WriteWordFragment) play(202);
        String word = game.currentItem.getWord();
        // At the start only one blank, an underscore and a no-break space, is shown.
        assertEquals("_\u00a0", ((TextView) byId(R.id.writeTexView)).getText().toString());
        for (int i = 0; i < word.length(); i++) {
            // No answer may be recorded before the last letter is tapped.
            assertTrue(answers(202).isEmpty());
            View letter = withText(byId(R.id.grid_list), word.substring(i, i + 1));
            while (!letter.hasOnClickListeners()) letter = (View) letter.getParent();
            tap(letter);
        }
        assertEquals(Arrays.asList(game.currentItem.getWordId() + "=1"), answers(202));
    }

    /** With the system keyboard, a wrong letter is deleted and the word is then typed right. */
    @Test
    public void writeTheWord202_withTheSystemKeyboardAfterDeletingAWrongLetter() throws Exception {
        // Keyboard mode 1 switches the game to the system keyboard, so the letters are typed into
        // editText.
        app.util.AppPreferences.getSettingsForCurrentUser(context).setKeyboardMode(context, 1);
        startLesson(2, 1, 1);
        WriteWordFragment game = (WriteWordFragment) play(202);
        String word = game.currentItem.getWord();
        int wordId = game.currentItem.getWordId();
        android.widget.EditText typed = (android.widget.EditText) byId(R.id.editText);
        // The first letter typed is surely wrong: "z", or "q" when the word starts with z.
        typed.append(word.toLowerCase().startsWith("z") ? "q" : "z");
        waitFor(1500);
        // The wrong letter is deleted and the app settles before the word is typed one letter at a
        // time.
        typed.getText().delete(0, typed.length());
        FreshApp.settle();
        for (int i = 0; i < word.length(); i++) {
            typed.append(word.substring(i, i + 1));
            waitFor(100);
        }
        assertEquals(Arrays.asList(wordId + "=1"), answers(202));
    }

    @Test
    public void listenAndWrite217_withAHint() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(217) instanceof ListenAndWriteFragment);
        int word = ((WordListFragment) shown()).currentItem.getWordId();
        tap(byId(R.id.hint_btn));
        assertEquals(Arrays.asList(word + "=2"), answers(217));
    }

    @Test
    public void listenAndWrite217_aWrongLetterDeletedOnTheSystemKeyboardIsTypedAgain() throws Exception {
        // Scene setting "kb" set to 1 selects the system keyboard for this game.
        app.util.AppPreferences.saveSceneSetting(context, app.util.AppUtils.getLanguageId2(context), "kb", 1);
        startLesson(2, 1, 1);
        ListenAndWriteFragment game = (ListenAndWriteFragment) play(217);
        android.widget.EditText typed = (android.widget.EditText) byId(R.id.editText);
        int from = game.startEnd[0] + game.writeIndex + 1;
        // The wrong letter is "z", or "x" when the letter at from is itself z.
        typed.setText(String.valueOf(game.wordChars[from] == 'z' ? 'x' : 'z'));
        waitFor(1100);
        typed.setText("");
        waitFor(1100);
        // The prefix from the index from grows by one letter per step and is set as the whole
        // text, until an answer is recorded or the word ends; for "chat" with from 2 the text is
        // "a", then "at".
        for (int i = from; i < game.wordChars.length && answers(217).isEmpty(); i++) {
            typed.setText(new String(game.wordChars, from, i - from + 1));
            waitFor(1100);
        }
        assertEquals(Arrays.asList(game.currentItem.getWordId() + "=1"), answers(217));
    }

    @Test
    public void spellTheWord218_withAHint() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(218) instanceof WriteWordFragment2);
        int word = ((WordListFragment) shown()).currentItem.getWordId();
        tap(byId(R.id.hint_btn));
        assertEquals(Arrays.asList(word + "=2"), answers(218));
    }

    @Test
    public void articleTrueOrFalse219() throws Exception {
        startLesson(2, 1, 1);
        TrueOrFalseArticleFragment game = (TrueOrFalseArticleFragment) play(219);
        // The true button answers a true statement and the false button a false one, so either way
        // the answer is right.
        tap(byId(game.isTrueStatement ? R.id.buttonOne : R.id.buttonTwo));
        // This game records its answer under getCorrectId rather than the word id.
        assertEquals(Arrays.asList(game.currentItem.getCorrectId() + "=1"), answers(219));
    }

    @Test
    public void articleTrueOrFalse219_aFalseStatementShowsTheWord() throws Exception {
        startLesson(2, 1, 1);
        TrueOrFalseArticleFragment game = (TrueOrFalseArticleFragment) play(219);
        // The game is opened again, up to 20 times, until it deals a false statement.
        for (int i = 0; i < 20 && game.isTrueStatement; i++) game = (TrueOrFalseArticleFragment) play(219);
        String title = ((TextView) byId(R.id.title_image)).getText().toString();
        assertFalse(game.isTrueStatement);
        // The title must be an article followed by the word but must not start with the word's own
        // article, so a false statement shows the wrong one.
        assertTrue(title, title.matches("(le |la |l')" + game.currentItem.getWord()) && !title.startsWith(game.currentItem.getPrefix()));
    }

    @Test
    public void allTheGames216_dealsTheWordsToTheGames() throws Exception {
        startLesson(2, 1, 1);
        play(216);
        // Game 216 hands the subtopic's words to two games and stores the first of them as
        // current.
        assertEquals(2, activity.games.size());
        assertTrue(shown() instanceof WordListFragment);
        assertEquals(activity.games.get(0).getGameId(), activity.getStoredGameId());
    }

    @Test
    public void gameChooser23_listsTheGamesOfTheCourse() throws Exception {
        startLesson(2, 1, 1);
        assertTrue(play(23) instanceof ChooseGamesCircleFragment);
        // The chooser lists the course's 11 games.
        assertEquals(11, ((ChooseGamesCircleFragment) shown()).items.size());
    }
}
