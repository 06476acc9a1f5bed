/*
 * Shows the end-of-round screen for the alphabet game. On first creation it takes the results from
 * the hosting activity and sums their progress. It records any flowers and bees earned, writes the
 * round's progress and logs the screen, then starts the end-game animation. On recreation it
 * restores only that progress sum from the bundle and replays the animation silently. Replay and
 * continue act through the hosting activity and are guarded by the shared clickEnabled flag, and
 * tapping the background skips the full-screen animation.
 */
package alphabet.exercise;

import app.dialog.DelayedProgressDialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.animations.EndGameCircleStar;
import com.google.firebase.perf.metrics.Trace;

import app.dashboard3.BaseSignInActivity;
import app.progress.BeeEarnings;
import app.progress.ProgressWriter;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ScreenTracker;
import app.animation.FadeAnimator;
import com.google.firebase.perf.FirebasePerformance;
import app.game.WordResult;

import java.util.ArrayList;

public class AlphabetEndGameFragment extends AbcGameFragment {

    public View rootView;
    public Context context;
    /**
     * Created anew on each view creation but nulled when state is restored, so onSaveInstanceState
     * dismisses it only for a view built from scratch.
     */
    public DelayedProgressDialog dialog;

    /**
     * Filled from abcActivity.getGameResults() only on first creation and never saved, so after
     * recreation it stays empty and the restored progress stands in for it.
     */
    public ArrayList<WordResult> scoreItems = new ArrayList<>();
    /**
     * Sum of getProgress() over all results, e.g. results of 0.5, 1 and 1 give 2.5; saved and
     * restored under "temp_newProgress_end".
     */
    public float progress = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_abc_end_game, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace spans the base setup and the whole binding, and is stopped only after
        // bindViews returns.
        Trace traceEndGame = FirebasePerformance.startTrace("AbcEndGame");
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        dialog = new DelayedProgressDialog();

        if (savedInstanceState != null) {
            dialog = null;
            progress = savedInstanceState.getFloat("temp_newProgress_end");
        } else {
            scoreItems = abcActivity.getGameResults();
        }

        bindViews(savedInstanceState);

