/*
 * Shows the rating prompt when hosted by a wpActivity. On creation it stores the current network
 * time as the moment the prompt was shown, and fills the message with a count taken from the
 * course totals. Yes marks the rating as done, logs it, opens the store listing and leaves. No and
 * releasing the back key only leave, and a GameEvent of type 4 leaves the same way. Leaving opens
 * fragment 23 rather than screen 24.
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
import app.progress.BeeEarnings;

/**
 * Asks for a rating after a completed subtopic (screen 33): "do you like the app?" with the
 * number of items learned. Yes opens the store listing and the prompt is not asked again; no
 * leaves it for later. Both go on to the game circle 23.
 */
public class EndGameRateFragment extends Fragment {
    /**
     * Set from the host activity only; exitGame here does not use it.
     */
    public int appId;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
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
        // Focus in touch mode routes the back key to this view; acting only on ACTION_UP means one
        // press leaves once.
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
        // Any other host leaves the layout unfilled, and exitGame then does nothing.
        if (!(getActivity() instanceof wpActivity)) {
            return;
        }
        final wpActivity activity = (wpActivity) getActivity();
        appId = activity.getAppId();
        // The time is stored as soon as the screen appears, before and whatever the user answers.
        AppPreferences.setEndGameRate(context, AppUtils.getNetworkTime());

        TextView message = view.findViewById(R.id.messageTxt);
        LinearLayout yesBtn = view.findViewById(R.id.yesBtn);
        LinearLayout noBtn = view.findViewById(R.id.noBtn);
        ((TextView) view.findViewById(R.id.yesTxt)).setText(R.string.button_yes);
        ((TextView) view.findViewById(R.id.noTxt)).setText(R.string.button_no);
        // Element 1 of the returned array is the number shown; a shorter array shows 0. For
        // example, {120, 45} shows "45" and {120} shows "0".
        int[] totals = new BeeEarnings().getCourseTotal(context, AppUtils.getLanguageId2(context));
        message.setText(getResources().getString(R.string.dialog_rate_app_title, String.valueOf(totals.length > 1 ? totals[1] : 0)));

        new ClickHelper(yesBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The rating state is saved before the store opens. "EndGame" is passed to
                // logRateApp as the source of the rating.
                AppPreferences.setRateAppState(context);
                activity.logRateApp("EndGame");
                AppUtils.openStoreListing(context);
                // Leaves in the same tap, without waiting for the store listing to close.
                exitGame();
                return false;
            }
        });

        new ClickHelper(noBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                exitGame();
                return false;
            }
        });
    }

    /**
     * Opens fragment 23 with 1 on the host; with any other host, nothing happens.
     */
    public final void exitGame() {
        if (getActivity() instanceof wpActivity) {
            ((wpActivity) getActivity()).openFragment(23, 1);
        }
    }
}
