/*
 * Robolectric tests that start AbcActivity for a letters lesson or an alphabet review, open one
 * game from its gameList through open, answer it correctly with play and check the outcome.
 * assertPlayed expects a WordResult for the game with at least one right and no wrong answer, and
 * currentGameIndex moved on by one. assertAdvanced checks only the move, for games whose result is
 * not checked. Some tests add an entry at the front of gameList for a game the session lacks, and
 * the hint tests count easy hints through HintsManager before and after.
 */
package alphabet.exercise;

import static alphabet.exercise.AlphabetTestSupport.click;
import static alphabet.exercise.AlphabetTestSupport.idle;
import static alphabet.exercise.AlphabetTestSupport.shown;
import static alphabet.exercise.AlphabetTestSupport.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.svg.CustomSvgView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import abc.learn.AbcVocabularyFragment;
import abcdata.AbcGamesData;
import alphabetgames.AbcLetterMatchFragment;
import alphabetgames.AbcLetterQuizFragment;
import app.game.WordResult;
import app.model.MediaItem;
import endgame.StreakEndGameFragment;

/**
 * Each alphabet game, opened by AbcActivity.openGameAt from the entry a letters lesson (letter A)
 * or an alphabet review (A, I, P, L) puts in its list, and played with the right answers: the game
 * records its result and the session moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class AbcGamesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the state prepare sets up.
        AlphabetTestSupport.prepare();
    }

    public static AbcActivity lesson() {
        // A letters lesson built from the intent with 1, the letters topic and letter A.
        return AlphabetTestSupport.startLetters(AlphabetTestSupport.intent(AbcActivity.class, 1, AlphabetTestSupport.LETTERS_TOPIC, AlphabetTestSupport.LETTER_A));
    }

    public static AbcActivity review() {
        Intent intent = AlphabetTestSupport.intent(AbcActivity.class, 3, 0, 0);
        // Four subtopic ids give the review its letters.
        intent.putExtra("SubtopicsID", new String[]{"1110", "1120", "1210", "1220"});
        return AlphabetTestSupport.startLetters(intent);
    }

    /**
     * Opens the session's first entry of gameId and returns its fragment.
     */
    public static <T extends Fragment> T open(AbcActivity activity, int gameId) {
        for (int i = 0; i < activity.gameList.size(); i++) {
            if (activity.gameList.get(i).getGameId() == gameId) {
                // Set before openGameAt so the activity's next-game step starts from this entry;
                // assertPlayed then expects i + 1.
                activity.currentGameIndex = i;
                activity.openGameAt(i);
                // Waits so the fragment is created and shown before it is returned.
                idle(1000);
                // T is chosen by the caller and must match the fragment the game opens.
                return shown(activity);
            }
        }
        // A session without the game fails the test here rather than playing another game.
        throw new AssertionError("no game " + gameId + " in the session");
    }

    /**
     * Gives the right answers to the game shown, as a learner would.
     */
    public static void play(AbcActivity activity, Fragment shown) {
        if (shown instanceof AbcVocabularyFragment) {
            click(((AbcVocabularyFragment) shown).pager, R.id.continueBtn);
        } else if (shown instanceof LearnWriteLetterFragment) {
            click(((LearnWriteLetterFragment) shown).rootView, R.id.continueBtn);
        } else if (shown instanceof AbcRevChooseLetterFragment) {
            AbcRevChooseLetterFragment game = (AbcRevChooseLetterFragment) shown;
            // randomId says which button holds the right letter: 1 is buttonOne, any other value
            // buttonTwo.
            click(game.rootView, game.randomId == 1 ? R.id.buttonOne : R.id.buttonTwo);
        } else if (shown instanceof AlphabetVowelConsonantFragment) {
            AlphabetVowelConsonantFragment game = (AlphabetVowelConsonantFragment) shown;
            // One click per round letter; game.index is read afresh each time because answering
            // moves it to the next letter. Type "cons" goes to the consonant button, any other
            // type to the vowel button.
            for (int count = game.roundLetters.size(); count > 0; count--) {
                click(game.rootView, game.roundLetters.get(game.index).getType().equals("cons") ? R.id.consonant_btn : R.id.vowel_btn);
            }
        } else if (shown instanceof AbcLetterMatchFragment) {
            AbcLetterMatchFragment game = (AbcLetterMatchFragment) shown;
            for (int i = 0; i < game.tiles.size(); i++) {
                for (int j = i + 1; j < game.tiles.size(); j++) {
                    // Tiles with the same id form a pair; a pair is tapped only while its first
                    // tile is still enabled.
                    if (game.tiles.get(i).isEnabled() && game.tiles.get(i).getId() == game.tiles.get(j).getId()) {
                        tapItem(game.gridList, i, R.id.letter_container);
                        tapItem(game.gridList, j, R.id.letter_container);
                    }
                }
            }
        } else if (shown instanceof AbcListenFindFragment) {
            AbcListenFindFragment game = (AbcListenFindFragment) shown;
            RecyclerView grid = game.rootView.findViewById(R.id.grid_list);
            // Iterates over a copy, since the game may change listenOrder as letters are found;
            // each id taps the first tile with that id.
            for (int id : new ArrayList<>(game.listenOrder)) {
                for (int i = 0; i < game.tempList.size(); i++) {
                    if (game.tempList.get(i).getId() == id) {
                        tapItem(grid, i, R.id.letter_container);
                        break;
                    }
                }
            }
        } else if (shown instanceof AbcWriteFirstLetterFragment) {
            AbcWriteFirstLetterFragment game = (AbcWriteFirstLetterFragment) shown;
            for (int i = 0; i < game.tableLetters.size(); i++) {
                // The inner loop runs only while slot i still shows '_', so it stops once the slot
                // is filled.
                for (int j = 0; game.tableLetters.get(i).getShown() == '_' && j < game.adapterLetters.size(); j++) {
                    if (game.adapterLetters.get(j).getId() == game.tableLetters.get(i).getId()) {
                        tapItem(game.gridList, j, R.id.letter_container);
                    }
                }
            }
        } else if (shown instanceof AbcListenChooseFragment) {
            ((AbcListenChooseFragment) shown).rootView.findViewWithTag("alphabet_correct_btn").performClick();
        } else if (shown instanceof AbcLetterQuizFragment) {
            AbcLetterQuizFragment game = (AbcLetterQuizFragment) shown;
            click(game.rootView, game.vowelButton == 1 ? R.id.buttonOne : R.id.buttonTwo);
        } else if (shown instanceof AlphabetFillBlankFragment) {
            AlphabetFillBlankFragment game = (AlphabetFillBlankFragment) shown;
            for (int i = 0; i < game.letters.size(); i++) {
                // Taps each letter whose id is the current letter's.
                if (game.letters.get(i).getId() == game.gameData.getCurrentLetter().getId()) {
                    tapItem(game.recyclerView, i, 0);
                }
            }
        } else if (shown instanceof StreakEndGameFragment) {
            click(shown.getView(), R.id.continueBtn);
        }
        // Short wait so the answer's effects run before the caller checks.
        idle(100);
    }

    /**
     * The game's result counts one right answer and no wrong one, and the next game is open.
     */
    public static void assertPlayed(AbcActivity activity, int gameId, int index) {
        // Waits long enough for delayed feedback and the next game's opening.
        idle(5000);
        WordResult result = null;
        for (WordResult r : activity.getGameResults()) {
            // Without a break, the last result for the game is the one checked.
            if (r.getGameId() == gameId) {
                result = r;
            }
        }
        // Both conditions are in one assertion: a missing result fails as well as a wrong answer.
        assertTrue("result of " + gameId, result != null && result.getTrueAnswers() >= 1 && result.getWrongAnswers() == 0);
        assertEquals(index + 1, activity.currentGameIndex);
    }

    public static void assertAdvanced(AbcActivity activity, int index) {
        idle(5000);
        assertEquals(index + 1, activity.currentGameIndex);
    }

    public static void playAndCheck(AbcActivity activity, int gameId) {
        Fragment game = open(activity, gameId);
        // Read after open, so it is the index of the game being played.
        int index = activity.currentGameIndex;
        play(activity, game);
        assertPlayed(activity, gameId, index);
    }

    public static ArrayList<MediaItem> reviewLetters(AbcActivity activity) {
        for (AbcGamesData entry : activity.gameList) {
            // Entry 114's items are the review's letters, reused to build an entry for game 115.
            if (entry.getGameId() == 114) {
                return entry.getItems();
            }
        }
        throw new AssertionError("no letters");
    }

    @Test
    public void vocabularyCard110ShowsBothFormsAndContinues() {
        AbcActivity activity = lesson();
        AbcVocabularyFragment game = open(activity, 110);
        // Two pages for the letter, one per form.
        assertEquals(2, game.pages.size());
        idle(1000);
        play(activity, game);
        assertAdvanced(activity, 0);
    }

    @Test
    public void traceLetter2to5Continues() {
        AbcActivity activity = lesson();
        LearnWriteLetterFragment game = open(activity, 3);
        int index = activity.currentGameIndex;
        // the finger runs over the letter's strokes: the letter is traced, two bees (game 3, with guides)
        CustomSvgView letter = game.rootView.findViewById(R.id.svgView);
        // The matrix is refreshed first so stroke points map to the view's current touch
        // coordinates.
        letter.updateMatrix();
        for (int i = 0; i < letter.strokePoints.size(); i++) {
            float[] point = letter.strokePoints.get(i).clone();
            letter.matrix.mapPoints(point);
            // The first point presses, the rest move, and the release follows the loop, so every
            // stroke point is traced in one gesture.
            letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, point[0], point[1], 0));
        }
        letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(100);
        assertTrue(letter.completed);
        assertEquals(2, activity.getBees());
        play(activity, game);
        assertAdvanced(activity, index);
    }

    @Test
    public void chooseLetterByName111() {
        playAndCheck(review(), 111);
    }

    @Test
    public void hintSpendsAnEasyHintAndAnswersWithoutReward() {
        AbcActivity activity = review();
        AbcRevChooseLetterFragment game = open(activity, 111);
        int index = activity.currentGameIndex;
        // Index 0 of loadHints is the easy-hint count.
        int hints = new app.progress.HintsManager().loadHints(activity)[0];
        click(game.rootView, R.id.easy_hint_btn);
        idle(5000);
        assertEquals(hints - 1, new app.progress.HintsManager().loadHints(activity)[0]);
        assertEquals(index + 1, activity.currentGameIndex);
        // A hinted answer moves on but earns no bees.
        assertEquals(0, activity.getBees());
    }

    @Test
    public void vowelOrConsonant112() {
        playAndCheck(review(), 112);
    }

    @Test
    public void letterMatch113() {
        playAndCheck(review(), 113);
    }

    @Test
    public void listenAndFind114() {
        playAndCheck(review(), 114);
    }

    @Test
    public void listenAndFindHintFindsTheLettersOneByOne() {
        AbcActivity activity = review();
        AbcListenFindFragment game = open(activity, 114);
        // letters is counted before the hint so the wait below can be sized to it.
        int index = activity.currentGameIndex, letters = game.listenOrder.size();
        int hints = new app.progress.HintsManager().loadHints(activity)[0];
        click(game.rootView, R.id.easy_hint_btn);
        // one letter found every 1.5 s, then the next game
        idle(1500L * letters);
        assertAdvanced(activity, index);
        assertEquals(hints - 1, new app.progress.HintsManager().loadHints(activity)[0]);
    }

    @Test
    public void fillTwoGaps115() {
        AbcActivity activity = review();
        // The review has no game 115, so one is put first, built from the review's letters; it is
        // opened at index 0.
        activity.gameList.add(0, new AbcGamesData(0, 0, 115, 3, "c", reviewLetters(activity)));
        play(activity, open(activity, 115));
        assertPlayed(activity, 115, 0);
    }

    @Test
    public void writeFirstLetter116() {
        AbcActivity activity = lesson();
        // Added at index 0 from the lesson's own topic, subtopic and media.
        activity.gameList.add(0, new AbcGamesData(activity.topicId, activity.subtopicId, 116, 1, "c", activity.media));
        open(activity, 116);
        // No play call: the test expects the game to record a right answer and move on without
        // taps from the test.
        assertPlayed(activity, 116, 0);
    }

    @Test
    public void listenAndChoose127() {
        playAndCheck(lesson(), 127);
    }

    @Test
    public void letterQuiz128() {
        playAndCheck(lesson(), 128);
    }

    @Test
    public void fillTheBlank129() {
        playAndCheck(lesson(), 129);
    }
}
