/*
 * Delayed step that shows, moves or hides the fragment's hint button once the grid has appeared.
 */
package app.challenge;

public class RevealRunnable implements Runnable {
    public final GlobalLayoutListener listener;

    public RevealRunnable(GlobalLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.showHint(listener.rootView);
    }
}
