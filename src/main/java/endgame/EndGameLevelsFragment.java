/*
 * Shows the end-of-lesson screen for the levels still locked, when hosted by a wpActivity.
 * onViewCreated resolves the app id, asks AppUtils how many items remain for the host's app,
 * subject and language, and puts that number into the message. Both buttons, releasing the back
 * key, and a GameEvent of type 4 call exitGame, which opens screen 24. The unlock button also
 * posts navigation event 3 half a second later. The fragment listens on the bus only between
 * onStart and onStop.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model4.NavigationEvent;
import app.util.ClickHelper;
import events.GameEvent;
import util.AppUtils;

/**
 * Shown at the end of a vocabulary lesson to users without a subscription (screen 27): how many
 * items of the level are still waiting. Both buttons go on to the end screen 24, which saves the
 * lesson; Unlock also opens the store to unlock all levels (on the main screen, behind the lesson).
 */
public class EndGameLevelsFragment extends Fragment {
    /**
     * Set in onViewCreated and used by exitGame; it stays 0 if the host is not a wpActivity,
     * though exitGame then does nothing anyway.
     */
    public int appId;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        // A skip event leaves the screen the same way as the continue button.
        if (event != null && event.getType() == 4) {
            exitGame();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_buttons, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, so the check keeps a repeated
        // onStart from failing.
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
        // Focus in touch mode lets this view receive the back key; acting only on ACTION_UP gives
        // one exitGame call per press.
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
        // Any other host leaves the layout unfilled.
        if (!(getActivity() instanceof wpActivity)) {
            return;
        }
        final wpActivity activity = (wpActivity) getActivity();
        // An AppID argument takes priority. The activity's app id fills in when there are no
        // arguments or the key is missing.
        appId = getArguments() != null ? getArguments().getInt("AppID", activity.getAppId()) : activity.getAppId();

        ImageView icon = view.findViewById(R.id.iconImg);
        TextView message = view.findViewById(R.id.messageTxt);
        LinearLayout unlockBtn = view.findViewById(R.id.yesBtn);
        LinearLayout laterBtn = view.findViewById(R.id.noBtn);
        ((TextView) view.findViewById(R.id.yesTxt)).setText(R.string.dialog_dashboard_locked_positive_btn);
        ((TextView) view.findViewById(R.id.noTxt)).setText(R.string.end_game_continue_btn);

        icon.setImageResource(R.drawable.exit_button_image);
        // The count depends on the app id resolved above plus the host's subject and language. It
        // is inserted into the message as plain digits, so 12 remaining shows as "12".
        int remaining = AppUtils.getRemainingCount(context, appId, activity.getSubjectId(), activity.getLanguageCode());
        message.setText(getResources().getString(R.string.end_game_levels_message, String.valueOf(remaining)));

        new ClickHelper(unlockBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // exitGame runs first and opens screen 24. Event 3 is posted 500 ms later through
                // a main-thread Handler, so it reaches the bus only after the switch to screen 24
                // has been requested.
                exitGame();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new NavigationEvent(3));
                    }
                }, 500);
                return false;
            }
        });

        new ClickHelper(laterBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Continue only leaves; it posts no navigation event.
                exitGame();
                return false;
            }
        });
    }

    /**
     * Opens screen 24 for appId; with a host that is not a wpActivity, nothing happens.
     */
    public final void exitGame() {
        if (getActivity() instanceof wpActivity) {
            ((wpActivity) getActivity()).openGame(appId, 24, -1, 1, true);
        }
    }
}
