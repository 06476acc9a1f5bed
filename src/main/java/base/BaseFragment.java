package base;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.tutorial.AdRequest;
import app.tutorial.SceneHintController;
import events.GameEvent;

/**
 * Base of the game screens: the ids of the app (1 alphabet, 2 words, 3 phrases), game, topic and
 * subtopic being played, the tutorial hint that points at the answer, and a listener for the
 * toolbar's back button (GameEvent 1, delivered while the screen is registered on the EventBus).
 */
public abstract class BaseFragment extends Fragment {

    public interface OnBackListener {
        void onBack();
    }

    public int appId;
    public int gameId;
    public int topicId;
    public int subtopicId;
    /** Cleared once the question is answered (or solved by a hint); taps are then ignored. */
    public boolean answerEnabled = true;

    public OnBackListener backListener;
    public SceneHintController hintScene;

    public void setOnBackListener(OnBackListener listener) {
        backListener = listener;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackEvent(GameEvent event) {
        if (event != null && event.getType() == 1 && backListener != null) {
            backListener.onBack();
        }
    }

    /**
     * Reports the state of the question to the tutorial hint and removes it: 1 answered right
     * (the hint counts as learned and is not shown again), 0 wrong, 2 answered with a hint, -1 the
     * user started to act or the screen closed.
     */
    public void setState(int answer) {
        if (hintScene != null && getActivity() != null) {
            hintScene.clearScene(getActivity(), gameId, answer);
        }
    }

    /**
     * Ends the tutorial scene (SceneHintController.SCENE_*) with the given outcome: 1 counts it as
     * learned, so it is not shown again.
     */
    public void applyStatus(int scene, int answer) {
        if (hintScene != null && getActivity() != null) {
            hintScene.resetScene(getActivity(), gameId, scene, answer);
        }
    }

    /**
     * The play button of the sound controls: 1 while playing (pause icon), otherwise the play icon.
     */
    public void applyButtonState(ImageView button, int state) {
        if (button != null) {
            button.setImageResource(state == 1 ? R.drawable.ic_pause_button : R.drawable.ic_play_button);
        }
    }

    /**
     * Shows the tutorial hint on source: with target visible, target pulses first (or, in the
     * drag games, the finger drags from source to target); otherwise the finger taps source.
     * delayed waits a few seconds first, and then only until the hint has been learned.
     */
    public void showHint(View source, View target, boolean delayed) {
        showHint(source, target, -1, delayed);
    }

    public void showHint(View source, boolean delayed) {
        showHint(source, null, -1, delayed);
    }

    public void showHint(View source, int soundId, boolean delayed) {
        showHint(source, null, soundId, delayed);
    }

    /**
     * As above, playing the sound soundId (-1: none) of this app while the finger taps.
     */
    public void showHint(View source, View target, int soundId, boolean delayed) {
        if (getActivity() == null || source == null) {
            return;
        }
        if (hintScene == null) {
            hintScene = new SceneHintController();
        }
        hintScene.scheduleScene(getActivity(), new AdRequest(appId, gameId, source, target, delayed, null, soundId, -1), 0);
    }

    @Override
    public void onDestroyView() {
        if (hintScene != null && getActivity() != null) {
            hintScene.clearScene(getActivity(), gameId, -1);
        }
        super.onDestroyView();
    }
}
