package app.rules;

import static alphabet.exercise.AlphabetTestSupport.click;
import static alphabet.exercise.AlphabetTestSupport.idle;
import static alphabet.exercise.AlphabetTestSupport.shown;
import static alphabet.exercise.AlphabetTestSupport.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alphabet.exercise.AlphabetTestSupport;
import app.game.WordResult;
import app.rules2.RulesVocabularyFragment;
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
        AlphabetTestSupport.prepare();
    }

    public static RulesActivity lesson() {
        android.content.Intent intent = AlphabetTestSupport.intent(RulesActivity.class, 2, AlphabetTestSupport.RULES_TOPIC, AlphabetTestSupport.RULES_SOUND);
        intent.putExtra("firstRule", true);
        return AlphabetTestSupport.startRules(intent);
    }

    public static <T extends androidx.fragment.app.Fragment> T open(RulesActivity activity, int gameId) {
        for (int i = 0; i < activity.levels.size(); i++) {
            if (activity.levels.get(i).getGameId() == gameId) {
                activity.currentGameIndex = i;
                activity.openGameAt(i);
                idle(1500);
                return shown(activity);
            }
        }
        throw new AssertionError("no game " + gameId + " in the lesson");
    }

    public static void assertPlayed(RulesActivity activity, int gameId, int index) {
        idle(5000);
        WordResult result = null;
        for (WordResult r : activity.getUserData()) {
            if (r.getGameId() == gameId) {
                result = r;
            }
        }
        assertTrue("result of " + gameId, result != null && result.getTrueAnswers() >= 1 && result.getWrongAnswers() == 0);
        assertEquals(index + 1, activity.currentGameIndex);
    }

    @Test
    public void rulePages101EndWithTheExceptionsAndStartTheGames() throws Exception {
        RulesActivity activity = lesson();
        RulesVocabularyFragment game = shown(activity);
        androidx.viewpager2.widget.ViewPager2 pager = game.getView().findViewById(R.id.pager_learn);
        // the rule's pages come from a background task
        for (int i = 0; i < 100 && pager.getAdapter().getItemCount() < 5; i++) {
            idle(100);
            Thread.sleep(50);
        }
        int pages = pager.getAdapter().getItemCount();
        // the letter page, the rule's three words, the exceptions page
        assertEquals(5, pages);
        pager.setCurrentItem(pages - 1, false);
        idle(2000);
        click(activity.getWindow().getDecorView(), R.id.begin_btn);
        idle(3000);
        assertEquals(1, activity.currentGameIndex);
    }

    @Test
    public void chooseTheWord102() {
        RulesActivity activity = lesson();
        ChooseWordFragment game = open(activity, 102);
        int index = activity.currentGameIndex;
        click(game.rootView, game.randomId == 1 ? R.id.buttonOne : R.id.buttonTwo);
        assertPlayed(activity, 102, index);
    }

    @Test
    public void listenAndFind105() {
        RulesActivity activity = lesson();
        ListenFindFragment game = open(activity, 105);
        int index = activity.currentGameIndex;
        while (game.index < game.soundIds.size()) {
            int id = game.soundIds.get(game.index).getId();
            for (int i = 0; i < game.gameWords.size(); i++) {
                if (game.gameWords.get(i).getId() == id && game.gameWords.get(i).isActive()) {
                    tapItem(game.gridList, i, 0);
                    break;
                }
            }
        }
        assertPlayed(activity, 105, index);
    }

    @Test
    public void listenAndFillTheWord106() {
        RulesActivity activity = lesson();
        AlphabetRulesListenFillWord game = open(activity, 106);
        int index = activity.currentGameIndex;
        RecyclerView grid = game.rootView.findViewById(R.id.grid_list);
        for (int i = 0; i < game.wordItems.size(); i++) {
            if (game.wordItems.get(i).getText().equals(game.formItem)) {
                tapItem(grid, i, 0);
                break;
            }
        }
        assertPlayed(activity, 106, index);
    }

    @Test
    public void listenAndWrite107() {
        RulesActivity activity = lesson();
        ListenWriteFragment game = open(activity, 107);
        int index = activity.currentGameIndex;
        while (game.currentIndex < game.allLetters.size()) {
            char expected = game.allLetters.get(game.currentIndex).getText().toLowerCase().charAt(0);
            boolean typed = false;
            for (int i = 0; i < game.keyboardLetters.size() && !typed; i++) {
                if (game.keyboardLetters.get(i).isActive() && game.keyboardLetters.get(i).getText().toLowerCase().charAt(0) == expected) {
                    tapItem(game.gridList, i, 0);
                    idle(1000);
                    typed = true;
                }
            }
            assertTrue("a key for " + expected, typed);
        }
        assertPlayed(activity, 107, index);
    }

    @Test
    public void listen108() {
        RulesActivity activity = lesson();
        RulesListenFragment game = open(activity, 108);
        int index = activity.currentGameIndex;
        for (int i = 0; i < game.choices.size(); i++) {
            if (game.choices.get(i).getId() == game.wordId) {
                tapItem(game.gridList, i, 0);
            }
        }
        assertPlayed(activity, 108, index);
    }

    @Test
    public void ruleOrException121() {
        RulesActivity activity = lesson();
        AlphabetRulesExceptionsGame game = open(activity, 121);
        int index = activity.currentGameIndex;
        while (game.index < game.gameData.size()) {
            click(game.rootView, game.gameData.get(game.index).getType() == 16 ? R.id.exception_btn : R.id.rule_btn);
            idle(2000);
        }
        assertPlayed(activity, 121, index);
    }
}
