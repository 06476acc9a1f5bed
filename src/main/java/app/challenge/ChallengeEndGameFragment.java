/*
 * Shows the end-of-challenge result and grants its rewards. The tries count from
 * ChallengeProgressManager drives everything: 0 means the challenge was lost, and any other value
 * is the number of tries used. That count picks the win or lose title, animation and message,
 * fills the stats lines, and selects a reward row from computeRewards. The reward row is both
 * displayed and credited, and crediting happens only on the first creation. Leaving through the
 * stats button or the back key goes through exitToResults. That method either opens a follow-up
 * fragment in a wpActivity or finishes the host activity, and onDestroyView always posts a
 * NavigationEvent.
 */
package app.challenge;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.model4.NavigationEvent;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.util.ClickHelper;
import org.greenrobot.eventbus.EventBus;

public class ChallengeEndGameFragment extends Fragment {
    /**
     * Set in onViewCreated and read later by showHintCounts and the tries line; 0 stands for a
     * loss.
     */
    private int level = 0;
    private boolean won = true;
    /**
     * showStreak and showGoal come from the arguments and steer exitToResults, while seeStats
     * becomes true only through the stats button.
     */
    private boolean showStreak, showGoal, seeStats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.challenge_end_game_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Posted every time the view is torn down, whether by exit, finish or a configuration
        // change.
        EventBus.getDefault().post(new NavigationEvent(7));
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstance){
        super.onViewCreated(v, savedInstance);

        ChallengeProgressManager challengeProgressManager = new ChallengeProgressManager();
        level = challengeProgressManager.getTriesCount(getContext());
        // For example, a count of 3 is a win in 3 tries, while 0 is a loss.
        won = level != 0;

        // Without arguments both flags stay false, so exitToResults finishes the activity.
        if(getArguments() != null){
            showGoal = getArguments().getBoolean("showGoal", false);
            showStreak = getArguments().getBoolean("showStreak", false);
        }

        final TextView topCongMsg = v.findViewById(R.id.topCongMsg);
        final TextViewCustom messageTxt = v.findViewById(R.id.messageTxt);
        final LottieAnimationView lottieAnim = v.findViewById(R.id.lottieAnim);

        final TextViewCustom playedTxt = v.findViewById(R.id.playedTxt);
        final TextViewCustom guessesTxt = v.findViewById(R.id.guessesTxt);
        final TextViewCustom triesTxt = v.findViewById(R.id.triesTxt);

        final View shareBtn = v.findViewById(R.id.shareBtn);
        final View statsBtn = v.findViewById(R.id.statsBtn);

        int[] stats = new ChallengeProgressManager().getStats(getContext());

        if(won) {
            topCongMsg.setText(getResources().getString(R.string.w_c_e_g_t_1));
            lottieAnim.setAnimation("bee_1v2.json");
            messageTxt.setText(getResources().getString(R.string.w_c_e_g_m_1));
        } else {
            topCongMsg.setText(getResources().getString(R.string.w_c_e_g_t_2));
            lottieAnim.setAnimation("bee_2v2.json");

            // The first two parts fill the placeholders of the lose message.
            String[] parts = challengeProgressManager.getRemainingTimeParts();
            messageTxt.setTextHtml(getResources().getString(R.string.w_c_e_g_m_2, parts[0], parts[1]));
        }

        lottieAnim.playAnimation();
        playedTxt.setTextHtml(getResources().getString(R.string.w_c_e_g_e_1, String.valueOf(stats[0])));
        guessesTxt.setTextHtml(getResources().getString(R.string.w_c_e_g_e_2, String.valueOf(stats[1])));
        // A loss shows 6 tries, the same as the last allowed attempt; for example, level 0
        // displays "6".
        triesTxt.setTextHtml(getResources().getString(R.string.w_c_e_g_e_3, String.valueOf(level == 0 ? 6 : level)));

        showHintCounts(v);

        new ClickHelper(shareBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if(getContext() != null){
                    ShareDialog sh = new ShareDialog();
                    // The context is cast to AbstractActivity, so this fragment must be hosted by
                    // one.
                    sh.showShare(((AbstractActivity) getContext()).getSupportFragmentManager());
                }
                return false;
            }
        });

        new ClickHelper(statsBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                seeStats = true;
                exitToResults();
                return false;
            }
        });

        // Rewards are credited only when there is no saved state, so a recreated fragment does not
        // add them a second time.
        if(savedInstance == null){
            int[] rewardArr = computeRewards(level);
            // Every row of computeRewards has positive flowers and bees, so addEarnings with 2
            // runs. The else path credits only the flower count as bees.
            if (rewardArr[0] > 0 && rewardArr[1] > 0) {
                new BeeEarnings().addEarnings(getContext(), 2, rewardArr[0], rewardArr[1]);
            } else {
                new BeeEarnings().addBees(getContext(), rewardArr[0]);
            }
            // Hints are saved when at least one hint count is positive.
            if (rewardArr[2] > 0 || rewardArr[3] > 0) {
                new HintsManager().saveHints(getActivity(), rewardArr[2], rewardArr[3]);
            }
        }
    }

    /**
     * Each reward row shows its count or is hidden when the count is zero, so a row never displays
     * 0.
     */
    private void showHintCounts(View rootView) {
        View flowersView = rootView.findViewById(R.id.flowersView);
        View beesView = rootView.findViewById(R.id.beesView);
        View easyHintsView = rootView.findViewById(R.id.easyHintView);
        View smartHintsView = rootView.findViewById(R.id.smartHintView);

        TextViewCustom flowersTxt = rootView.findViewById(R.id.flowersTxt);
        TextViewCustom beesTxt = rootView.findViewById(R.id.beesTxt);
        TextViewCustom easyHintsTxt = rootView.findViewById(R.id.easyHintsTxt);
        TextViewCustom smartHintsTxt = rootView.findViewById(R.id.smartHintsTxt);

        int[] rewardArr = computeRewards(level);

        if(rewardArr[0] > 0) {
            flowersTxt.setText(String.valueOf(rewardArr[0]));
        } else {
            flowersView.setVisibility(View.GONE);
        }
        if(rewardArr[1] > 0) {
            beesTxt.setText(String.valueOf(rewardArr[1]));
        } else {
            beesView.setVisibility(View.GONE);
        }
        if(rewardArr[2] > 0) {
            easyHintsTxt.setText(String.valueOf(rewardArr[2]));
        } else {
            easyHintsView.setVisibility(View.GONE);
        }
        if(rewardArr[3] > 0) {
            smartHintsTxt.setText(String.valueOf(rewardArr[3]));
        } else {
            smartHintsView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a tries count to {flowers, bees, easyHints, smartHints}, with fewer tries paying more.
     * For example, 2 gives {50, 100, 1, 1}. Any value outside 1–5, including 0 for a loss, falls
     * to the case 6 values {10, 20, 1, 1}.
     */
    private int[] computeRewards(int tries) {
        int flowers, bees, easyHints, smartHints;

        switch (tries) {
            case 1: // EARN 100 flowers, 200 bees, 1 easy hint and 1 smart hint
                flowers = 100;
                bees = 200;
                easyHints = 1;
                smartHints = 1;
                break;
            case 2: // EARN 50 flowers, 100 bees, 1 easy hint and 1 smart hint
                flowers = 50;
                bees = 100;
                easyHints = 1;
                smartHints = 1;
                break;
            case 3: // EARN 40 flowers, 80 bees, 1 easy hint and 1 smart hint
                flowers = 40;
                bees = 80;
                easyHints = 1;
                smartHints = 1;
                break;
            case 4: // EARN 30 flowers, 60 bees, 1 easy hint and 1 smart hint
                flowers = 30;
                bees = 60;
                easyHints = 1;
                smartHints = 1;
                break;
            case 5: // EARN 20 flowers, 40 bees, 1 easy hint and 1 smart hint
                flowers = 20;
                bees = 40;
                easyHints = 1;
                smartHints = 1;
                break;
            case 6: // EARN 10 flowers, 20 bees, 1 easy hint and 1 smart hint
            default:
                flowers = 10;
                bees = 20;
                easyHints = 1;
                smartHints = 1;
                break;
        }

        return new int[]{flowers, bees, easyHints, smartHints};
    }

    private void exitToResults(){
        String log = "" + showStreak + " " + showGoal + " " + (getContext() instanceof wpActivity);

        // The follow-up fragment opens only when a flag is set and the host is a wpActivity, and
        // seeStats travels in its bundle. When both flags are set, showStreak wins and 30 is
        // passed rather than 31.
        if((showStreak || showGoal) && getContext() instanceof wpActivity){
            Bundle b = new Bundle();
            b.putBoolean("seeStats", seeStats);

            ((wpActivity)getContext()).openNewFragment(2, showStreak ? 30 : 31, -1, 1, true, b);
        } else {
            // Otherwise the host activity is finished and, only after the stats button,
            // NavigationEvent 36 is posted 150 ms later through a Handler on the current thread's
            // looper.
            if(getContext() instanceof Activity){
                ((Activity)getContext()).finish();
            }

            if(seeStats){
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new NavigationEvent(36));
                    }
                }, 150);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is taken again on each resume so the root view keeps receiving key events for the
        // back handler below.
        if(getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is handled, and it is consumed, so one back press runs
                    // exitToResults once instead of the default back navigation; seeStats stays
                    // false unless stats was tapped.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitToResults();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
