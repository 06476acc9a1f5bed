package app.courses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvotix.activities.FreshApp;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;

import app.progress.BeeEarnings;
import app.progress.ProgressTask;
import app.progress.StreakTask;
import app.util.AppUtils;
import model.GameItem;

/**
 * A fresh install taken through the onboarding (English speaker,
 * French course) to the main screen, and the lessons a learner has played there.
 */
public final class Lessons {

    private Lessons() {
    }

    /** Onboarding as a beginner who skips the invitation and the paywall; the main screen it opens. */
    public static MainActivity mainScreen() throws Exception {
        FreshApp.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FreshApp.settle();
        FreshApp.toPlacementOffer(splash);
        FreshApp.tap(splash, R.id.beginnerButton);
        FreshApp.tap(splash, R.id.skip_button);
        FreshApp.tap(splash, R.id.skip_btn);
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        FreshApp.settle();
        return activity;
    }

    /** Opens a row of the More tab. */
    public static void openFromMore(MainActivity main, int row) throws Exception {
        main.selectMenu(R.id.dash_menu_more, -1, 0);
        FreshApp.settle();
        FreshApp.tap(main, main.getString(row));
    }

    /**
     * What a words lesson leaves when it ends, as the game screen hands it over (wpActivity): one
     * GameItem per answer saved by ProgressTask (the given words answered right in each game of the
     * data set's lesson), the lesson's five minutes added to the day (StreakTask) and its flower and
     * bees (the end screen, BeeEarnings).
     */
    public static void play(MainActivity activity, int... wordIds) throws Exception {
        int course = AppUtils.getLanguageId2(activity);
        ArrayList<GameItem> answers = new ArrayList<>();
        for (int game : new int[]{201, 202, 208, 209, 212, 213, 214, 216}) {
            for (int wordId : wordIds) {
                answers.add(new GameItem(2, 1, 1, game, game, wordId, "", 1, true));
            }
        }
        new ProgressTask(activity, course, answers, 8, 0, null).execute();
        new StreakTask().addDuration(activity, course, 5 * 60 * 1000L);
        new BeeEarnings().addEarnings(activity, 2, 1, wordIds.length);
        FreshApp.settle();
    }
}
