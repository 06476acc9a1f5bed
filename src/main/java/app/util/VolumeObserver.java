package app.util;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings for volume changes and tells the listener whether music can be
 * heard: more than 10% of the maximum music volume counts as on.
 */
public class VolumeObserver extends ContentObserver {

    public interface VolumeListener {
        void onVolumeChanged(boolean stateOn);
    }

    public final Context context;
    public final VolumeListener listener;
    public boolean lastState;

    public VolumeObserver(Context context, Handler handler, VolumeListener listener) {
        super(handler);
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.lastState = isSoundOn();
    }

    public final boolean isSoundOn() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null || audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) <= 0) {
            return true;
        }
        return (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0.1f;
    }

    /**
     * Reports only changes between on and off, not every volume step.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        boolean state = isSoundOn();
        if (state != lastState) {
            lastState = state;
            if (listener != null) {
                listener.onVolumeChanged(state);
            }
        }
    }
}
