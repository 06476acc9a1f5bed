/*
 * Shows the completion screen for a finished subtopic: a full progress star, the subtopic's icon
 * scaled for the device class, and share and continue buttons. The subtopic id comes from the
 * arguments, while appId and activityRef are inherited from WordListFragment. Continue opens
 * fragment 33 or 23 depending on AppUtils.shouldShowRating. The back key and a GameEvent of type 4
 * call startNextGame, which opens game 24 instead. Share swaps in ShareEndGameFragment with GameID
 * 29 and the same app and subtopic ids.
 */
package endgame;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.animations.EndGameCircleStar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.game.quiz.WordListFragment;
import androidx.core.content.ContextCompat;
import events.GameEvent;
import util.AppUtils;
import app.util.ClickHelper;

public class SubtopicEndGameFragment extends WordListFragment {

    /**
     * Set in onViewCreated and used by getSubtopicIcon and the click listeners, so both depend on
     * onViewCreated having run with a non-null context.
     */
    public Context context;
    public int subtopicId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_subtopic, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent gameEvent) {
        if (gameEvent != null) {
            switch (gameEvent.getType()) {
                case 4:
                    // Type 4 goes straight to the next game, skipping the rating check the
                    // continue button makes.
                    startNextGame();
            }
        }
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
                    // Back acts on key release only and is consumed, so one press opens the next
                    // game once.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        startNextGame();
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
        // Guarded because onStart may run again after onStop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();

        if (context != null) {

            EndGameCircleStar circleStar = view.findViewById(R.id.circleStar);
            ImageView subTopicIcon = view.findViewById(R.id.subtopicIconImg);
            LinearLayout shareBtn = view.findViewById(R.id.shareBtn);
            LinearLayout continueBtn = view.findViewById(R.id.continueBtn);

            // The share button is shown only when AppUtils.getSdkVersionValue returns a non-zero
            // value.
            shareBtn.setVisibility(AppUtils.getSdkVersionValue(context) != 0 ? View.VISIBLE : View.GONE);

            if (getArguments() != null) {
                // A missing id falls back to 0, so the icon lookup then uses subtopic 0.
                subtopicId = getArguments().getInt("SubtopicID", 0);
            }

            circleStar.setProgress(1);
            circleStar.showProgress(false);

            // For example, appId 3 with subtopic 7 resolves "d_ph_sub_7"; an appId other than 2 or
            // 3 shows the transparent placeholder.
            int iconRes = getSubtopicIcon(appId, subtopicId);
            subTopicIcon.setImageResource(iconRes);

            Drawable drawable = ContextCompat.getDrawable(context, iconRes);

            // The view is resized only when the drawable loads; otherwise it keeps its layout
            // size.
            if (drawable != null) {

                int originalWidth = drawable.getIntrinsicWidth();
                int originalHeight = drawable.getIntrinsicHeight();

                // Tablet resources (integer 1) scale by 1.75 and others by 1.25, so an 80 px icon
                // becomes 140 px or 100 px; the int cast drops fractions, so 81 px at 1.25 gives
                // 101.
                float scale = getResources().getInteger(R.integer.tablete) == 1 ? 1.75f : 1.25f;

                ViewGroup.LayoutParams params = subTopicIcon.getLayoutParams();

                params.width = (int) (originalWidth * scale);
                params.height = (int) (originalHeight * scale);

                subTopicIcon.setLayoutParams(params);
            }

            new ClickHelper(shareBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    Fragment showFragment = new ShareEndGameFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("GameID", 29);
                    bundle.putInt("SubtopicID", subtopicId);
                    bundle.putInt("AppID", appId);
                    showFragment.setArguments(bundle);

                    // The host context must be an AbstractActivity for this cast.
                    FragmentTransaction transaction = ((AbstractActivity) context).getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom).replace(R.id.popup_menu_container, showFragment).commitAllowingStateLoss();
                    return false;
                }
            });

            new ClickHelper(continueBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Both targets open with second argument 1 on the activity held by
                    // activityRef, which must be a wpActivity.
                    if (AppUtils.shouldShowRating(context)) {
                        ((wpActivity) activityRef.get()).openFragment(33, 1);
                    } else {
                        ((wpActivity) activityRef.get()).openFragment(23, 1);
                    }
                    return false;
                }
            });
        }
    }

    // Resolves the subtopic icon drawable by its resource name
    public final int getSubtopicIcon(int appID, int topicID) {
        switch (appID) {
            case 2:
                return AppUtils.getDrawableId(context, "d_words_sub_" + topicID);

            case 3:
                return AppUtils.getDrawableId(context, "d_ph_sub_" + topicID);

            default:
                return R.drawable.item_transparency;
        }
    }

    public final void startNextGame() {
        // Opens game 24 with -1, 1 and true, the same call StreakEndGameFragment makes for games
        // other than 13.
        activityRef.get().openGame(appId, 24, -1, 1, true);
    }
}
