/*
 * Shows the end-of-game streak screen: a streak count and a one-week calendar that load after the
 * first layout, plus share and continue buttons. onViewCreated reads the arguments, starts a
 * loading animation and registers a StreakLayoutListener. That listener starts StreakTask and
 * passes the days to StreakLoadCallback, which fills in the texts and the adapter. Continue, the
 * back key and a GameEvent of type 4 all end in exitGame, which picks the next screen from appId,
 * gameType, showGoal and seeStats. The share button swaps in ShareEndGameFragment with GameID 30
 * over the popup container.
 */
package endgame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.SpeedyLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.GameEvent;
import app.model4.NavigationEvent;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ClickHelper;

/*
 * Fragment displayed at the end of a streak game.
 *
 * Initializes the calendar view with streak progress,
 * handles sharing behavior, and controls navigation
 * based on game type and context.
 */

public class StreakEndGameFragment extends Fragment {

    /*
     * Application identifier.
     * Used when resolving navigation targets.
     */
    public int appId;

    /*
     * Whether the goal screen is opened on exit.
     */
    public boolean showGoal;

    /*
     * Statistics visibility flag.
     * Passed via arguments from previous screen.
     */
    public boolean seeStats;

    /*
     * Identifier of the game type.
     * Required for correct navigation after exit.
     */
    public int gameType;

    /*
     * Receives global game events.
     *
     * Event type 4 exits the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent gameEvent) {
        if (gameEvent != null) {
            switch (gameEvent.getType()) {
                case 4:
                    exitGame();
            }
        }
    }

    /*
     * Ensures focus is bound to this Fragment
     * to properly intercept hardware back key events.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view needs focus, or its key listener never sees the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release counts, so a single back press calls exitGame once.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitGame();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /*
     * Registers EventBus listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onStart can run again after onStop, and EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /*
     * Unregisters EventBus listener.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /*
     * Creates and sets the root layout for this Fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_streak, container, false);
    }

    /*
     * Saves Fragment state between configuration changes.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * Initializes UI components and streak progress display.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        if (context != null) {

            // Arguments are read only when a context exists; otherwise the fields keep their
            // defaults (appId and gameType 0, both flags false).
            if (getArguments() != null) {
                appId = getArguments().getInt("AppID", 2);
                // No default is given, so a missing "gameType" reads as 0, which matches neither 1
                // nor 13 in exitGame.
                gameType = getArguments().getInt("gameType");
                showGoal = getArguments().getBoolean("showGoal", false);
                seeStats = getArguments().getBoolean("seeStats", false);
            }

            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            LottieAnimationView lottieView = view.findViewById(R.id.lottieView);
            LinearLayout shareBtn = view.findViewById(R.id.shareBtn);
            LinearLayout continueBtn = view.findViewById(R.id.continueBtn);
            TextView streakTxt = view.findViewById(R.id.streakTxt);
            TextView streakDescTxt = view.findViewById(R.id.streakDescTxt);

            LottieAnimationView progressLottie = view.findViewById(R.id.progressLottie);

            // The loading animation plays and fades in over 350 ms; StreakLoadCallback later
            // cancels it and fades it out over the same time.
            progressLottie.setAnimation("pizza_loading.json");
            progressLottie.playAnimation();

            progressLottie.setVisibility(View.VISIBLE);

            progressLottie.animate()
                    .alpha(1f)
                    .setDuration(350)
                    .start();

            recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(getContext(), SpeedyLinearLayoutManager.HORIZONTAL, false));

            // Plural text with "0" stands in until the callback writes the real count.
            streakDescTxt.setText(getResources().getString(R.string.str_st_pl, "0"));

            // With app animations disabled, the badge is shown still at frame 3 instead of
            // playing.
            if (AppPreferences.isAppAnimationsEnabled(getContext())) {
                lottieView.playAnimation();
            } else {
                lottieView.setFrame(3);
            }

            // Loading waits for the first global layout because the listener needs the list's
            // measured width to size the seven day columns.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new StreakLayoutListener(this, recyclerView, streakTxt, streakDescTxt, progressLottie)
            );

            new ClickHelper(shareBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    Fragment showFragment = new ShareEndGameFragment();
                    Bundle bundle = new Bundle();
                    // Only GameID is passed, so the share screen falls back to AppID 2 and
                    // SubtopicID 0 and shows the streak card.
                    bundle.putInt("GameID", 30);
                    showFragment.setArguments(bundle);
                    // The hosting context must be an AbstractActivity, or this cast throws.
                    FragmentTransaction transaction = ((AbstractActivity) getContext()).getSupportFragmentManager().beginTransaction();
                    // replace puts the share screen into popup_menu_container; the state-loss
                    // commit still goes through after the activity has saved its state.
                    transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).replace(R.id.popup_menu_container, showFragment).commitAllowingStateLoss();
                    return false;
                }
            });

            new ClickHelper(continueBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    //directly exit screen
                    exitViaKey(StreakEndGameFragment.this);
                    return false;
                }
            });
        }
    }

    /*
     * Exits current game based on context and game type.
     *
     * - Triggers next game transition
     * - Opens goal screen if required
     * - Handles fallback navigation
     */
    public final void exitGame() {
        // Worked case: appId 2, gameType 13, showGoal false and seeStats true finish the
        // wpActivity, then post NavigationEvent 36 after 150 ms.
        if (appId == 1) {
            if (gameType == 1) {
                // For gameType 1, both AbcActivity and RulesActivity advance with the same
                // arguments; any other host gets AppUtils.showFragmentWithAnimation with this
                // fragment.
                if (getContext() instanceof AbcActivity) {
                    ((AbcActivity) getContext()).advanceToNextGame(-1, 0L);
                } else if (getContext() instanceof RulesActivity) {
                    ((RulesActivity) getContext()).advanceToNextGame(-1, 0L);
                } else {
                    AppUtils.showFragmentWithAnimation((FragmentActivity) getContext(), StreakEndGameFragment.this);
                }
            } else {
                // Other game types under appId 1 advance only inside RulesActivity.
                if (getContext() instanceof RulesActivity) {
                    ((RulesActivity) getContext()).advanceToNextGame(-1, 0L);
                } else {
                    AppUtils.showFragmentWithAnimation((FragmentActivity) getContext(), StreakEndGameFragment.this);
                }
            }
        } else {
            // gameType 13 outside a wpActivity just finishes whatever Activity hosts the fragment.
            if (gameType == 13) {

                if (getContext() instanceof wpActivity) {

                    // With showGoal set, seeStats is passed in a bundle to the screen opened with
                    // id 31 instead of being acted on here.
                    if (showGoal) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("seeStats", seeStats);
                        ((wpActivity) getContext()).openNewFragment(appId, 31, -1, 1, true, bundle);
                    } else {
                        ((wpActivity) getContext()).finish();

                        // The event is posted through a Handler on the current thread's looper,
                        // 150 ms after finish is called.
                        if (seeStats) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new NavigationEvent(36));
                                }
                            }, 150);
                        }
                    }

                } else if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            } else {
                // For apps other than 1, every other game type opens game 24 when the host is a
                // wpActivity.
                if (getContext() instanceof wpActivity) {
                    ((wpActivity) getContext()).openGame(appId, 24, -1, 1, true);
                } else {
                    AppUtils.showFragmentWithAnimation((FragmentActivity) getContext(), StreakEndGameFragment.this);
                }
            }
        }
    }

    /*
     * Static wrapper around exitGame().
     */
    public static void exitViaKey(StreakEndGameFragment streakEndGameFragment) {
        streakEndGameFragment.exitGame();
    }
}
