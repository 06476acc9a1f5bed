/*
 * Robolectric tests of the rules lesson's games. lesson starts RulesActivity through
 * AlphabetTestSupport with the firstRule extra. open finds a game id in activity.levels, sets
 * currentGameIndex and calls openGameAt. play then gives the right answers by reading each game
 * fragment's fields and tapping the matching view. assertPlayed checks the activity's results for
 * that game, with at least one right answer and none wrong, and checks that the index moved on by
 * one. Extra tests cover the rule pages, an easy hint, and an exception sorted with the rule,
 * which is stored in alphabetWrongExceptions.
 */
package app.rules;

import static alphabet.exercise.AlphabetTestSupport.click;
import static alphabet.exercise.AlphabetTestSupport.idle;
import static alphabet.exercise.AlphabetTestSupport.shown;
import static alphabet.exercise.AlphabetTestSupport.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alphabet.exercise.AlphabetTestSupport;
import app.database.LanguageUserDatabase;
import app.game.WordResult;
import app.progress.HintsManager;
import app.rules2.RulesVocabularyFragment;
import endgame.StreakEndGameFragment;
import rules.RulesListenFragment;

/**
 * Each rules game, opened by RulesActivity.openGameAt from the entry the rules lesson (the sound
 * [o] written "au") puts in its list, and played with the right answers: the game records its
 * result and the lesson moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesGamesTest {

    @Before
    public void setUp() throws Exception {
        // Prepared again before every test, so each lesson starts from the same data.
        AlphabetTestSupport.prepare();
    }

    public static RulesActivity lesson() {
        android.content.Intent intent = AlphabetTestSupport.intent(RulesActivity.class, 2, AlphabetTestSupport.RULES_TOPIC, AlphabetTestSupport.RULES_SOUND);
        // The firstRule extra makes the lesson open on the rule pages (game 101), which the first
        // test relies on.
        intent.putExtra("firstRule", true);
        return AlphabetTestSupport.startRules(intent);
    }

    public static <T extends Fragment> T open(RulesActivity activity, int gameId) {
        // Uses the first level with the game id; the index is set before openGameAt so that
        // assertPlayed can compare it with index + 1.
        for (int i = 0; i < activity.levels.size(); i++) {
            if (activity.levels.get(i).getGameId() == gameId) {
                activity.currentGameIndex = i;
                activity.openGameAt(i);
                idle(1500);
                return shown(activity);
            }
        }
        // Fails when the lesson has no level with this game id.
        throw new AssertionError("no game " + gameId + " in the lesson");
    }

    /**
     * The rule pages come from a background task; waits for them (pages counts the letter page,
     * the rule's words and the exceptions page).
     */
    public static ViewPager2 rulePages(RulesVocabularyFragment game, int pages) throws InterruptedException {
        ViewPager2 pager = game.getView().findViewById(R.id.pager_learn);
        // Up to 100 rounds of idle(100) plus a real 50 ms sleep; the pager is returned even if it
        // still has fewer pages.
        for (int i = 0; i < 100 && pager.getAdapter().getItemCount() < pages; i++) {
            idle(100);
            Thread.sleep(50);
        }
        return pager;
    }

    /**
     * Gives the right answers to the game shown, as a learner would.
     */
    public static void play(RulesActivity activity, Fragment shown) throws InterruptedException {
        if (shown instanceof RulesVocabularyFragment) {
            ViewPager2 pager = rulePages((RulesVocabularyFragment) shown, 5);
            // Jumps to the last page without animation, then begin_btn starts the games.
            pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
            idle(2000);
            click(activity.getWindow().getDecorView(), R.id.begin_btn);
        } else if (shown instanceof ChooseWordFragment) {
            ChooseWordFragment game = (ChooseWordFragment) shown;
            // randomId 1 puts the right word on buttonOne; any other value puts it on buttonTwo.
            click(game.rootView, game.randomId == 1 ? R.id.buttonOne : R.id.buttonTwo);
        } else if (shown instanceof ListenFindFragment) {
            ListenFindFragment game = (ListenFindFragment) shown;
            // The loop ends only when the right taps move game.index past every sound.
            while (game.index < game.soundIds.size()) {
                int id = game.soundIds.get(game.index).getId();
                for (int i = 0; i < game.gameWords.size(); i++) {
                    // Only an active grid item with the current sound's id is tapped, and at most
                    // one per round.
                    if (game.gameWords.get(i).getId() == id && game.gameWords.get(i).isActive()) {
                        tapItem(game.gridList, i, 0);
                        break;
                    }
                }
            }
        } else if (shown instanceof AlphabetRulesListenFillWord) {
            AlphabetRulesListenFillWord game = (AlphabetRulesListenFillWord) shown;
            RecyclerView grid = game.rootView.findViewById(R.id.grid_list);
            for (int i = 0; i < game.wordItems.size(); i++) {
                // Taps the first choice whose text equals formItem; the other choices differ from
                // it.
                if (game.wordItems.get(i).getText().equals(game.formItem)) {
                    tapItem(grid, i, 0);
                    break;
                }
            }
        } else if (shown instanceof ListenWriteFragment) {
            ListenWriteFragment game = (ListenWriteFragment) shown;
            while (game.currentIndex < game.allLetters.size()) {
                // The comparison is on lower-case first characters, so a key shown as "A" matches
                // an expected 'a'.
                char expected = game.allLetters.get(game.currentIndex).getText().toLowerCase().charAt(0);
                boolean typed = false;
                for (int i = 0; i < game.keyboardLetters.size() && !typed; i++) {
                    if (game.keyboardLetters.get(i).isActive() && game.keyboardLetters.get(i).getText().toLowerCase().charAt(0) == expected) {
                        tapItem(game.gridList, i, 0);
                        idle(1000);
                        typed = true;
                    }
                }
                // Fails if no active key has the expected letter.
                assertTrue("a key for " + expected, typed);
            }
        } else if (shown instanceof RulesListenFragment) {
            RulesListenFragment game = (RulesListenFragment) shown;
            for (int i = 0; i < game.choices.size(); i++) {
                // Taps each choice whose id equals wordId.
                if (game.choices.get(i).getId() == game.wordId) {
                    tapItem(game.gridList, i, 0);
                }
            }
        } else if (shown instanceof AlphabetRulesExceptionsGame) {
            AlphabetRulesExceptionsGame game = (AlphabetRulesExceptionsGame) shown;
            while (game.index < game.gameData.size()) {
                // Items of type 16 are answered with the exception button and all others with the
                // rule button.
                click(game.rootView, game.gameData.get(game.index).getType() == 16 ? R.id.exception_btn : R.id.rule_btn);
                idle(2000);
            }
        } else if (shown instanceof StreakEndGameFragment) {
            // The streak end screen is left through its continue button.
            click(shown.getView(), R.id.continueBtn);
        }
        idle(100);
    }

    public static void assertPlayed(RulesActivity activity, int gameId, int index) {
        // Waits 5 s of idling so the game can store its result and move the lesson on.
        idle(5000);
        WordResult result = null;
        // Keeps the last result with this game id.
        for (WordResult r : activity.getUserData()) {
            if (r.getGameId() == gameId) {
                result = r;
            }
        }
        assertTrue("result of " + gameId, result != null && result.getTrueAnswers() >= 1 && result.getWrongAnswers() == 0);
        assertEquals(index + 1, activity.currentGameIndex);
    }

    public static void playAndCheck(int gameId) throws InterruptedException {
        RulesActivity activity = lesson();
        Fragment game = open(activity, gameId);
        // Read after open, which set it to the game's level.
        int index = activity.currentGameIndex;
        play(activity, game);
        assertPlayed(activity, gameId, index);
    }

    @Test
    public void rulePages101EndWithTheExceptionsAndStartTheGames() throws Exception {
        RulesActivity activity = lesson();
        RulesVocabularyFragment game = shown(activity);
        // the letter page, the rule's three words, the exceptions page
        assertEquals(5, rulePages(game, 5).getAdapter().getItemCount());
        play(activity, game);
        idle(3000);
        // After the rule pages the lesson is at game index 1.
        assertEquals(1, activity.currentGameIndex);
    }

    @Test
    public void chooseTheWord102() throws Exception {
        playAndCheck(102);
    }

    @Test
    public void hintSpendsAnEasyHintAndAnswersWithoutReward() throws Exception {
        RulesActivity activity = lesson();
        ChooseWordFragment game = open(activity, 102);
        int index = activity.currentGameIndex;
        // Index 0 of loadHints is read as the easy-hint count.
        int hints = new HintsManager().loadHints(activity)[0];
        click(game.rootView, R.id.easy_hint_btn);
        idle(5000);
        assertEquals(hints - 1, new HintsManager().loadHints(activity)[0]);
        assertEquals(index + 1, activity.currentGameIndex);
        // An answer given by a hint earns no bees.
        assertEquals(0, activity.getBees());
    }

    @Test
    public void listenAndFind105() throws Exception {
        playAndCheck(105);
    }

    /** The choices are the word's right part and parts with a letter changed into another of the alphabet. */
    @Test
    public void listenAndFillTheWord106() throws Exception {
        RulesActivity activity = lesson();
        AlphabetRulesListenFillWord game = open(activity, 106);
        int index = activity.currentGameIndex;
        RecyclerView grid = game.rootView.findViewById(R.id.grid_list);
        // A single choice would leave nothing to pick from.
        assertTrue(grid.getAdapter().getItemCount() > 1);
        play(activity, game);
        assertPlayed(activity, 106, index);
    }

    @Test
    public void listenAndWrite107() throws Exception {
        playAndCheck(107);
    }

    @Test
    public void listen108() throws Exception {
        playAndCheck(108);
    }

    @Test
    public void ruleOrException121() throws Exception {
        playAndCheck(121);
    }

    @Test
    public void exceptionSortedWithTheRuleIsRecordedAsWrong() throws Exception {
        RulesActivity activity = lesson();
        AlphabetRulesExceptionsGame game = open(activity, 121);
        // Sorts rule items correctly until the first item of type 16, so the exception is the only
        // wrong answer.
        while (game.gameData.get(game.index).getType() != 16) {
            click(game.rootView, R.id.rule_btn);
            idle(2000);
        }
        int exception = game.gameData.get(game.index).getId();
        // The exception is sent to the rule button, which is the wrong answer under test.
        click(game.rootView, R.id.rule_btn);
        idle(2000);
        Cursor wrong = LanguageUserDatabase.getUserInstance(activity).rawQuery("Select ExcWordID from alphabetWrongExceptions");
        // The first stored row must hold the id of that exception word.
        assertTrue(wrong.moveToFirst());
        assertEquals(exception, wrong.getInt(0));
        wrong.close();
    }
}
