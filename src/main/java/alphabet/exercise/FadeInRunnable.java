/*
 * Runs on the UI thread when painting starts and, outside game 2, fades the dimmed repeat and
 * continue buttons to full opacity over 200 ms.
 */
package alphabet.exercise;

public class FadeInRunnable implements Runnable {
    public final PaintListener listener;

    public FadeInRunnable(PaintListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.gameData.getGameId() != 2) {
            listener.repeatBtn.animate().alpha(1.0f).setDuration(200).start();
            listener.continueBtn.animate().alpha(1.0f).setDuration(200).start();
        }
    }
}
