package com.norvotix.activities.baseGames;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.progress.LevelStates;
import app.progress.QuestionLoadTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.DownloadManager;
import model.LevelInfo;
import model.WordListParcel;

/**
 * The lessons of the word and phrase games, started as the dashboard starts them: the app after
 * its first start (SplashActivity), the course's first words and phrases level downloaded from the
 * content server, native language English; then wpActivity for one subtopic. Sounds play through
 * MediaPlayer (each file its own length, as FreshApp gives it); played lists what was played.
 */
public abstract class GameTestBase {

    public static final List<String> played = new ArrayList<>();
    public Context context;
    public wpActivity activity;

    @Before
    public void startApp() throws Exception {
        FreshApp.start();
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource.toString());
            return FreshApp.mediaInfo(dataSource);
        });
        Robolectric.buildActivity(SplashActivity.class).setup();
        FreshApp.settle();
        context = RuntimeEnvironment.getApplication();
        AppPreferences.setNativeLanguage(context, 16);
        int course = AppUtils.getLanguageId2(context);
        LevelStates states = new LevelStates(context);
        // (a content server shared with another test run may go away under a download: try again)
        for (int attempt = 0; attempt < 3 && !(states.countCompletedInLanguage(2, course) && states.countCompletedInLanguage(3, course)); attempt++) {
            if (attempt > 0) contentserver.ContentServer.start();
            for (int app = 2; app <= 3; app++) {
                if (states.countCompletedInLanguage(app, course)) continue;
                LevelInfo level = AppUtils.getDefaultCategory(context, app, course);
                DownloadManager.getInstance(context, false).downloadLevel(app, course, level.getGroupId(), level.getItems().get(0).getLevelId());
            }
            FreshApp.settle();
        }
    }

    @After
    public void closeLesson() {
        if (activity != null && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /** wpActivity for a subtopic of words (appId 2) or phrases (3), as DashboardFragment.startGame opens it. */
    public wpActivity startLesson(int appId, int topic, int subtopic) throws Exception {
        Intent intent = new Intent(context, wpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("gameTypeFlag", 8);
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("TopicID", topic);
        bundle.putInt("SubtopicID", subtopic);
        bundle.putString("TopicTitleGame", "topic");
        bundle.putString("SubtopicTitleGame", "subtopic");
        bundle.putParcelable("listWordsID", new WordListParcel(new QuestionLoadTask(context, 8, AppUtils.getLanguageId2(context),
                AppUtils.getCurrentIndex(context), new LevelStates(context).getUnlockedLevelIds(appId), topic, subtopic,
                AppPreferences.getSettingsForCurrentUser(context)).queryAll(appId)));
        intent.putExtras(bundle);
        activity = Robolectric.buildActivity(wpActivity.class, intent).setup().get();
        FreshApp.settle();
        return activity;
    }

    /** Opens a game from the game chooser (the circle), as a tap on it does. */
    public Fragment play(int gameId) throws Exception {
        activity.onCircleGameSelected(gameId, 1);
        FreshApp.settle();
        return shown();
    }

    /** Lets time pass (the games' delays before the next round), then lets the app work. */
    public void waitFor(long millis) throws Exception {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        FreshApp.settle();
    }

    /** The answers recorded in this lesson for a game: "wordId=answer" (1 right, 2 with a hint, 0 wrong). */
    public List<String> answers(int gameId) {
        List<String> out = new ArrayList<>();
        for (model.GameItem item : activity.getAllResults()) {
            if (item.getGameId() == gameId) out.add(item.getWordId() + "=" + item.getAnswer());
        }
        return out;
    }

    /** Taps the answer that carries this tag (its button: the view itself or the first clickable parent). */
    public void tapAnswer(Object tag) throws Exception {
        View view = tagged(tag);
        if (view == null) throw new AssertionError("no view tagged " + tag + " on " + shown());
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        tap(view);
    }

    /** The texts of the dialog shown last (empty when none is shown). */
    public static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder out = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public View tagged(Object tag) {
        return shown().getView().findViewWithTag(tag);
    }

    public View byId(int id) {
        return shown().getView().findViewById(id);
    }

    public Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
    }

    public void tap(View view) throws Exception {
        view.performClick();
        FreshApp.settle();
    }

    /** The first shown view under root with this text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
