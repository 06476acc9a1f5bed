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
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.ClickHelper;
import events.GameEvent;

/**
 * The daily goal reached (screen 31): the goal in minutes, a share card, and on to the next
 * screen: the next game of an alphabet lesson, the end of a daily challenge, or the end screen 24
 * of a word or phrase lesson. Shown once a day.
 */
public class EndGameGoalFragment extends Fragment {
    public int appId;
    public int gameType;
    public boolean seeStats;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null && event.getType() == 4) {
            exitGame();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_goal, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitGame();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        if (context == null) {
            return;
        }
        appId = getActivity() instanceof wpActivity ? ((wpActivity) getActivity()).getAppId() : 1;
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", appId);
            gameType = getArguments().getInt("gameType", getActivity() instanceof wpActivity ? ((wpActivity) getActivity()).getGameType() : 1);
            seeStats = getArguments().getBoolean("seeStats", false);
        }
        // The goal screen comes once a day: the day is stored as soon as it shows.
        AppPreferences.setLastGoalTime(context);

        LottieAnimationView lottieView = view.findViewById(R.id.lottieView);
        TextView message = view.findViewById(R.id.messageTxt);
        LinearLayout shareBtn = view.findViewById(R.id.shareBtn);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);

        message.setText(getResources().getString(R.string.end_game_goal_message,
                String.valueOf(AppPreferences.getSettingsForCurrentUser(context).getGoalMinutes(context))));
        lottieView.setAnimation("bee_5v2.json");
        if (AppPreferences.isAppAnimationsEnabled(context)) {
            lottieView.playAnimation();
        } else {
            lottieView.setFrame(68);
        }

        new ClickHelper(shareBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                Fragment share = new ShareEndGameFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("GameID", 31);
                bundle.putInt("AppID", appId);
                share.setArguments(bundle);
                FragmentTransaction transaction = ((AbstractActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                        .replace(R.id.popup_menu_container, share).commitAllowingStateLoss();
                return false;
            }
        });

        new ClickHelper(continueBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                exitGame();
                return false;
            }
        });
    }

    /**
     * The alphabet lessons go on to their next game; the daily challenge ends (with the
     * statistics when asked for); a word or phrase lesson shows its end screen.
     */
    public final void exitGame() {
        Context context = getContext();
        if (context instanceof AbcActivity) {
            ((AbcActivity) context).advanceToNextGame(-1, 0L);
        } else if (context instanceof RulesActivity) {
            ((RulesActivity) context).advanceToNextGame(-1, 0L);
        } else if (context instanceof wpActivity) {
            if (gameType == 13) {
                ((wpActivity) context).finish();
                if (seeStats) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new NavigationEvent(36));
                        }
                    }, 150);
                }
            } else {
                ((wpActivity) context).openGame(appId, 24, -1, 1, true);
            }
        } else if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
