/*
 * Counts down to end on the main thread. start runs tick at once, and tick posts itself again
 * every second while running is set. Each tick recomputes the time left from the network clock, so
 * a late tick does not drift. At zero it shows 00:00:00, stops, then calls the listener.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.Locale;

/**
 * Shows the time left of an offer window (start to end, in network time) as hh:mm:ss on a text
 * view, once a second, and tells the listener when the window has ended.
 */
public class CountdownTimer {

    public final TextViewCustom textView;
    public final long start;
    public final long end;
    public TimerListener listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean running;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick run while stopped does nothing and posts no further tick.
            if (!running) return;
            long left = end - AppUtils.getNetworkTime();
            if (left <= 0) {
                textView.setText(format(0));
                // Stopping before onFinish lets the listener call start again without an old tick
                // still queued.
                stop();
                if (listener != null) listener.onFinish();
            } else {
                textView.setText(format(left));
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CountdownTimer(Context context, TextViewCustom textView, long start, long end) {
        this.textView = textView;
        this.start = start;
        this.end = end;
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        // Drops a tick already queued, so two calls to start do not run two chains.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public static String format(long millis) {
        long seconds = millis / 1000;
        // The remainder below a second is dropped and hours do not wrap: 3,725,500 ms is 3725 s,
        // shown as 01:02:05.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public interface TimerListener {
        void onFinish();
    }
}
