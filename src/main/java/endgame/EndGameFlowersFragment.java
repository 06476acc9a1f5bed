/*
 * Shows the end-of-game flowers screen. It counts the bees from the activity plus the current
 * course's earnings and places them against a goal of 20000. The message gets a flower icon after
 * each number, and a progress bar is animated to the fraction reached. The continue button opens
 * fragment 24 on the wpActivity host. The back key and a type-4 GameEvent instead call
 * continueGame, which opens the next game. EventBus delivery is limited to the span between
 * onStart and onStop.
 */
package endgame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.game.quiz.WordListFragment;
import events.GameEvent;
import app.progress.BeeEarnings;
import app.util.AppUtils;
import app.util.ClickHelper;

public class EndGameFlowersFragment extends WordListFragment {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event == null) return;

        switch (event.getType()) {
            case 4:
                continueGame();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_flowers, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            //listening back button events for closing fragment
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The view is made focusable and given focus in order to receive the back key. Only
            // ACTION_UP is acted on, so each press is handled once.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        continueGame();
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
        // The guard prevents registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null)
            return;

        TextView message = view.findViewById(R.id.messageTxt);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView startNum = view.findViewById(R.id.startTxt);
        TextView endNum = view.findViewById(R.id.endTxt);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);

        // The total combines the bees held by the activity with the first element of the current
        // course's earnings.
        int beesCount = activityRef.get().getBees() + new BeeEarnings().getCurrentCourseEarnings(getContext())[0];

        // "#" and "@" are appended as markers after the two numbers, to be replaced by icons. For
        // example, 1234 bees gives "1234#" and "20000@" inside the formatted message.
        String text = getResources().getString(R.string.eg_f_m, beesCount + "#", "20000" + "@");
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        Bitmap flowerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_flower);

        // indexOf finds the first occurrence of each marker, so the rest of the string must not
        // contain "#" or "@" ahead of them. If a marker is missing, the index is -1 and setSpan
        // throws.
        int sIndex = text.indexOf("#");
        int eIndex = text.indexOf("@");

        ImageSpan bithmapSpan = new ImageSpan(getContext(), flowerBitmap);
        spannable.setSpan(bithmapSpan, sIndex, sIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // A second ImageSpan instance is needed, because setting the same span object again would
        // move it rather than add a second icon.
        bithmapSpan = new ImageSpan(getContext(), flowerBitmap);
        spannable.setSpan(bithmapSpan, eIndex, eIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        message.setText(spannable, TextView.BufferType.SPANNABLE);

        progressBar.setProgress(0);
        // The bar starts at 0 and animates to the fraction of the goal. For example, 1234 bees
        // gives 1234 / 20000 = 0.0617, and float division keeps the fraction from truncating to 0.
        AppUtils.animateProgress(progressBar, ((float) beesCount / 20000f));

        startNum.setText(String.valueOf(beesCount));
        endNum.setText(String.valueOf(20000));

        new ClickHelper(continueBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                ((wpActivity) activityRef.get()).openFragment(24, 1);

                return false;
            }
        });
    }

    public final void continueGame() {
        // The next game is opened with the inherited appId and fixed arguments 24, -1, 1 and true.
        activityRef.get().openGame(appId, 24, -1, 1, true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
