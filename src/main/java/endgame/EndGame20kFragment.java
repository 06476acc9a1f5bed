/*
 * Shows the end-of-game screen that reports the bee total from the current course's earnings and
 * offers a yes or a no choice. On first creation with animations enabled, the animation, text and
 * buttons start hidden. A FlowersLayoutListener then waits for layout and plays a full-screen
 * flower animation that later reveals them. Otherwise the in-layout animation simply plays. The no
 * button, the back key and a type-4 GameEvent all go through exitGame. The yes button goes through
 * goBack and then posts a NavigationEvent. Both methods pick their action from appId, gameType and
 * the class of the host activity.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.GameEvent;

import app.model4.NavigationEvent;

import app.progress.BeeEarnings;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class EndGame20kFragment extends Fragment {
    /**
     * Read from the "AppID" argument, falling back to 2 when the key is missing. It stays 0 when
     * the fragment has no arguments at all. A value of 1 selects the AbcActivity/RulesActivity
     * branches of goBack and exitGame, and any other value selects the wpActivity branch.
     */
    public int appId;
    public int gameType;

    /**
     * Delivered on the main thread, and only while registered between onStart and onStop. Type 4
     * is handled exactly like the back key, and every other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event == null) return;
        switch (event.getType()) {
            case 4:
                exitGame();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_20k_flowers, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            //listening back button events for closing fragment
            getView().setFocusableInTouchMode(true);
            // The view must be focusable and hold focus, or its key listener never receives the
            // back key.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is acted on, so one press of back triggers exitGame once
                    // rather than on both down and up.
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
    public void onStart() {
        super.onStart();
        // The isRegistered guard avoids registering twice, which EventBus rejects with an
        // exception, when onStart runs again on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a context nothing is bound, so the buttons stay without listeners.
        if (getContext() == null)
            return;

        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            gameType = getArguments().getInt("gameType");
        }

        final RelativeLayout container = view.findViewById(R.id.parentView);
        final LottieAnimationView animationView = view.findViewById(R.id.animationLottie);
        final View textContainer = view.findViewById(R.id.textContainer);
        TextView message = view.findViewById(R.id.messageTxt);
        final LinearLayout noBtn = view.findViewById(R.id.noBtn);
        final LinearLayout yesBtn = view.findViewById(R.id.yesBtn);

        // Only the first element of the earnings array is used, and it fills the placeholder of
        // the message string.
        int beesCount = new BeeEarnings().getCurrentCourseEarnings(getContext())[0];

        message.setText(getResources().getString(R.string.eg_20k_m, String.valueOf(beesCount)));
        new ClickHelper(noBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                exitGame();
                return false;
            }
        });

        new ClickHelper(yesBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // goBack runs first. The NavigationEvent below is posted 500 ms later through a
                // Handler on the main thread, so it arrives after the exit or removal has already
                // been requested.
                goBack();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new NavigationEvent(3));
                    }
                }, 500);
                return false;
            }
        });

        // The intro animation runs only on first creation, not when state is restored, and only
        // when the animation preference is on. In every other case the else branch just plays the
        // in-layout animation with all views left visible.
        if (savedInstanceState == null && AppPreferences.isAnimationEnabled(getContext())) {
            // The info overlay appears while the stored count is below 3. FlowersClickListener is
            // the only code here that raises it, so after three taps on the flower the overlay
            // stops appearing.
            if (AppPreferences.getEndGameInfoCount(getContext()) < 3) {
                LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                if (inflater != null) {
                    RelativeLayout dialogContainer = new RelativeLayout(getContext());
                    dialogContainer.setId(R.id.fullScreenDialog);
                    // The overlay spans the full width, wraps its height and is pinned to the
                    // bottom. It carries the id fullScreenDialog so the flower listeners can find
                    // it and remove it.
                    container.addView(dialogContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialogContainer.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    dialogContainer.setLayoutParams(layoutParams);
                    inflater.inflate(R.layout.end_game_info_dialog, dialogContainer, true);
                }
            }

            // These stay invisible until FlowersAnimatorListener or FlowersClickListener sets them
            // visible and reveals them.
            animationView.setVisibility(View.INVISIBLE);
            textContainer.setVisibility(View.INVISIBLE);
            noBtn.setVisibility(View.INVISIBLE);
            yesBtn.setVisibility(View.INVISIBLE);

            final int orientation = getResources().getConfiguration().orientation;

            // The listener needs measured sizes and positions, so it waits for the next global
            // layout and removes itself on its first call.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new FlowersLayoutListener(this, container, animationView, orientation, textContainer, noBtn, yesBtn));
        } else
            animationView.playAnimation();
    }

    /**
     * With appId 1, an AbcActivity host is exited only when gameType is 1. Otherwise a
     * RulesActivity host is exited. Any other host just has this fragment removed. With any other
     * appId, a wpActivity host is exited, else the fragment is removed.
     */
    public final void goBack() {
        if (appId == 1) {
            if (gameType == 1 && getContext() instanceof AbcActivity)
                ((AbcActivity) getContext()).exitActivity();
            else if (getContext() instanceof RulesActivity)
                ((RulesActivity) getContext()).exitActivity();
            else
                AppUtils.removeFragment((FragmentActivity) getContext(), this);
        } else if (getContext() instanceof wpActivity)
            ((wpActivity) getContext()).exitActivity();
        else
            AppUtils.removeFragment((FragmentActivity) getContext(), this);
    }

    /**
     * Uses the same branching as goBack, but it advances the Abc or Rules host to the next game
     * with arguments -1 and 0, or opens fragment 23 on a wpActivity host. Any other host has the
     * fragment removed.
     */
    public final void exitGame() {
        if (appId == 1) {
            if (gameType == 1 && getContext() instanceof AbcActivity)
                ((AbcActivity) getContext()).advanceToNextGame(-1, 0L);
            else if (getContext() instanceof RulesActivity)
                ((RulesActivity) getContext()).advanceToNextGame(-1, 0L);
            else
                AppUtils.removeFragment((FragmentActivity) getContext(), this);
        } else if (getContext() instanceof wpActivity)
            ((wpActivity) getContext()).openFragment(23, 1);
        else
            AppUtils.removeFragment((FragmentActivity) getContext(), this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing extra is saved, because appId and gameType are read again from the arguments in
        // onViewCreated.
        super.onSaveInstanceState(outState);
    }
}
