/*
 * Runs on the UI thread after a paint finishes. In state 1 it switches the repeat label and sets
 * state 2, and in every case it rewires the continue button.
 */
package alphabet.exercise;

import com.norvotix.french6000.R;

public class ReadyRunnable implements Runnable {
    public final PaintListener listener;

    public ReadyRunnable(PaintListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.state == 1) {
            listener.repeatTxt.setText(listener.fragment.getResources().getString(R.string.abc_l_w_r));
            listener.fragment.state = 2;
        }
        listener.fragment.setupContinueButton(listener.rootView);
    }
}
