package app.speech;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.norvotix.activities.baseGames.AbstractActivity;

import java.util.ArrayList;

import app.model.HighlightedText;

/**
 * Walks a learner through a rule page: after a delay it plays the page's sound and pulses, one
 * after another, the parts of the page (found in the window by the tags the pages give them: the
 * letter page (3) its letter (position) and type (position + 50); a word page (4) its short rule
 * (position + 100), example word (position + 300), marks (position + 400 / + 500) and
 * transcription (position + 600)). When the walk ends the listener hears onPlayed(position).
 */
public class SpeechTask {

    public interface SpeechListener {
        boolean onPlayed(int playedPosition);
    }

    public static final long STEP_DURATION = 900L;

    public final AbstractActivity activity;
    public final HighlightedText text;
    public final int position;
    public final int soundId;
    public final ArrayList<Integer> tags = new ArrayList<>();
    public final Handler handler = new Handler();
    public SpeechListener listener;
    public int step = 0;
    public boolean stopped = false;

    public SpeechTask(AbstractActivity activity, HighlightedText text, int cacheType, int position, boolean fromButton, boolean tutorial, long delay, int soundId, int count) {
        this.activity = activity;
        this.text = text;
        this.position = position;
        this.soundId = soundId;
        if (cacheType == 3) {
            tags.add(position);
            tags.add(position + 50);
        } else {
            tags.add(position + 100);
            tags.add(position + 300);
            tags.add(position + 400);
            tags.add(position + 500);
            tags.add(position + 600);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }, Math.max(0L, delay));
    }

    public void setOnPlayedListener(SpeechListener listener) {
        this.listener = listener;
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
    }

    public final void start() {
        if (stopped || activity == null || activity.isFinishing()) {
            return;
        }
        if (soundId >= 0) {
            activity.playRecordAnimation(soundId, false, 0L);
        }
        nextStep();
    }

    public final void nextStep() {
        if (stopped) {
            return;
        }
        View view = null;
        while (step < tags.size() && view == null) {
            View found = activity.getWindow().getDecorView().findViewWithTag(tags.get(step++));
            if (found != null && found.getVisibility() == View.VISIBLE) {
                view = found;
            }
        }
        if (view == null) {
            if (listener != null) {
                listener.onPlayed(position);
            }
            return;
        }
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(STEP_DURATION / 2);
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextStep();
            }
        }, STEP_DURATION);
    }
}
