package app.dashboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.MainScreen;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import app.courses.MainLevelsFragment;
import app.database.LanguageUserDatabase;
import app.database.WordsDatabase;
import app.events.DownloadEvent;
import app.progress.LevelStates;
import app.util.AppUtils;
import contentserver.ContentServer;
import model.ItemModel;
import model.ItemRow;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    // the Learn pages selected while the test listens (their reload, DownloadEvent 101)
    private final List<Integer> selected = new ArrayList<>();

    @Subscribe
    public void onDownloadEvent(DownloadEvent event) {
        if (event.getType() == 101) selected.add(event.getAppId());
    }

    @Before
    public void freshInstall() throws Exception {
        FreshApp.start();
    }

    /**
     * A later start shows the course's topics on the Learn tab's word page, in order, with titles.
     */
    @Test
    public void wordsPageShowsTheCourseTopics() throws Exception {
        MainActivity activity = MainScreen.secondStart().get();
        DashboardFragment words = MainScreen.page(activity, 2);

        ArrayList<String> expected = new ArrayList<>();
        Cursor cursor = WordsDatabase.getInstance(activity).rawQuery("Select tr.LanguageTranslation from Topics as t Join TopicTranslations as tr on tr.TopicID = t.TopicID and tr.LanguageID = " + AppUtils.getCurrentIndex(activity) + " order by t.OrderID");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) expected.add(cursor.getString(0));
        cursor.close();

        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < words.scrollContainer.getChildCount(); i++) {
            TextView title = words.scrollContainer.getChildAt(i).findViewById(R.id.topic_title_txt);
            if (title != null) shown.add(title.getText().toString());
        }
        assertEquals(View.VISIBLE, words.scrollContainer.getVisibility());
        assertEquals(expected, shown);
    }

    /**
     * Tapping a subtopic of the (open) first topic starts its lesson.
     */
    @Test
    public void subtopicTapStartsTheLesson() throws Exception {
        MainActivity activity = MainScreen.secondStart().get();
        DashboardFragment words = MainScreen.page(activity, 2);
        words.scrollContainer.getChildAt(0).findViewById(R.id.subtopicView).performClick();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra("gameTypeFlag", 0));
        assertEquals(words.topics.get(0).getTopicId(), started.getIntExtra("TopicID", 0));
        assertEquals(subtopic(words, 0).getId(), started.getIntExtra("SubtopicID", 0));
    }

    /**
     * Without a subscription the "more subtopics" cell asks first, counting those in the learner's
     * levels; adding them opens the word levels. Phrases, all in the learner's level, offer none.
     */
    @Test
    public void moreSubtopicsLeadToTheLevels() throws Exception {
        MainActivity activity = MainScreen.secondStart().get();
        DashboardFragment words = MainScreen.page(activity, 2);
        ArrayList<View> texts = new ArrayList<>();
        words.scrollContainer.getChildAt(0).findViewsWithText(texts, activity.getString(R.string.dashboard_more_subtopics_title_words), View.FIND_VIEWS_WITH_TEXT);
        View cell = texts.get(0);
        while (cell.getId() != R.id.subtopicView) cell = (View) cell.getParent();
        cell.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_dash_more_subtopics_title), ((TextView) dialog.findViewById(R.id.title_txt)).getText().toString());
        // those in the learner's levels are the ones the page shows, fewer than all of the topic
        int shown = 0;
        for (ItemRow row : words.topics.get(0).getRows()) for (ItemModel item : row.getItems()) shown += item.getId() > 0 ? 1 : 0;
        java.util.regex.Matcher counts = java.util.regex.Pattern.compile("(\\d+) items in total, (\\d+) of them already in your levels").matcher(((TextView) dialog.findViewById(R.id.message_txt)).getText());
        assertTrue(counts.find());
        assertEquals(shown, Integer.parseInt(counts.group(2)));
        assertTrue(Integer.parseInt(counts.group(1)) > shown);
        texts.clear();
        MainScreen.page(activity, 3).scrollContainer.findViewsWithText(texts, activity.getString(R.string.dashboard_more_subtopics_title_phr), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(texts.isEmpty());
        dialog.findViewById(R.id.right_btn).performClick();
        FreshApp.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer) instanceof MainLevelsFragment);
    }

    /**
     * Words learned in a lesson queue their topic; when the page comes back its subtopic's know
     * ring shows them.
     */
    @Test
    public void knownWordsShowOnTheirSubtopic() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.secondStart();
        DashboardFragment words = MainScreen.page(controller.get(), 2);
        assertEquals(0f, subtopic(words, 0).getProgress().getKnown(), 0.001f);

        int presentation = markKnown(controller.get(), 1, subtopic(words, 0).getId());
        EventBus.getDefault().post(new DownloadEvent(2, 102, presentation));
        controller.pause().resume();
        MainScreen.settle(controller.get());
        assertEquals(1f, subtopic(words, 0).getProgress().getKnown(), 0.001f);
        assertEquals(0f, subtopic(words, 1).getProgress().getKnown(), 0.001f);
    }

    /**
     * The alphabet's download failed (its files were missing on the content server): the wait bar
     * offers a retry, which downloads them once the server has them, and the page then shows the
     * alphabet's topics.
     */
    @Test
    public void failedAlphabetDownloadRetries() throws Exception {
        File content = new File(System.getProperty("content.root", "target/content"));
        File partial = Files.createTempDirectory("content").toFile();
        try (Stream<Path> files = Files.walk(content.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file) && !file.toString().contains("Alphabet")) {
                    Path copy = partial.toPath().resolve(content.toPath().relativize(file));
                    Files.createDirectories(copy.getParent());
                    Files.copy(file, copy);
                }
            }
        }
        int port = Integer.getInteger("content.port", ContentServer.DEFAULT_PORT);
        ContentServer.stop();
        ContentServer.start(partial, port);
        Context context = RuntimeEnvironment.getApplication();
        int course = AppUtils.getLanguageId2(context);
        new LevelStates(context).saveDefaultState(course, 5);
        MainActivity activity = MainScreen.secondStart().get();
        DashboardFragment alphabet = MainScreen.page(activity, 1);
        ProgressBar bar = alphabet.rootView.findViewById(R.id.wait_progress_download);
        assertEquals(5, new LevelStates(activity).getDefaultStatus(course, false));
        assertEquals(View.VISIBLE, alphabet.rootView.findViewById(R.id.dashboard_wait_layout).getVisibility());
        assertEquals(View.VISIBLE, alphabet.rootView.findViewById(R.id.wait_download_retry_image).getVisibility());

        ContentServer.stop();
        ContentServer.start(content, port);
        bar.performClick();
        // on mobile data the download is confirmed first (right-hand button)
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != null && confirm.isShowing()) confirm.findViewById(R.id.right_btn).performClick();
        FreshApp.settle();
        MainScreen.settle(activity);

        assertEquals(2, new LevelStates(activity).getDefaultStatus(course, false));
        assertEquals(100, bar.getProgress());
        assertEquals(View.VISIBLE, alphabet.scrollContainer.getVisibility());
        assertTrue(alphabet.topics.size() > 0);
    }

    /**
     * A fresh install: after the onboarding, the main screen's alphabet page shows the course's
     * alphabet (downloaded once the splash has copied Courses.db, which tells that the course has one).
     */
    @Test
    public void alphabetPageShowsItsTopicsAfterTheFirstStart() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        FreshApp.toPlacementOffer(splash);
        for (int id : new int[]{R.id.beginnerButton, R.id.skip_button, R.id.skip_btn}) {
            FreshApp.tap(splash, id);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        MainScreen.settle(activity);
        DashboardFragment alphabet = MainScreen.page(activity, 1);
        assertEquals(View.VISIBLE, alphabet.scrollContainer.getVisibility());
        assertTrue(alphabet.topics.size() > 0);
    }

    /**
     * After a change to a course with other pages (Spanish has no alphabet page, so the Learn
     * pager is built again), a tap on the phrases tab selects that page once.
     */
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    public void tabTapAfterACourseChangeSelectsThePageOnce() throws Exception {
        MainActivity activity = MainScreen.secondStart().get();
        activity.selectMenu(R.id.dash_menu_more, -1, 0);
        FreshApp.settle();
        // More › Courses › add Spanish (the list names it in French), its levels as offered
        for (Object view : new Object[]{activity.getString(R.string.more_menu_item_courses), R.id.add_courses_button, "Espagnol", R.id.leftCourseButton, R.id.leftCourseButton}) {
            FreshApp.tap(activity, view);
        }
        activity.selectMenu(R.id.dash_menu_learn, -1, 0);
        MainScreen.settle(activity);
        EventBus.getDefault().register(this);
        FreshApp.tap(activity, R.id.levels_phrases_tab);
        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList(3), selected);
    }

    /**
     * The alphabet page is built again while the build before it is still looping in the
     * background: the cancelled build stops there and leaves the new build's order of the topics
     * (first, middle, last) as it is.
     */
    @Test
    public void aCancelledBuildLeavesTheNewBuildsOrderAlone() throws Exception {
        MainActivity activity = MainScreen.secondStart().get();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        app.progress.DashboardBuilder builder = new app.progress.DashboardBuilder(activity, 1);
        app.progress.DashboardBuilder.GenerateTask older = new app.progress.DashboardBuilder.GenerateTask(builder);
        builder.generateDashboard(null, null);
        older.cancel(true);

        List<Integer> kinds = new ArrayList<>(), kindsAfter = new ArrayList<>();
        Cursor cursor = app.database.AlphabetDatabase.getInstance(activity).rawQuery("Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + AppUtils.getLanguageId2(activity) + " and TypeID = 5) order by orderID");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) kinds.add(builder.getTopicPosition(cursor.getInt(0)));
        older.doInBackground();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) kindsAfter.add(builder.getTopicPosition(cursor.getInt(0)));
        cursor.close();
        assertTrue(kinds.toString(), kinds.size() > 1);
        assertEquals(kinds, kindsAfter);
    }

    /**
     * Today's challenge played, the words page counts down to the next one until the main screen
     * is closed.
     */
    @Test
    public void challengeCountdownStopsWhenTheScreenCloses() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.secondStart();
        app.challenge.ChallengeProgressManager manager = new app.challenge.ChallengeProgressManager();
        manager.saveProgress(controller.get(), manager.getWordId(controller.get()), 2, Arrays.asList("table", manager.getCurrentWord(controller.get())));
        controller.pause().resume();
        TextView left = MainScreen.page(controller.get(), 2).rootView.findViewById(R.id.timeStartTxt);
        assertTrue(left.getText().toString().contains(":"));
        controller.pause().stop().destroy();
        left.setText("");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("", left.getText().toString());
    }

    public static ItemModel subtopic(DashboardFragment page, int index) {
        ArrayList<ItemModel> cells = new ArrayList<>();
        for (ItemRow row : page.topics.get(0).getRows()) cells.addAll(row.getItems());
        return cells.get(index);
    }

    /**
     * Marks every word of the subtopic known, as the "I know it" button does; returns one of its
     * presentations.
     */
    public static int markKnown(Context context, int topic, int subtopic) {
        Cursor cursor = WordsDatabase.getInstance(context).rawQuery("Select p.WordID, p.PresentationID from Presentations as p Join GroupRelations as r on r.PresentationID = p.PresentationID Join Groups as g on g.GroupID = r.GroupID where g.TopicID = " + topic + " and g.SubtopicID = " + subtopic);
        int presentation = 0;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            row.put("languageID", AppUtils.getLanguageId2(context));
            row.put("p_WP_ID", cursor.getInt(0));
            row.put("isKnow", 1);
            row.put("changed", 1);
            LanguageUserDatabase.getUserInstance(context).insertRow("progressWords", null, row);
            presentation = cursor.getInt(1);
        }
        cursor.close();
        return presentation;
    }
}
