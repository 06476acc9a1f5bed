/*
 * Shows the invite screen when hosted by a wpActivity; with any other host, the inflated view is
 * left unfilled. On creation it marks the invite as used for the session and relabels the shared
 * two-button layout as invite and continue. Both buttons, releasing the back key, and a GameEvent
 * of type 4 lead to exitGame, which opens screen 24 for the app. The invite button also turns the
 * invite preference off and starts the app's share flow before moving on.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.util.AppPreferences;
import app.util.ClickHelper;
import events.GameEvent;
import util.AppUtils;

/**
 * Invites friends once per app session to users with a subscription (screen 32): share the app,
 * or go on to the end screen 24. Sharing once is enough: the screen is not offered again.
 */
public class EndGameInviteFragment extends Fragment {
    /**
     * Taken only from the host activity; this screen does not read arguments.
     */
    public int appId;

    /**
     * A type 4 event leaves the screen exactly as the continue button does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null && event.getType() == 4) {
            exitGame();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same two-button layout serves the levels and rate screens; the labels and message
        // are set in onViewCreated.
        return inflater.inflate(R.layout.fragment_end_game_buttons, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // repeated onStart from failing.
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
        // Focus in touch mode routes the back key to this view. Reacting only on ACTION_UP means
        // one press leaves once.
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
        // For any other host, the view keeps its inflated defaults and exitGame also does nothing.
        if (!(getActivity() instanceof wpActivity)) {
            return;
        }
        final wpActivity activity = (wpActivity) getActivity();
        appId = activity.getAppId();
        // Offered once per app session.
        AppPreferences.setEndGameInviteSession(context, false);

        TextView message = view.findViewById(R.id.messageTxt);
        LinearLayout inviteBtn = view.findViewById(R.id.yesBtn);
        LinearLayout laterBtn = view.findViewById(R.id.noBtn);
        ((TextView) view.findViewById(R.id.yesTxt)).setText(R.string.str_in_ti);
        ((TextView) view.findViewById(R.id.noTxt)).setText(R.string.end_game_continue_btn);
        message.setText(R.string.end_game_invite_message);

        new ClickHelper(inviteBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The preference is cleared before the share flow starts, so it stays cleared
                // whatever happens inside that flow.
                AppPreferences.setEndGameInvite(context, false);
                AppUtils.shareApp(activity);
                // exitGame runs in the same tap, so screen 24 opens without waiting for any result
                // from sharing.
                exitGame();
                return false;
            }
        });

        new ClickHelper(laterBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                exitGame();
                return false;
            }
        });
    }

    /**
     * Does nothing when the host is not a wpActivity, so the back key and skip events are then
     * consumed without effect.
     */
    public final void exitGame() {
        if (getActivity() instanceof wpActivity) {
            ((wpActivity) getActivity()).openGame(appId, 24, -1, 1, true);
        }
    }
}
