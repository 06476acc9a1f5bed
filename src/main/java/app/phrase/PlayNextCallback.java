/*
 * Tracks one step of the option-by-option audio sequence: it dims that option's normal-play button
 * while the clip plays, then on completion queues a PlayNextRunnable for the next index.
 */
package app.phrase;

import android.os.Handler;

import app.util.SoundPlayer;

public class PlayNextCallback implements SoundPlayer.Callback
{
    public final int index;
    public final TranslateListenFragment fragment;

    public PlayNextCallback(TranslateListenFragment fragment, int index)
    {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public boolean onPrepared2(int methodId)
    {
        // The dim is undone by resetNormalPlayAlpha when the clip completes or errors, so only the
        // option currently sounding stays faded.
        fragment.normalPlayButtons.get(index).setAlpha(fragment.dimAlpha);
        return false;
    }

    @Override
    public boolean onCompletion2(int methodId)
    {
        fragment.resetNormalPlayAlpha();

        // Created once and shared, so stopPlayback can cancel the pending step through delayedHandler.
        if (fragment.delayedHandler == null)
            fragment.delayedHandler = new Handler();

        fragment.delayedRunnable = new PlayNextRunnable(this);
        // After a 250 ms gap the runnable calls playSequenceFrom(index + 1); with options 0, 1 and
        // 2 the chain runs 0→1→2→3, and 3 is past the end, which finishes the sequence.
        fragment.delayedHandler.postDelayed(fragment.delayedRunnable, 250);

        return false;
    }

    @Override
    public boolean onError(int methodId)
    {
        fragment.resetNormalPlayAlpha();
        return false;
    }
}
