/*
 * Fills the streak screen once StreakTask returns its days: it writes the stored current streak
 * into the texts, fades out the loading animation and attaches the calendar adapter. All of these
 * views come from the StreakLayoutListener that created this callback.
 */
package endgame;

import android.view.View;

import com.norvotix.french6000.R;

import performance.CalendarAdapter;
import model.DayItem;
import app.progress.StreakTask;
import app.util.AppPreferences;

import java.util.ArrayList;

public class StreakLoadCallback implements StreakTask.StreakCallback {

    public final StreakLayoutListener listener;
    public final int columnWidth;

    public StreakLoadCallback(StreakLayoutListener listener, int columnWidth) {
        this.listener = listener;
        this.columnWidth = columnWidth;
    }

    @Override
    public void onResult(ArrayList<DayItem> days) {

        // A null context means the fragment is no longer attached, so the result is dropped.
        if (listener.fragment.getContext() != null) {

            // Read only after the task has returned, unlike the placeholder "0" set in
            // onViewCreated.
            int streakCount = AppPreferences.getBestStreakCurrent(listener.fragment.getContext());

            listener.streakTxt.setText(String.valueOf(streakCount));

            listener.streakDescTxt.setText(
                    listener.fragment.getResources().getString(
                            streakCount == 1 ? R.string.str_st_si : R.string.str_st_pl,
                            String.valueOf(streakCount)
                    )
            );

            listener.progressLottie.cancelAnimation();

            // The view is set to GONE when the fade ends, so it no longer takes space.
            listener.progressLottie.animate()
                    .alpha(0f)
                    .setDuration(350)
                    .withEndAction(() -> listener.progressLottie.setVisibility(View.GONE))
                    .start();

            CalendarAdapter adapter = new CalendarAdapter(
                    listener.fragment.getContext(),
                    days,
                    columnWidth,
                    true
            );

            listener.recyclerView.setAdapter(adapter);
            // Layout and scrolling are frozen once the adapter is attached.
            listener.recyclerView.suppressLayout(true);
        }
    }
}
