/*
 * An end-of-game screen for a word list. On first creation it fades in the bee image, message,
 * question and buttons one after another and credits the bees passed in the "localBees" argument
 * through BeeEarnings. The system back key and the back button both post a GameEvent with code 1
 * on the default EventBus, while the learn button asks the hosting wpActivity to reset and reload.
 * A Firebase Performance trace spans the view setup.
 */
package app.calvotix;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import app.animation.FadeAnimator;
import app.game.quiz.WordListFragment;
import events.GameEvent;
import app.progress.BeeEarnings;
import app.util.ClickHelper;

public class FavoriteEndGameFragment extends WordListFragment {

    /**
     * Bee count read from the "localBees" argument; it stays 0 when the fragment has no arguments.
     */
    private int bees;

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // A view gets key events only while it has focus, so it is made focusable and focused
            // before the back-key listener is attached.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP posts one event per back press instead of one for
                    // the down and one for the up, and returning true consumes the press so the
                    // default back handling does not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(appId, gameId, 1));
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_end_game_vocabulary, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No state of its own is saved: bees is read again from the arguments, and the restore
        // path skips the animations and the earnings.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace starts before the superclass setup so that setup is timed too, and it is
        // stopped at the very end of this method.
        final Trace myTrace = FirebasePerformance.startTrace("EndGameFragmentFavorite");
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            bees = getArguments().getInt("localBees", 0);
        }

        LottieAnimationView beeImage = view.findViewById(R.id.beeEmoImage);
        TextView message = view.findViewById(R.id.messageTxt);
        TextView question = view.findViewById(R.id.questionTxt);
        LinearLayout buttonsContainer = view.findViewById(R.id.buttonsContainer);
        LinearLayout backButton = view.findViewById(R.id.backBtn);
        LinearLayout learnButton = view.findViewById(R.id.learnBtn);

        // savedInstanceState is null only on first creation, so a recreated view, for example
        // after rotation, neither replays the fades nor credits the same bees a second time.
        if (savedInstanceState == null) {
            // The last argument grows by 250 on each call (250, 500, 750, 1000), staggering the
            // four elements in top-to-bottom order.
            new FadeAnimator().fadeIn(beeImage, 250, 250);
            new FadeAnimator().fadeIn(message, 250, 500);
            new FadeAnimator().fadeIn(question, 250, 750);
            new FadeAnimator().fadeIn(buttonsContainer, 250, 1000);

            // A count of zero or less records no earnings.
            if (bees > 0) {
                BeeEarnings beeEarnings = new BeeEarnings();
                beeEarnings.addEarnings(getActivity(), appId, 0, bees);
            }
        }

        new ClickHelper(backButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(appId, gameId, 1));
                return false;
            }
        });

        // The learn button casts the activity held in activityRef to wpActivity, so this screen
        // must be hosted by one.
        new ClickHelper(learnButton, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                ((wpActivity) activityRef.get()).resetAndReload();
                return false;
            }
        });
        myTrace.stop();
    }

}