        traceEndGame.stop();
    }

    public void bindViews(Bundle savedInstanceState) {

        RelativeLayout parentContainer = rootView.findViewById(R.id.parentContainer);
        EndGameCircleStar progressBar = rootView.findViewById(R.id.circleStar);
        LottieAnimationView beeAnimation = rootView.findViewById(R.id.beeEmoImage);
        LinearLayout beeVirtualCurrency = rootView.findViewById(R.id.bee_btn);
        LinearLayout flowerVirtualCurrency = rootView.findViewById(R.id.flowers_btn);
        TextView beesTxt = rootView.findViewById(R.id.bees_count_txt);
        TextView flowerTxt = rootView.findViewById(R.id.flowers_count_txt);
        RelativeLayout bottomViews = rootView.findViewById(R.id.bottomViews);
        LinearLayout buttonsContainer = rootView.findViewById(R.id.buttonsContainer);
        LinearLayout replayBtn = rootView.findViewById(R.id.replayBtn);
        LinearLayout continueBtn = rootView.findViewById(R.id.continueBtn);

        if (savedInstanceState == null) {

            // Reset before summing so that a second call cannot add onto an earlier total.
            progress = 0;
            for (int i=0; i< scoreItems.size(); i++) {
                progress += scoreItems.get(i).getProgress();
            }

            // Earnings are recorded only when at least one count is positive, and the analytics
            // call receives only the flower count, only when the host is a BaseSignInActivity.
            if (abcActivity.getFlowers() > 0 || abcActivity.getBees() > 0) {
                BeeEarnings beeEarnings = new BeeEarnings();
                beeEarnings.addEarnings(context, 1, abcActivity.getFlowers(), abcActivity.getBees());
                if (context instanceof BaseSignInActivity) {
                    ((BaseSignInActivity)context).logEarnVirtualCurrency(abcActivity.getFlowers());
                }
            }

            // Progress writing and screen logging happen only without saved state, so a recreated
            // view does not repeat them.
            ProgressWriter progressWriter = new ProgressWriter();
            progressWriter.startDefault(context, scoreItems, progress);
            ScreenTracker screenTracker = new ScreenTracker();
            screenTracker.setScreenName(getActivity(), "End Game - Alphabet ABC");
        }

        // Set in both branches before the animation starts, so the circle always reflects the
        // current sum.
        progressBar.setProgress(progress);

        if (savedInstanceState == null) {
            // On first display the circle, bottom area and buttons start hidden and are handed to
            // showEndGameAnimation with the current sound setting. The cast requires the host to
            // be an AbstractActivity.
            progressBar.setVisibility(View.INVISIBLE);
            bottomViews.setVisibility(View.INVISIBLE);
            buttonsContainer.setVisibility(View.INVISIBLE);
            ((AbstractActivity) context).showEndGameAnimation(parentContainer, beeAnimation, progress, soundEnabled, progressBar, bottomViews, null, buttonsContainer);
            if (!soundEnabled) {
                progressBar.showProgress(false);
            }
        } else {
            ((AbstractActivity) context).showEndGameAnimation(parentContainer, beeAnimation, progress, false, progressBar, bottomViews, null, buttonsContainer);
            progressBar.showProgress(false);
        }

        // The bee counter is shown as "+n" only when bees are positive and
        // AppUtils.areLanguagesSimilar returns false; otherwise its whole button is removed from
        // the layout.
        if (abcActivity.getBees() > 0 && !AppUtils.areLanguagesSimilar(context)) {
            beesTxt.setText("+" + abcActivity.getBees());
        } else {
            beeVirtualCurrency.setVisibility(View.GONE);
        }

        if (abcActivity.getFlowers() <= 0) {
            flowerVirtualCurrency.setVisibility(View.GONE);
        } else {
            flowerTxt.setText("+" + abcActivity.getFlowers());
        }

        // Each button clears clickEnabled before acting, so after one tap on either button,
        // further taps on both are ignored; the listener returns false either way.
        new ClickHelper(replayBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {
                    clickEnabled = false;
                    abcActivity.resetState();
                }
                return false;
            }
        });

        new ClickHelper(continueBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {
                    clickEnabled = false;
                    // Passes -1 and 0L to advanceToNextGame.
                    abcActivity.advanceToNextGame(-1, 0L);
                }
                return false;
            }
        });

        parentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap does nothing unless the full-screen animation view is still present;
                // because its parent is removed below, a second tap finds nothing.
                LottieAnimationView animationView = rootView.findViewById(R.id.fullScreenAnimationView);
                if (animationView != null) {
                    // Skipping bumps a stored skip counter, continues the bee animation from the
                    // full-screen animation's current progress, and fades in the bottom area and
                    // buttons over 350 ms.
                    AppPreferences.incrementSkipEndGameAnimation(context);
                    beeAnimation.setVisibility(View.VISIBLE);
                    beeAnimation.setProgress(animationView.getProgress());
                    beeAnimation.playAnimation();
                    parentContainer.removeView((View) animationView.getParent());
                    progressBar.showProgress(false);
                    bottomViews.setVisibility(View.VISIBLE);
                    buttonsContainer.setVisibility(View.VISIBLE);
                    new FadeAnimator().fadeIn(bottomViews, 350L, 0L);
                    new FadeAnimator().fadeIn(buttonsContainer, 350L, 0L);
                    // The full-screen dialog layout is removed too when it exists, leaving only
                    // the summary views.
                    RelativeLayout layout = parentContainer.findViewById(R.id.fullScreenDialog);
                    if (layout != null) {
                        parentContainer.removeView(layout);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dialog != null) { dialog.dismiss(); }
        // Only the progress sum survives recreation; results and earnings are not saved.
        outState.putFloat("temp_newProgress_end", progress);
    }
}
