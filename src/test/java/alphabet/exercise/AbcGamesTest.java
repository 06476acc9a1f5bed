package alphabet.exercise;

import static alphabet.exercise.AlphabetTestSupport.click;
import static alphabet.exercise.AlphabetTestSupport.idle;
import static alphabet.exercise.AlphabetTestSupport.shown;
import static alphabet.exercise.AlphabetTestSupport.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.french6000.R;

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

/**
 * Each alphabet game, opened by AbcActivity.openGameAt from the entry a letters lesson (letter A)
 * or an alphabet review (A, I, P, L) puts in its list, and played with the right answers: the game
 * records its result and the session moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class AbcGamesTest {

    @Before
    public void setUp() throws Exception {
        AlphabetTestSupport.prepare();
    }

    public static AbcActivity lesson() {
        return AlphabetTestSupport.startLetters(AlphabetTestSupport.intent(AbcActivity.class, 1, AlphabetTestSupport.LETTERS_TOPIC, AlphabetTestSupport.LETTER_A));
    }

    public static AbcActivity review() {
        Intent intent = AlphabetTestSupport.intent(AbcActivity.class, 3, 0, 0);
        intent.putExtra("SubtopicsID", new String[]{"1110", "1120", "1210", "1220"});
        return AlphabetTestSupport.startLetters(intent);
    }

    /**
     * Opens the session's first entry of gameId and returns its fragment.
     */
    public static <T extends androidx.fragment.app.Fragment> T open(AbcActivity activity, int gameId) {
        for (int i = 0; i < activity.gameList.size(); i++) {
            if (activity.gameList.get(i).getGameId() == gameId) {
                activity.currentGameIndex = i;
                activity.openGameAt(i);
                idle(1000);
                return shown(activity);
            }
        }
        throw new AssertionError("no game " + gameId + " in the session");
    }

    /**
     * The game's result counts one right answer and no wrong one, and the next game is open.
     */
    public static void assertPlayed(AbcActivity activity, int gameId, int index) {
        idle(5000);
        WordResult result = null;
        for (WordResult r : activity.getGameResults()) {
            if (r.getGameId() == gameId) {
                result = r;
            }
        }
        assertTrue("result of " + gameId, result != null && result.getTrueAnswers() >= 1 && result.getWrongAnswers() == 0);
        assertEquals(index + 1, activity.currentGameIndex);
    }

    public static void assertAdvanced(AbcActivity activity, int index) {
        idle(5000);
        assertEquals(index + 1, activity.currentGameIndex);
    }

    @Test
    public void vocabularyCard110ShowsBothFormsAndContinues() {
        AbcActivity activity = lesson();
        AbcVocabularyFragment game = open(activity, 110);
        assertEquals(2, game.pages.size());
        idle(1000);
        click(game.pager, R.id.continueBtn);
        assertAdvanced(activity, 0);
    }

    @Test
    public void traceLetter2to5Continues() {
        AbcActivity activity = lesson();
        LearnWriteLetterFragment game = open(activity, 3);
        int index = activity.currentGameIndex;
        click(game.rootView, R.id.continueBtn);
        assertAdvanced(activity, index);
    }

    @Test
    public void chooseLetterByName111() {
        AbcActivity activity = review();
        AbcRevChooseLetterFragment game = open(activity, 111);
        int index = activity.currentGameIndex;
        click(game.rootView, game.randomId == 1 ? R.id.buttonOne : R.id.buttonTwo);
        assertPlayed(activity, 111, index);
    }

    @Test
    public void vowelOrConsonant112() {
        AbcActivity activity = review();
        AlphabetVowelConsonantFragment game = open(activity, 112);
        int index = activity.currentGameIndex;
        int count = game.items2.size();
        for (int i = 0; i < count; i++) {
            String type = game.items2.get(game.index).getType();
            click(game.rootView, type.equals("cons") ? R.id.consonant_btn : R.id.vowel_btn);
        }
        assertPlayed(activity, 112, index);
    }

    @Test
    public void letterMatch113() {
        AbcActivity activity = review();
        AbcLetterMatchFragment game = open(activity, 113);
        int index = activity.currentGameIndex;
        for (int i = 0; i < game.tiles.size(); i++) {
            for (int j = i + 1; j < game.tiles.size(); j++) {
                if (game.tiles.get(i).isEnabled() && game.tiles.get(i).getId() == game.tiles.get(j).getId()) {
                    tapItem(game.gridList, i, R.id.letter_container);
                    tapItem(game.gridList, j, R.id.letter_container);
                }
            }
        }
        assertPlayed(activity, 113, index);
    }

    @Test
    public void listenAndFind114() {
        AbcActivity activity = review();
        AbcListenFindFragment game = open(activity, 114);
        int index = activity.currentGameIndex;
        RecyclerView grid = game.rootView.findViewById(R.id.grid_list);
        ArrayList<Integer> order = new ArrayList<>(game.listenOrder);
        for (int id : order) {
            for (int i = 0; i < game.tempList.size(); i++) {
                if (game.tempList.get(i).getId() == id) {
                    tapItem(grid, i, R.id.letter_container);
                    break;
                }
            }
        }
        assertPlayed(activity, 114, index);
    }

    @Test
    public void fillTwoGaps115() {
        AbcActivity activity = review();
        activity.gameList.add(0, new AbcGamesData(0, 0, 115, 3, "c", reviewLetters(activity)));
        AbcWriteFirstLetterFragment game = open(activity, 115);
        for (int i = 0; i < game.tableLetters.size(); i++) {
            if (game.tableLetters.get(i).getShown() == '_') {
                for (int j = 0; j < game.adapterLetters.size(); j++) {
                    if (game.adapterLetters.get(j).getId() == game.tableLetters.get(i).getId()) {
                        tapItem(game.gridList, j, R.id.letter_container);
                        break;
                    }
                }
            }
        }
        assertPlayed(activity, 115, 0);
    }

    public static ArrayList<MediaItem> reviewLetters(AbcActivity activity) {
        for (AbcGamesData entry : activity.gameList) {
            if (entry.getGameId() == 114) {
                return entry.getItems();
            }
        }
        throw new AssertionError("no letters");
    }

    @Test
    public void writeFirstLetter116() {
        AbcActivity activity = lesson();
        activity.gameList.add(0, new AbcGamesData(activity.topicId, activity.subtopicId, 116, 1, "c", activity.media));
        open(activity, 116);
        assertPlayed(activity, 116, 0);
    }

    @Test
    public void listenAndChoose127() {
        AbcActivity activity = lesson();
        AbcListenChooseFragment game = open(activity, 127);
        int index = activity.currentGameIndex;
        View right = game.rootView.findViewWithTag("alphabet_correct_btn");
        right.performClick();
        assertPlayed(activity, 127, index);
    }

    @Test
    public void letterQuiz128() {
        AbcActivity activity = lesson();
        AbcLetterQuizFragment game = open(activity, 128);
        int index = activity.currentGameIndex;
        click(game.rootView, game.vowelButton == 1 ? R.id.buttonOne : R.id.buttonTwo);
        assertPlayed(activity, 128, index);
    }

    @Test
    public void fillTheBlank129() {
        AbcActivity activity = lesson();
        AlphabetFillBlankFragment game = open(activity, 129);
        int index = activity.currentGameIndex;
        for (int i = 0; i < game.letters.size(); i++) {
            if (game.letters.get(i).getId() == AlphabetTestSupport.LETTER_A) {
                tapItem(game.recyclerView, i, 0);
            }
        }
        assertPlayed(activity, 129, index);
    }
}
