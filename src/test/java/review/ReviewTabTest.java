/*
 * Drives the real main activity under Robolectric: each test starts a fresh app, runs it past the
 * splash screen into MainActivity and keeps it in the shared field main. learnWords seeds word
 * progress by loading a subtopic's words and writing right answers for them through ProgressTask,
 * stamped with a chosen time, so the reviews have learned words of a known age. The tests then
 * reach the Review tab's cards by their visible text through tap and find. They press the review
 * button through startedReview and compare the started intent's word ids, which ids collects
 * sorted, with the seeded ones. Every UI step is followed by FreshApp.settle() before the next
 * check.
 */
package review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.database.LanguageUserDatabase;
import app.events.ActionEvent;
import app.favorites.FavoriteTabFragment;
import app.games.ui.ChooseGamesCircleFragment;
import app.handsfree.HandsFreeMainFragment;
import app.progress.LevelStates;
import app.progress.ProgressTask;
import app.progress.QuestionLoadTask;
import app.review2.BatteryReviewFragment;
import app.review2.ChallengeWordStore;
import app.review2.LevelReviewFragment;
import app.review2.ReviewTimeFragment2;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;
import model.GameItem;
import model.WordItem;
import model.WordListParcel;

/**
 * The Review tab of the main screen: the Words card's reviews (learned lessons, by time, forgotten
 * words; the last also from the Progress page) start a review game of the right words, and the
 * review by time plays through and keeps its answers; the items-per-review option is what the
 * review reads; the favourites tab and the hands-free screen show their locked state while nothing
 * is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTabTest {
    /**
     * Built anew in mainScreen for each test; every helper below reads and clicks through it.
     */
    private MainActivity main;

    @Before
    public void mainScreen() throws Exception {
        FreshApp.start();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        FreshApp.settle();
        AppPreferences.setFirstApplicationStartup(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshApp.settle();
    }

    @Test
    public void learnedWordsReviewStartsTheCheckedLessonsWords() throws Exception {
        List<Integer> learned = learnWords(1, System.currentTimeMillis());
        // The second argument picks the tab's page: 1 is the Review page with the topic cards
        // (reviewAdapter.getItem(1)), 0 is the Progress page and 2 is the favourites, as the tests
        // below use them.
        main.selectMenu(R.id.dash_menu_review, 1, 0);
        FreshApp.settle();
        tap("Words");
        tap("Learned");
        assertTrue(popup() instanceof ChallengeWordStore);
        // ids(...) is sorted, while learnWords keeps the query's order, so this equality also
        // needs the query to give the ids in ascending order.
        assertEquals(learned, ids(startedReview(6)));
    }

    @Test
    public void reviewByTimePlaysTheWordsLearnedInTheChosenPeriodAndKeepsTheAnswers() throws Exception {
        learnWords(1, System.currentTimeMillis());
        // Subtopic 2 is dated ten days back and subtopic 1 now; "2 weeks" must then give exactly
        // subtopic 2's words and none of subtopic 1's.
        List<Integer> earlier = learnWords(2, System.currentTimeMillis() - 10 * DAY);
        main.selectMenu(R.id.dash_menu_review, 1, 0);
        FreshApp.settle();
        tap("Words");
        tap("By time");
        tap("2 weeks");
        // reviewType 3 is the one the review by time starts with.
        Intent review = startedReview(3);
        assertEquals(earlier, ids(review));
        // The started intent is handed to the game activity itself, as the system would launch it.
        wpActivity game = Robolectric.buildActivity(wpActivity.class, review).setup().get();
        FreshApp.settle();
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof ChooseGamesCircleFragment);
        // a game of it: the words' level is downloaded first (asked on mobile data), then each round is one of these words
        game.onCircleGameSelected(208, 1);
        FreshApp.settle();
        // The latest dialog's "Download" button confirms it; find searches that dialog's own decor
        // view, since the dialog is not in the activity's window.
        FreshApp.tap(game, R.id.wait_progress_download);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download").performClick();
        FreshApp.settle();
        // At most 20 rounds: the loop stops early once a round shows no view tagged
        // test_correct_choose, which is taken as the game being over.
        for (int round = 0; round < 20; round++) {
            View answer = game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments).getView().findViewWithTag("test_correct_choose");
            if (answer == null) break;
            while (!answer.hasOnClickListeners()) answer = (View) answer.getParent();
            // The tag can sit on a child, so the walk up above clicks the nearest ancestor that
            // has a click listener.
            answer.performClick();
            FreshApp.settle();
            // idleFor moves the paused main looper's clock on by three seconds, so any step the
            // game posted with a delay up to that long runs before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            FreshApp.settle();
        }
        List<Integer> answered = new ArrayList<>();
        for (GameItem result : game.getAllResults()) {
            // Only correct choices were tapped, so every kept result must hold answer 1.
            assertEquals(1, result.getAnswer());
            answered.add(result.getWordId());
        }
        // Sorted to match earlier's ascending order; a word answered in two rounds would appear
        // twice and fail the check.
        Collections.sort(answered);
        assertEquals(earlier, answered);
        // past its end screen, the answers are kept: every learned word was now answered right lately
        FreshApp.tap(game, "Continue");
        // Rows were seeded ten days back for subtopic 2, so they pass the check below only if the
        // game wrote new dates for them; an empty table would pass too.
        Cursor progress = LanguageUserDatabase.getUserInstance(main).rawQuery("select activityCorrectAnswerDate from progressWords");
        while (progress.moveToNext()) assertTrue(progress.getLong(0) > System.currentTimeMillis() - DAY);
        progress.close();
    }

    @Test
    public void forgottenWordsReviewStartsTheWordsNotPractisedForAWhile() throws Exception {
        learnWords(1, System.currentTimeMillis());
        // Subtopic 1 practised now and subtopic 2 ten days ago: the forgotten-words review
        // (reviewType 7) must give only the older words.
        List<Integer> earlier = learnWords(2, System.currentTimeMillis() - 10 * DAY);
        main.selectMenu(R.id.dash_menu_review, 1, 0);
        FreshApp.settle();
        tap("Words");
        tap("Forgotten");
        assertTrue(popup() instanceof BatteryReviewFragment);
        assertEquals(earlier, ids(startedReview(7)));
    }

    @Test
    public void progressPagesImproveWordsOpensTheForgottenWordsReview() throws Exception {
        learnWords(1, System.currentTimeMillis() - 10 * DAY);
        main.selectMenu(R.id.dash_menu_review, 0, 0);
        FreshApp.settle();
        FreshApp.tap(main, R.id.makeItWordsBtn);
        assertTrue(popup() instanceof BatteryReviewFragment);
        // 2 is the words' id, the same value learnWords passes to queryAll and GameItem and the
        // "ir" setting key uses.
        assertEquals(2, popup().getArguments().getInt("AppID"));
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The words of a first-topic subtopic learned at that time, as the progress sync writes them: every word game answered right. */
    private List<Integer> learnWords(int subtopic, long when) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<GameItem> answers = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (WordItem word : new QuestionLoadTask(context, 8, AppUtils.getLanguageId2(context), AppUtils.getCurrentIndex(context),
                new LevelStates(context).getUnlockedLevelIds(2), 1, subtopic, AppPreferences.getSettingsForCurrentUser(context)).queryAll(2)) {
            ids.add(word.getId());
            // 19 GameItems per word (games 201 to 219 inclusive), all stamped with when, which is
            // what lets a test date a subtopic in the past.
            for (int game = 201; game <= 219; game++) answers.add(new GameItem(2, word.getId(), game, when));
        }
        new ProgressTask(context, AppUtils.getLanguageId2(context), answers, 8).execute();
        FreshApp.settle();
        // An empty subtopic would let the later equality checks pass against an empty review, so
        // it fails here instead.
        assertTrue(!ids.isEmpty());
        return ids;
    }

    /** Taps the review button: the review of words (gameType 9) of this reviewType, as started. */
    private Intent startedReview(int reviewType) throws Exception {
        main.findViewById(R.id.reviewBtn).performClick();
        FreshApp.settle();
        // Robolectric records only activities started for a result here and removes each one as it
        // is read, so every call sees the next launch.
        Intent review = shadowOf(main).getNextStartedActivityForResult().intent;
        // gameTypeFlag 9 is the words review; a missing extra reads as 0 and fails the check.
        assertEquals(9, review.getIntExtra("gameTypeFlag", 0));
        assertEquals(reviewType, review.getIntExtra("reviewType", 0));
        return review;
    }

    private static List<Integer> ids(Intent review) {
        List<Integer> ids = new ArrayList<>();
        // The words come as a WordListParcel under listWordsID; only their ids are kept, sorted so
        // that the review's own order does not matter.
        for (WordItem word : review.<WordListParcel>getParcelableExtra("listWordsID").getItems()) ids.add(word.getId());
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void itemsPerReviewSetInTheOptionsIsWhatTheReviewByTimeReads() throws Exception {
        main.selectMenu(R.id.dash_menu_review, 1, 0);
        FreshApp.settle();
        tap("Words");
        tap("By time");
        main.findViewById(R.id.infoBtn).performClick();
        FreshApp.settle();
        Fragment options = main.getSupportFragmentManager().findFragmentByTag("OptionsReview");
        assertTrue(options instanceof LevelReviewFragment);
        SeekBar slider = options.getView().findViewById(R.id.seekBar);
        slider.setProgress(7);
        // setProgress reports the change as not from the user and ends no touch, so
        // onStopTrackingTouch is called directly, as a lifted finger would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // The expected count is the config's minimum plus the slider's progress, e.g. a minimum of
        // 5 with progress 7 gives 12.
        int expected = new ConfigFactory().getMinItemCount(main) + 7;
        // Read back under the language, 2 for words, "ir" and 1 for the review by time.
        assertEquals(expected, AppPreferences.getSettingValue(main, AppUtils.getLanguageId2(main), 2, "ir", 1));
        ((LevelReviewFragment) options).onBackRequested();
        FreshApp.settle();
        // Leaving the options returns to the by-time popup, whose maxItems must hold the stored
        // count.
        assertEquals(expected, ((ReviewTimeFragment2) popup()).maxItems);
    }

    @Test
    public void favouritesAndHandsFreeShowTheirLockedStateWhileNothingIsBought() throws Exception {
        main.selectMenu(R.id.dash_menu_review, 2, 0);
        FreshApp.settle();
        View locked = ((FavoriteTabFragment) main.reviewAdapter.getItem(2)).getView().findViewById(R.id.favoriteLockedBtn);
        assertNotNull(locked);

        main.selectMenu(R.id.dash_menu_learn, -1, 0);
        FreshApp.settle();
        main.findViewById(R.id.hands_free_btn).performClick();
        FreshApp.settle();
        Fragment handsFree = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_HANDS_FREE);
        assertTrue(handsFree instanceof HandsFreeMainFragment);
        // The hands-free start button stays hidden while the feature is locked.
        assertEquals(View.GONE, handsFree.getView().findViewById(R.id.main_hands_free_button).getVisibility());
        // its unlock button leads to the store
        handsFree.getView().findViewById(R.id.locked_layout_button).performClick();
        FreshApp.settle();
        Fragment store = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_OVERLAY_MENU);
        // MenuID 1 is the store page, the same one the dictionary's locked button opens.
        assertEquals(1, store.getArguments().getInt("MenuID"));
    }

    /** Two course changes in quick succession (their rebuild events, the second while the first's cards are still being built) leave each topic card once. */
    @Test
    public void twoQuickCourseChangesLeaveEachReviewTopicOnce() throws Exception {
        main.selectMenu(R.id.dash_menu_review, 1, 0);
        FreshApp.settle();
        for (int change = 0; change < 2; change++) {
            // Both events are posted back to back with no settle between them, so the second
            // rebuild comes before the first has finished.
            EventBus.getDefault().post(new ActionEvent(17));
        }
        FreshApp.settle();
        List<String> topics = new ArrayList<>();
        topicTags(main.reviewAdapter.getItem(1).getView(), topics);
        // Compared as one string so that a doubled card shows in the failure message; each of the
        // three cards must appear once, in this order.
        assertEquals("[review_topic_Alphabet, review_topic_Words, review_topic_Phrases]", topics.toString());
    }

    /** The tags of the Review page's topic cards, in order. */
    private static void topicTags(View view, List<String> out) {
        if (view.getTag() instanceof String && ((String) view.getTag()).startsWith("review_topic_")) out.add((String) view.getTag());
        // Depth-first over children in index order, so the tags come in the order of the layout.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) topicTags(((ViewGroup) view).getChildAt(i), out);
    }

    private Fragment popup() {
        // Popups such as the review options and chooser are shown in popup_menu_container; null
        // when none is there.
        return main.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container);
    }

    private void tap(String text) throws Exception {
        View view = find(main.getWindow().getDecorView(), text);
        // The text serves as the failure message, naming the label that was not found.
        assertNotNull(text, view);
        view.performClick();
        FreshApp.settle();
    }

    /** The first shown view with this text, or its nearest clickable parent. */
    private static View find(View view, String text) {
        // A hidden view is skipped with its whole subtree, so a label on a page that is not shown
        // cannot be tapped.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // If no ancestor has a listener, the search goes on past this text view to the
                // next views.
                if (v.hasOnClickListeners()) return v;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                // The first match in child order wins, so of two visible labels with the same text
                // the earlier one is tapped.
                if (found != null) return found;
            }
        }
        return null;
    }
}
