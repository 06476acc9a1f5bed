package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NPSActivityTest {

    /**
     * The survey: the score page asks how likely the learner is to recommend the app; pick a score
     * on the 0-10 row, go on, decline to write feedback; the screen closes with the score as its result.
     */
    @Test
    public void surveyReturnsTheScore() {
        NPSActivity activity = scoreNine();
        java.util.ArrayList<View> question = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(question, "How likely are you to recommend this app", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, question.size());
        activity.findViewById(R.id.nps_no_thanks).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(9, Shadows.shadowOf(activity).getResultCode());
    }

    /** Scores 9 on the survey's 0-10 row as a user does, and goes on. */
    static NPSActivity scoreNine() {
        NPSActivity activity = Robolectric.buildActivity(NPSActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView grid = activity.findViewById(R.id.nps_grid_list);
        View nine = grid.getChildAt(9);
        float x = nine.getLeft() + nine.getWidth() / 2f, y = nine.getTop() + nine.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.nps_next_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Scores 9, gives a suggestion, sends it and closes the thanks page. */
    static NPSActivity answerNineWithASuggestion() {
        NPSActivity activity = scoreNine();
        activity.findViewById(R.id.nps_give_suggestions).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.nps_next_button).performClick();
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (androidx.fragment.app.Fragment page : activity.getSupportFragmentManager().findFragmentByTag("nps_host_fragment").getChildFragmentManager().getFragments()) {
            if (page instanceof nps.screens.NpsThirdFragment) page.getView().findViewById(R.id.nps_close_button).performClick();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
