/*
 * Drives the daily word challenge through the app's real screens under Robolectric and checks what
 * each step stores. startApp runs the onboarding in a first SplashActivity, starts the app again,
 * builds MainActivity and waits until the month's word id is known; it sets the main field, and
 * openChallenge sets game, so every test calls startApp first. The helpers find shown views by id,
 * click them and settle pending work, and type guesses key by key on the game's keyboard. The
 * tests then read the results back through ChallengeProgressManager, AppPreferences,
 * ChallengeDatabase, the flower, bee and hint counters, and Firestore.
 */
package app.challenge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;
import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.database.ChallengeDatabase;
import app.model4.NavigationEvent;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import endgame.StreakEndGameFragment;

/**
 * The daily challenge as the main screen opens it: a course learner who has been through the
 * onboarding starts the app a second time (its course is downloaded) and plays the day's word.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyChallengeTest {

    /**
     * Set by startApp; openChallenge taps on it and reads the game intent it starts.
     */
    private MainActivity main;
    /**
     * Set by each openChallenge call, so a test that leaves and reopens the game gets the new
     * activity here.
     */
    private wpActivity game;

    /** First start: the onboarding as a beginner (with an account when email is given); second start: the main screen. */
    private void startApp(String email) throws Exception {
        FreshApp.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Settling after each step lets the splash reach its next screen before the following tap
        // looks for a button on it.
        FreshApp.settle();
        FreshApp.toPlacementOffer(splash);
        tap(splash, R.id.beginnerButton);
        if (email != null) {
            // "I have an account" (made on another device)
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
            FirebaseAuth.getInstance().signOut();
            // The same button id is tapped twice: first to open the sign-in form, then, with both
            // fields filled, to submit it.
            tap(splash, R.id.sign_in_button);
            ((EditText) find(splash.getWindow().getDecorView(), R.id.email_edit_text)).setText(email);
            ((EditText) find(splash.getWindow().getDecorView(), R.id.password_edit_text)).setText("secret1");
            tap(splash, R.id.sign_in_button);
        } else {
            // Without an email the account steps are passed over by the two skip buttons, pressed
            // in this order.
            tap(splash, R.id.skip_button);
            tap(splash, R.id.skip_btn);
        }
        // The first start ends here; the second is built with the launcher intent, as a cold start
        // from the home screen would be.
        splash.finish();
        splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        FreshApp.settle();
        // Each call takes one started intent off the splash's queue, so the loop drops them all;
        // MainActivity is built directly below instead.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // the main screen, opened by both starts
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();
        // the main screen fetches the month's words in the background
        for (int i = 0; i < 100 && new ChallengeProgressManager().getWordId(main) == 0; i++) Thread.sleep(50);
        FreshApp.settle();
    }

    /**
     * Depth-first search that skips any view not shown and checks children from last to first, so
     * when two shown views share an id the one added later wins; the parent's own id is checked
     * only after its children. Returns null if nothing matches.
     */
    private static View find(View view, int id) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return view.getId() == id ? view : null;
    }

    /**
     * The assertion makes a view that was not found fail the test here, naming the click, instead
     * of later.
     */
    private static void click(View view) throws Exception {
        assertNotNull(view);
        view.performClick();
        FreshApp.settle();
    }

    private static void tap(Activity activity, int id) throws Exception {
        click(find(activity.getWindow().getDecorView(), id));
    }

    /**
     * Returns the first added fragment of the given type, or null, which is how the tests check
     * whether a dialog is open or closed.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return (T) f;
        }
        return null;
    }

    /** The challenge button of the Learn page, the rules (the first time), Play: the game screen. */
    private ChallengeGameFragment openChallenge() throws Exception {
        tap(main, R.id.challengeBtn);
        InstructionDialog rules = shown(main, InstructionDialog.class);
        assertNotNull(rules);
        assertEquals("5", ((TextView) rules.getView().findViewById(R.id.lettersTxt)).getText().toString());
        click(rules.getView().findViewById(R.id.playBtn));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The game activity is built from the very intent main started, after checking its game
        // type flag.
        assertEquals(13, intent.getIntExtra("gameTypeFlag", 0));
        game = Robolectric.buildActivity(wpActivity.class, intent).setup().get();
        FreshApp.settle();
        return (ChallengeGameFragment) game.getSupportFragmentManager().findFragmentByTag("game_36");
    }

    /** Types the word on the game's keyboard and presses Enter. */
    private static void enter(ChallengeGameFragment board, String word) throws Exception {
        // Each letter must match a key label exactly; a letter with no key gives a null view,
        // which click's assertion turns into a failure.
        for (char letter : word.toCharArray()) {
            click(key(board, letter));
        }
        click(board.rootView.findViewById(R.id.confirmBtn));
    }

    /**
     * Walks the keyboard container row by row and returns the key view itself, not its label, so
     * callers can click it or read its label's tag.
     */
    private static View key(ChallengeGameFragment board, char letter) {
        ViewGroup keyboard = board.rootView.findViewById(R.id.keyboardContainer);
        for (int row = 0; row < keyboard.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) keyboard.getChildAt(row);
            for (int k = 0; k < keys.getChildCount(); k++) {
                TextView text = keys.getChildAt(k).findViewById(R.id.letterTxt);
                if (text.getText().toString().equals(String.valueOf(letter))) return keys.getChildAt(k);
            }
        }
        return null;
    }

    /**
     * Reads each cell's count as its colour code; the asserts show 1 for a letter in the right
     * place, 2 for one elsewhere in the word and 3 for one not in it.
     */
    private static int[] rowColours(ChallengeGameFragment board, int row) {
        int[] colours = new int[board.matrix.get(row).getItems().size()];
        for (int i = 0; i < colours.length; i++) colours[i] = board.matrix.get(row).getItems().get(i).getCount();
        return colours;
    }

    /** A wrong guess for every word of the data: its first letter, three letters of no word, its second letter. */
    private static String wrongGuess(String word) {
        // For the word poire this gives pwxzo: p in place (1), w, x and z absent (3), and o, the
        // word's second letter, in the last cell (2), which is the row 1, 3, 3, 3, 2 the tests
        // expect.
        return word.charAt(0) + "wxz" + word.charAt(1);
    }

    /**
     * Text of every shown TextView under the view, one per line in child order; the tests only
     * check it with contains.
     */
    private static String texts(View view) {
        return collect(view, new StringBuilder()).toString();
    }

    private static StringBuilder collect(View view, StringBuilder out) {
        // isShown also looks at the ancestors, so text inside a hidden group is left out even
        // though the recursion still walks into it.
        if (view.isShown() && view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void daysWordIsPlayedToAWinWithTheColoursSavedAndRewarded() throws Exception {
        startApp(null);
        // Read before the game opens, so the board's target below can be compared with what the
        // manager chose for the day.
        String word = new ChallengeProgressManager().getCurrentWord(main);
        assertEquals(5, word.length());
        int flowers = AppPreferences.getFlowers(main);
        int bees = new BeeEarnings().getTotalBees(main);
        // Rewards are taken before playing so the checks after the win compare the increase, not
        // totals that earlier steps may have changed.
        int[] hints = new HintsManager().loadHints(main);

        ChallengeGameFragment board = openChallenge();
        assertEquals(word, board.targetWord);
        enter(board, wrongGuess(word));
        // right place, three letters not in the word, in the word elsewhere
        assertArrayEquals(new int[]{1, 3, 3, 3, 2}, rowColours(board, 0));
        // The keyboard's colours are read from each key label's tag, which holds the background
        // drawable id.
        assertEquals(R.drawable.ch_key_correct_bg, key(board, word.charAt(0)).findViewById(R.id.letterTxt).getTag());
        assertEquals(R.drawable.ch_key_wrong_bg, key(board, 'x').findViewById(R.id.letterTxt).getTag());
        assertEquals(R.drawable.ch_key_spot_bg, key(board, word.charAt(1)).findViewById(R.id.letterTxt).getTag());
        // The tries are stored after each guess, not only when the game ends.
        assertEquals(Arrays.asList(wrongGuess(word)), new ChallengeProgressManager().getLastTries(main));

        enter(board, wrongGuess(word));
        enter(board, word);
        // The win is the third row, index 2.
        assertArrayEquals(new int[]{1, 1, 1, 1, 1}, rowColours(board, 2));

        Fragment end = game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
        assertTrue(end instanceof ChallengeEndGameFragment);
        String shown = texts(end.getView());
        assertTrue(shown, shown.contains("Played: 1") && shown.contains("Tries: 3") && shown.contains(main.getString(R.string.w_c_e_g_t_1)));
        assertArrayEquals(new int[]{1, 1, 1}, new ChallengeProgressManager().getStats(main));
        // Six counts of wins by number of tries; a win on the third try adds one at index 2.
        assertEquals(Arrays.asList(0, 0, 1, 0, 0, 0), new ChallengeProgressManager().getTries(main));
        // three tries: 40 flowers, 80 bees, one easy and one smart hint
        assertEquals(flowers + 40, AppPreferences.getFlowers(main));
        assertEquals(bees + 80, new BeeEarnings().getTotalBees(main));
        assertEquals(hints[0] + 1, new HintsManager().loadHints(main)[0]);
        assertEquals(hints[1] + 1, new HintsManager().loadHints(main)[1]);
        assertTrue(new ChallengeProgressManager().getNextChallengeDelay(main) > 0);

        // the result is shared as a picture of the coloured grid
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(end.getView().findViewById(R.id.shareBtn));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // the stats: the day's streak screen, then the main screen's progress page
        click(end.getView().findViewById(R.id.statsBtn));
        Fragment streak = game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
        assertTrue(streak instanceof StreakEndGameFragment);
        click(streak.getView().findViewById(R.id.continueBtn));
        assertTrue(game.isFinishing());
        // Continuing from the streak screen finishes the game and leaves main on the review menu
        // at its first page.
        assertEquals(R.id.dash_menu_review, main.selectedMenuId);
        assertEquals(0, main.reviewPager.getCurrentItem());
    }

    @Test
    public void anotherDaysWordIsLostAfterSixTriesAndTheStreakGoesOn() throws Exception {
        startApp(null);
        ChallengeProgressManager manager = new ChallengeProgressManager();
        String word = manager.getCurrentWord(main);
        // yesterday's challenge, another word, was won on the second try
        ContentValues yesterday = new ContentValues();
        // The row belongs to the current user and course, so the manager reads it as this
        // learner's progress.
        yesterday.put("userID", AppPreferences.getCurrentUserDb(main).replace(".db", ""));
        yesterday.put("courseID", AppUtils.getLanguageId2(main));
        yesterday.put("played", 1);
        yesterday.put("guessed", 1);
        yesterday.put("inRow", 1);
        yesterday.put("try2", 1);
        // The day counter from getDaysRemaining is the day number the words table also uses, so
        // one less is yesterday.
        yesterday.put("lastDay", AppUtils.getDaysRemaining() - 1);
        // Picks 9 when today's word id is 2 and 2 otherwise, so yesterday's word always differs
        // from today's.
        yesterday.put("lastWordID", manager.getWordId(main) == 2 ? 9 : 2);
        yesterday.put("lastTries", "table,poire");
        ChallengeDatabase.getInstance(main).insertRow("progress", null, yesterday);
        int flowers = AppPreferences.getFlowers(main);
        int bees = new BeeEarnings().getTotalBees(main);

        ChallengeGameFragment board = openChallenge();
        // Yesterday's tries are not loaded into today's grid: its first cell starts empty.
        assertEquals("", board.matrix.get(0).getItems().get(0).getLabel());
        // Six wrong guesses fill all six rows, which ends the game as a loss.
        for (int row = 0; row < 6; row++) {
            enter(board, wrongGuess(word));
        }

        Fragment end = game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
        assertTrue(end instanceof ChallengeEndGameFragment);
        String shown = texts(end.getView());
        assertTrue(shown, shown.contains(main.getString(R.string.w_c_e_g_t_2)) && shown.contains("Played: 2") && shown.contains("Tries: 6"));
        assertEquals(0, manager.getTriesCount(main));
        // Traced from the seeded row's played 1, guessed 1 and inRow 1: the loss raises played to
        // 2, leaves guessed at 1 and raises inRow to 2.
        assertArrayEquals(new int[]{2, 1, 2}, manager.getStats(main));
        // Unchanged from yesterday's try2, since a loss adds no win to any count.
        assertEquals(Arrays.asList(0, 1, 0, 0, 0, 0), manager.getTries(main));
        // a lost challenge still earns 10 flowers and 20 bees
        assertEquals(flowers + 10, AppPreferences.getFlowers(main));
        assertEquals(bees + 20, new BeeEarnings().getTotalBees(main));
    }

    private static void press(View button, int action) throws Exception {
        // A single touch event at the origin; the hint dialog opens on ACTION_DOWN and closes on
        // ACTION_UP, as the test below checks.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        FreshApp.settle();
    }

    @Test
    public void hintsOpenFromTheThirdTryAndGrowWithEachTry() throws Exception {
        startApp(null);
        ChallengeGameFragment board = openChallenge();
        String word = board.targetWord;
        // the rules, from the game's info button, without the play button
        tap(game, R.id.infoBtn);
        InstructionDialog rules = shown(game, InstructionDialog.class);
        // Opened from the game's info button, the rules lack the play button shown before the
        // first game.
        assertFalse(rules.getView().findViewById(R.id.playBtn).isShown());
        click(rules.getView().findViewById(R.id.closeBtn));
        View hintButton = board.rootView.findViewById(R.id.hintBtn);
        enter(board, wrongGuess(word));
        // After one try the hint button is still hidden; it appears from the third row on.
        assertFalse(hintButton.isShown());
        enter(board, wrongGuess(word));
        // left and opened again: the two tries are back, coloured, and the third row is next
        game.finish();
        FreshApp.settle();
        board = openChallenge();
        assertEquals(wrongGuess(word).substring(0, 1), board.matrix.get(1).getItems().get(0).getLabel());
        assertArrayEquals(new int[]{1, 3, 3, 3, 2}, rowColours(board, 1));
        // The cursor's first value is the next row to fill, 2 after two tries.
        assertEquals(2, board.cursor[0]);
        hintButton = board.rootView.findViewById(R.id.hintBtn);
        assertTrue(hintButton.isShown());

        press(hintButton, MotionEvent.ACTION_DOWN);
        // The hint dialog is the board's only child fragment while the button is held.
        HintDialog hints = (HintDialog) board.getChildFragmentManager().getFragments().get(0);
        ViewGroup list = hints.getView().findViewById(R.id.listLayout);
        assertEquals(1, list.getChildCount());
        assertTrue(texts(list).contains(main.getString(R.string.w_c_g_h_t_1)));
        press(hintButton, MotionEvent.ACTION_UP);
        assertTrue(board.getChildFragmentManager().getFragments().isEmpty());

        enter(board, wrongGuess(word));
        enter(board, wrongGuess(word));
        // from the fifth try on, three of the word's letters are shown
        String letters = AppPreferences.getChallengeWordHint(main, board.wordId, word);
        // Counts the underscores, the hidden letters: two of five, so three are shown.
        assertEquals(2, letters.length() - letters.replace("_", "").length());
        // Spaces are removed and each underscore becomes a regex dot, so a hint such as t _ b l _
        // becomes t.bl. and must match the word.
        assertTrue(word.matches(letters.replace(" ", "").replace('_', '.')));
        press(hintButton, MotionEvent.ACTION_DOWN);
        hints = (HintDialog) board.getChildFragmentManager().getFragments().get(0);
        list = hints.getView().findViewById(R.id.listLayout);
        // After the fifth try the list holds three hints, one of them the shown letters.
        assertEquals(3, list.getChildCount());
        assertTrue(texts(list).contains(letters));
    }

    @Test
    public void promptsOfferTheChallengeUntilTurnedOffAndTellTheTimeLeftOnceDone() throws Exception {
        startApp(null);
        // the Learn page offers the day's challenge: play / later / don't show again
        ChallengeDashboardDialog offer = shown(main, ChallengeDashboardDialog.class);
        assertNotNull(offer);
        click(offer.getView().findViewById(R.id.dontShowBtn));
        // The don't-show button clears the stored choice for prompt 1 before the dialog is closed
        // with the no button.
        assertFalse(AppPreferences.shouldShowChallengeDialog(main, 1));
        click(offer.getView().findViewById(R.id.noBtn));
        assertNull(shown(main, ChallengeDashboardDialog.class));

        // the rules come before the first game, until turned off
        tap(main, R.id.challengeBtn);
        InstructionDialog rules = shown(main, InstructionDialog.class);
        assertEquals("6", ((TextView) rules.getView().findViewById(R.id.triesTxt)).getText().toString());
        click(rules.getView().findViewById(R.id.dontShowBtn));
        click(rules.getView().findViewById(R.id.closeBtn));
        // With the rules turned off and closed, nothing is started; the next tap opens the game
        // directly.
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(main, R.id.challengeBtn);
        assertEquals(13, shadowOf(main).getNextStartedActivity().getIntExtra("gameTypeFlag", 0));

        // once today's challenge is done, the button tells how long until the next one
        ChallengeProgressManager manager = new ChallengeProgressManager();
        // Saving a win on the second try marks today's challenge done, so the button then shows
        // the time-left dialog instead of the game.
        manager.saveProgress(main, manager.getWordId(main), 2, Arrays.asList("table", manager.getCurrentWord(main)));
        tap(main, R.id.challengeBtn);
        // The two parts fill the two arguments of the message the dialog must show.
        String[] left = manager.getRemainingTimeParts();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.w_c_d_d_a_m_2, left[0], left[1])));
        // and shares the day's grid
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.shareBtn).performClick();
        FreshApp.settle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void popupAtTheChallengeButtonClosesForTheDayOrLeadsToTheGame() throws Exception {
        startApp(null);
        // the offer turned off: ten minutes later the Learn page's prompt is the popup at the challenge button
        ChallengeDashboardDialog offer = shown(main, ChallengeDashboardDialog.class);
        click(offer.getView().findViewById(R.id.dontShowBtn));
        click(offer.getView().findViewById(R.id.noBtn));
        android.content.SharedPreferences prefs = AppPreferences.getLanguagesPreferences(main);
        // 600000 ms is ten minutes, so the offer's stored time lies ten minutes in the past.
        prefs.edit().putLong("challenge_dialog_state_1_time", AppUtils.getNetworkTime() - 600000L).apply();
        // Posting this event and settling makes the main screen pick its prompt again, which the
        // asserts after it check.
        EventBus.getDefault().post(new NavigationEvent(35));
        FreshApp.settle();
        ChallengePopupDialog popup = shown(main, ChallengePopupDialog.class);
        assertNull(shown(main, ChallengeDashboardDialog.class));
        // later: closed, and not shown again that day
        click(popup.getView().findViewById(R.id.screenContainer));
        assertNull(shown(main, ChallengePopupDialog.class));
        EventBus.getDefault().post(new NavigationEvent(35));
        FreshApp.settle();
        assertNull(shown(main, ChallengePopupDialog.class));

        // the next day it comes again; play opens the rules before the first game
        prefs.edit().putLong("challenge_dialog_state_1_time", 0L).putLong("challenge_dialog_state_21_2_time", 0L).apply();
        EventBus.getDefault().post(new NavigationEvent(35));
        FreshApp.settle();
        click(shown(main, ChallengePopupDialog.class).getView().findViewById(R.id.playNowBtn));
        assertNull(shown(main, ChallengePopupDialog.class));
        assertNotNull(shown(main, InstructionDialog.class));
        // Playing from the popup clears the choice for prompt 2 as well.
        assertFalse(AppPreferences.shouldShowChallengeDialog(main, 2));
    }

    @Test
    public void dayWithoutAPlayableWordTakesTheNextDaysWord() throws Exception {
        startApp(null);
        int today = AppUtils.getDaysRemaining();
        // today's word is no five-letter word of the course; the later days hold others, not in their order
        ChallengeDatabase words = ChallengeDatabase.getInstance(main);
        // 99999 is no word of the course, so today has no playable word.
        words.execSql("update words set wordID = 99999 where day = " + today);
        words.execSql("delete from words where day > " + today);
        // Day +2 is inserted before day +1; expecting word 2 shows the nearest later day wins, not
        // the insertion order.
        words.execSql("insert into words (courseID, day, wordID) values (21, " + (today + 2) + ", 9), (21, " + (today + 1) + ", 2)");
        // Clears the stored word so getWordId looks the day up again instead of returning the
        // earlier one.
        AppPreferences.setChallengeWord(main, 0, "");
        assertEquals(2, new ChallengeProgressManager().getWordId(main));
    }

    @Test
    public void dayWithoutAnyPlayableWordHasNoWord() throws Exception {
        startApp(null);
        int today = AppUtils.getDaysRemaining();
        // today's word is no five-letter word of the course, and no later day holds one
        ChallengeDatabase words = ChallengeDatabase.getInstance(main);
        words.execSql("update words set wordID = 99999 where day = " + today);
        words.execSql("delete from words where day > " + today);
        AppPreferences.setChallengeWord(main, 0, "");
        // With no later day left, the result is the same 0 that startApp waits past.
        assertEquals(0, new ChallengeProgressManager().getWordId(main));
    }

    private static DocumentSnapshot progressDocument(String userDoc) throws Exception {
        // The course's progress document lives under the user's document in the daily_c
        // collection, keyed by course id 21.
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("app").document("c_v1")
                .collection("u").document(userDoc).collection("daily_c").document("21").get();
        // Settling lets the read finish before getResult is called.
        FreshApp.settle();
        return read.getResult();
    }

    @Test
    public void monthsWordsComeFromTheDatabaseAndProgressFollowsTheSignedInUser() throws Exception {
        startApp("ann@mail.example");
        // the month's list of v1/words/21/<yyyy>/<m> (shipped in challenge_words.json) fills the words table
        Calendar today = AppUtils.getDefaultCalendar();
        today.setTimeInMillis(AppUtils.getTodayStart());
        String shipped = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/data/challenge_words.json")), "UTF-8");
        // The shipped file is keyed by day of the month, so today's entry gives the word id the
        // database must hold.
        int todaysWord = new org.json.JSONObject(shipped).getJSONObject(String.valueOf(today.get(Calendar.DAY_OF_MONTH))).getInt("word_id");
        ChallengeProgressManager manager = new ChallengeProgressManager();
        assertEquals(todaysWord, manager.getWordId(main));
        android.database.Cursor words = ChallengeDatabase.getInstance(main).rawQuery("Select count(*) from words where courseID = 21");
        words.moveToFirst();
        // One row per day of the current month, for example 31 in a 31-day month.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), words.getInt(0));
        words.close();

        // a game won on the second try is uploaded for the signed-in user
        String userDoc = AppUtils.getUserDocId(FirebaseAuth.getInstance().getCurrentUser());
        manager.saveProgress(main, todaysWord, 2, Arrays.asList("table", manager.getCurrentWord(main)));
        FreshApp.settle();
        DocumentSnapshot uploaded = progressDocument(userDoc);
        assertEquals(1L, ((Number) uploaded.get("played")).longValue());
        // Firestore returns the counts as Number objects, so they are converted to Long before
        // comparing; index 1 is the second-try win.
        assertEquals(Arrays.asList(0L, 1L, 0L, 0L, 0L, 0L), longs((List<?>) uploaded.get("stats")));

        // on a device that holds a game won on the first try, the two are merged
        ChallengeDatabase.getInstance(main).execSql("update progress set try1 = 1, try2 = 0, sync = 0");
        AppPreferences.setChallengeLastChanges(main, 0);
        // With the last-changes mark reset, the download merges the cloud's second-try win with
        // the local first-try win, and the merged counts are written back to the cloud.
        manager.downloadProgress(main, 21);
        FreshApp.settle();
        assertEquals(Arrays.asList(1, 1, 0, 0, 0, 0), manager.getTries(main));
        assertEquals(Arrays.asList(1L, 1L, 0L, 0L, 0L, 0L), longs((List<?>) progressDocument(userDoc).get("stats")));
    }

    private static List<Long> longs(List<?> numbers) {
        // Each element is read through Number so both integer kinds compare equal as Long.
        List<Long> out = new ArrayList<>();
        for (Object n : numbers) out.add(((Number) n).longValue());
        return out;
    }

    @Test
    public void sixthTryWinIsAWinAndAMissedDayEndsTheStreak() throws Exception {
        startApp(null);
        ChallengeProgressManager manager = new ChallengeProgressManager();
        String word = manager.getCurrentWord(main);
        List<String> tries = new ArrayList<>(Arrays.asList("table", "poire", "livre", "porte", "pomme"));
        tries.add(word);
        // Six tries ending with the word are a win, counted at index 5 and giving a tries count of
        // 6.
        manager.saveProgress(main, manager.getWordId(main), 6, tries);
        assertEquals(6, manager.getTriesCount(main));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 1), manager.getTries(main));

        // The streak is set to 4 with the last game three days back, so days were missed in
        // between.
        ChallengeDatabase.getInstance(main).execSql("update progress set inRow = 4, lastDay = " + (AppUtils.getDaysRemaining() - 3));
        // Saving with 0 tries after the gap gives played 2, guessed still 1 and inRow back to 1:
        // the missed days ended the streak of 4.
        manager.saveProgress(main, manager.getWordId(main), 0, tries);
        assertArrayEquals(new int[]{2, 1, 1}, manager.getStats(main));
    }
}
