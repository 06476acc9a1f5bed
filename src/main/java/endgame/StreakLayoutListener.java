package endgame;

import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import app.progress.StreakTask;

/**
 * Starts streak loading once recyclerView has a measured width, then hands the result to
 * StreakLoadCallback.
 */
public class StreakLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final StreakEndGameFragment fragment;
    public final RecyclerView recyclerView;
    public final TextView streakTxt;
    public final TextView streakDescTxt;
    public final LottieAnimationView progressLottie;

    public StreakLayoutListener(StreakEndGameFragment fragment,
                                RecyclerView recyclerView,
                                TextView streakTxt,
                                TextView streakDescTxt,
                                LottieAnimationView progressLottie) {

        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.streakTxt = streakTxt;
        this.streakDescTxt = streakDescTxt;
        this.progressLottie = progressLottie;
    }

    @Override
    public void onGlobalLayout() {

        // Removed first so later layouts, including those the adapter triggers, do not start
        // another load.
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Seven day columns. For example, 1080 px gives 154 px, with the remainder dropped.
        int columnWidth = recyclerView.getMeasuredWidth() / 7;

        StreakTask task = new StreakTask(fragment.getContext());

        task.setCallback(new StreakLoadCallback(this, columnWidth));

        // The whole range (false): that run also stores the current streak, today's lesson in it,
        // which StreakLoadCallback reads; the week alone (true) leaves the stored count as it was.
        task.execute(false);
    }
}
