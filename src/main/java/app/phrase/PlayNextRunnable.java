/*
 * Runs the delayed next step of the auto-play sequence, skipping it when the fragment's activity
 * is gone or finishing.
 */
package app.phrase;

public class PlayNextRunnable implements Runnable
{
    public final PlayNextCallback callback;

    public PlayNextRunnable(PlayNextCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // Guards against playing into a torn-down screen, since the step fires 250 ms after the
        // previous clip ended.
        if (callback.fragment.getActivity() != null && !callback.fragment.getActivity().isFinishing())
            callback.fragment.playSequenceFrom(callback.index + 1);
    }
}
