/*
 * Runs setupView with the tab and view saved by LoadThread, on the UI thread.
 */
package app.favorites;

public class LoadCallback implements Runnable {
    public final LoadThread thread;

    public LoadCallback(LoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.tab.setupView(thread.view);
    }
}
