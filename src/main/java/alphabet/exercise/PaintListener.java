/*
 * Handles paint callbacks from the fragment's CustomSvgView. The first paint start marks painting
 * in progress and fades the buttons in, and every paint finish re-enables clicks, awards bees and
 * hints when recording, and posts ReadyRunnable. Both runnables are posted only when the
 * fragment's context is a BaseSignInActivity.
 */
package alphabet.exercise;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.widgets.svg.CustomSvgView;

import app.dashboard3.BaseSignInActivity;

public class PaintListener implements CustomSvgView.OnPaintListener {
    public final LearnWriteLetterFragment fragment;
    public final LinearLayout repeatBtn;
    public final LinearLayout continueBtn;
    public final TextView repeatTxt;
    public final View rootView;

    public PaintListener(LearnWriteLetterFragment fragment, LinearLayout repeatBtn, LinearLayout continueBtn, TextView repeatTxt, View rootView) {
        this.fragment = fragment;
        this.repeatBtn = repeatBtn;
        this.continueBtn = continueBtn;
        this.repeatTxt = repeatTxt;
        this.rootView = rootView;
    }

    @Override
    public void onPaintFinished(boolean startRecording) {
        // The hint animation is stopped only if painting had started, using 1 when recording and 0
        // otherwise.
        if (fragment.paintInProgress) {
            fragment.abcActivity.stopHintAnimation(startRecording ? 1 : 0);
        }

        if (startRecording) {
            // Game 3 awards 2 bees, game 4 awards 4, and any other game awards 6.
            fragment.abcActivity.addBees(fragment.gameId == 3 ? 2 : fragment.gameId == 4 ? 4 : 6);
            fragment.abcActivity.updateHints(1, fragment.gameId, true, false);
        }
        fragment.clickEnabled = true;
        if (fragment.getContext() instanceof BaseSignInActivity)
            ((AbstractActivity) fragment.getContext()).runOnUiThread(new ReadyRunnable(this));
    }

    @Override
    public void onPaintStarted() {

        // Only the first start after a reset fades the buttons in; later starts do nothing.
        if (!fragment.paintInProgress) {
            fragment.paintInProgress = true;
            if (fragment.getContext() instanceof BaseSignInActivity)
                ((AbstractActivity) fragment.getContext()).runOnUiThread(new FadeInRunnable(this));
        }
    }
}
